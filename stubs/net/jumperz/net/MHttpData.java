package net.jumperz.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.jumperz.net.exception.MHttpStreamClosedException;

/*
 *  small replacement written for the mock servers
 *  what a request and a response share: the first line, the headers and the body
 */
public class MHttpData
{
	protected final String firstLine;
	protected final List<String> headerList = new ArrayList<String>();
	protected byte[] body = new byte[0];

	// reads the first line and the headers up to the blank line
	protected MHttpData(InputStream in) throws IOException
	{
		firstLine = readLine(in);
		if(firstLine == null) throw new MHttpStreamClosedException();
		for(String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) headerList.add(line);
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for(int c = in.read(); c != '\n'; c = in.read())
		{
			if(c < 0) return line.length() == 0 ? null : line.toString();
			line.append((char)c);
		}
		return line.toString().replaceFirst("\r$", "");
	}

	protected String getHeaderValue(String name)
	{
		for(String header : headerList)
		{
			if(header.regionMatches(true, 0, name + ":", 0, name.length() + 1)) return header.substring(name.length() + 1).trim();
		}
		return null;
	}

	public boolean headerExists(String name)
	{
		return getHeaderValue(name) != null;
	}

	// HTTP/1.1 unless Connection: close; HTTP/1.0 only with Connection: keep-alive
	protected boolean isKeepAlive(String version)
	{
		String connection = getHeaderValue("Connection");
		return version.equals("HTTP/1.1") ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection);
	}

	public byte[] toByteArray()
	{
		String head = firstLine + "\r\n";
		for(String header : headerList) head += header + "\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes((head + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(body);
		return out.toByteArray();
	}
}
