/*
 * Starts mock servers and talks raw HTTP to them for the tests. start runs a server's execute on a
 * new thread, and startMain runs a server's main in a child JVM. open retries until the server
 * listens, and send and get then write a request and read until the server closes the connection.
 * CONSOLE keeps the original standard output so a test can restore it after captureOut redirects
 * it.
 */
package beltetor.mock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.jumperz.util.MCommand;

/*
 *  starts a mock server, sends raw request text to it and reads the answer to its end
 */
public class MSocketHelper
{
	/**
	 * This is captured when the class loads, before any test calls captureOut, so it holds the
	 * real console.
	 */
	public static final PrintStream CONSOLE = System.out;

	public static Thread start(MCommand server)
	{
		Thread thread = new Thread(server::execute);
		thread.start();
		return thread;
	}

	public static Process startMain(Class<?> server) throws IOException
	{
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), server.getName()).inheritIO().start();
	}

	// waits for the server to listen
	public static Socket open(int port) throws Exception
	{
		for(int i = 0; ; i++)
		{
			// There are up to 101 attempts with 100 ms pauses, about 10 seconds in all, after
			// which the last ConnectException is rethrown.
			try { return new Socket("127.0.0.1", port); }
			catch(ConnectException e) { if(i == 100) throw e; Thread.sleep(100); }
		}
	}

	// with end set, the client sends nothing more after the request
	public static String send(int port, String request, boolean end) throws Exception
	{
		try(Socket s = open(port))
		{
			s.getOutputStream().write(request.getBytes());
			if(end) s.shutdownOutput();
			// readAllBytes returns only when the server closes the connection. With end false, the
			// answer is complete only if the server closes on its own.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	public static String get(int port, String uri) throws Exception
	{
		return send(port, "GET " + uri + " HTTP/1.0\r\n\r\n", true);
	}

	public static ByteArrayOutputStream captureOut()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// autoflush is true, so each println is in the buffer as soon as it is made.
		System.setOut(new PrintStream(out, true));
		return out;
	}
}
