package net.jumperz.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/*
 *  small replacement written for the mock servers
 */
public class MHttpResponse extends MHttpData
{
	public MHttpResponse(String text) throws IOException
	{
		this(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	private MHttpResponse(InputStream in) throws IOException
	{
		super(in);
		body = in.readAllBytes();
	}

	public void setBody(byte[] body) { this.body = body; }

	// replaces any Content-Length with the body's length
	public void setContentLength()
	{
		headerList.removeIf(header -> header.regionMatches(true, 0, "Content-Length:", 0, 15));
		headerList.add("Content-Length: " + body.length);
	}

	public boolean isKeepAliveResponse()
	{
		return isKeepAlive(firstLine.split(" ")[0]);
	}
}
