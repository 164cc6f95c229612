package net.jumperz.util;

import java.io.Closeable;

/*
 *  small replacement written for the mock servers
 */
public class MSystemUtil
{
	// a Socket or a ServerSocket; quiet on null and on errors
	public static void closeSocket(Closeable socket)
	{
		try { socket.close(); }
		catch(Exception e) {}
	}

	public static void sleep(long millis)
	{
		try { Thread.sleep(millis); }
		catch(InterruptedException e) {}
	}
}
