package net.jumperz.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
 *  small replacement written for the mock servers
 *  one request read from a stream, and not one byte more
 */
public class MHttpRequest extends MHttpData
{
	public MHttpRequest(InputStream in) throws IOException
	{
		super(in);
		String length = getHeaderValue("Content-Length");
		if(length != null) body = in.readNBytes(Integer.parseInt(length));
	}

	public String getRequestLine() { return firstLine; }
	public String getUri() { return firstLine.split(" ")[1]; }

	public boolean isKeepAliveRequest()
	{
		return isKeepAlive(firstLine.substring(firstLine.lastIndexOf(' ') + 1));
	}

	// the parameters of the query string and of a form body
	public List<MAbstractParameter> getParameterList()
	{
		List<MAbstractParameter> parameterList = new ArrayList<MAbstractParameter>();
		String uri = getUri();
		if(uri.contains("?")) addParameters(parameterList, uri.substring(uri.indexOf('?') + 1));
		String type = getHeaderValue("Content-Type");
		if(type != null && type.startsWith("application/x-www-form-urlencoded")) addParameters(parameterList, new String(body, StandardCharsets.ISO_8859_1));
		return parameterList;
	}

	private static void addParameters(List<MAbstractParameter> parameterList, String text)
	{
		for(String pair : text.split("&"))
		{
			int equal = pair.indexOf('=');
			if(equal < 0) parameterList.add(new MAbstractParameter(pair, ""));
			else parameterList.add(new MAbstractParameter(pair.substring(0, equal), pair.substring(equal + 1)));
		}
	}
}
