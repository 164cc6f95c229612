package net.jumperz.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jumperz.net.MHttpData;

/*
 *  small replacement written for the mock servers
 */
public class MStreamUtil
{
	public static byte[] streamToBytes(InputStream in) throws IOException
	{
		try(in) { return in.readAllBytes(); }
	}

	public static void sendHttpDataToStream(MHttpData data, OutputStream out) throws IOException
	{
		out.write(data.toByteArray());
		out.flush();
	}
}
