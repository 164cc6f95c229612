package net.jumperz.net;

/*
 *  small replacement written for the mock servers
 *  an absolute uri (http://host:port/path?query) or a relative one (/path?query)
 */
public class MRequestUri
{
	private String host;
	private int port = 80;
	private final String path;

	public MRequestUri(String uri)
	{
		int start = uri.indexOf("://");
		if(start >= 0)
		{
			int end = uri.indexOf('/', start + 3);
			if(end < 0) end = uri.length();
			host = uri.substring(start + 3, end);
			int colon = host.lastIndexOf(':');
			if(colon >= 0)
			{
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
			uri = uri.substring(end);
		}
		int query = uri.indexOf('?');
		path = query < 0 ? uri : uri.substring(0, query);
	}

	public String getHost() { return host; }
	public int getPort() { return port; }
	public String getPath() { return path; }

	// drops scheme, host and port
	public void setRelative()
	{
		host = null;
		port = 80;
	}
}
