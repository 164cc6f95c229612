/*
 * Drives the mock web server on port 20080 with raw request text and checks the exact bytes it
 * returns. Several cases leave the client's output open and so depend on the server closing the
 * connection. The 4-second timeouts fail those tests instead of letting them hang. Each test gets
 * a fresh server, and the After method stops it and restores standard output.
 */
package beltetor.mock;

import static beltetor.mock.MSocketHelper.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

import net.jumperz.net.MHttpResponse;

public class MWebServerTest
{
	private static final String HELLO = "\r\n\r\nHello Mock Web Server";
	private MWebServer server = new MWebServer();

	@After
	public void stop()
	{
		server.breakCommand();
		System.setOut(CONSOLE);
	}

	@Test
	public void mainAnswersHello() throws Exception
	{
		Process process = startMain(MWebServer.class);
		// The header block must end with no-cache and then the text/plain Content-Type, right
		// before the body.
		try { assertTrue(get(20080, "/").endsWith("no-cache\r\nContent-Type: text/plain" + HELLO)); }
		finally { process.destroy(); process.waitFor(); }
	}

	@Test(timeout = 4000)
	public void otherPathIsNotFoundAndCloses() throws Exception
	{
		start(server);
		// With end false, send returns only once the server closes, so this proves a 404 ends the
		// connection.
		assertTrue(send(20080, "GET /a HTTP/1.0\r\n\r\n", false).endsWith("\r\n\r\nPage Not Found on Mock Web Server"));
	}

	@Test
	public void continuePageSends100Then200() throws Exception
	{
		start(server);
		// One answer holds the interim 100 Continue line ahead of the final response to the same
		// request.
		assertEquals("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nAB", send(20080, "GET /100continue HTTP/1.1\r\n\r\n", true));
	}

	@Test
	public void echoPageHoldsEachDecodedB() throws Exception
	{
		start(server);
		// Only the b values are echoed, one per line and URL-decoded: %3C and %3E become angle
		// brackets and + becomes a space, while a is left out.
		assertTrue(get(20080, "/xss1?a=1&b=%3Cs%3E&b=x+y").endsWith("<html><body>xss1\n<s>\nx y\n</body></html>"));
		// Parameters from a form-encoded POST body are echoed the same way.
		assertTrue(send(20080, "POST /xss1 HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 3\r\n\r\nb=!", true).endsWith("xss1\n!\n</body></html>"));
		// Without any b, the echo holds just the xss1 line.
		assertTrue(get(20080, "/xss1").endsWith("<html><body>xss1\n</body></html>"));
	}

	@Test(timeout = 4000)
	public void clientsAreServedAtOnce() throws Exception
	{
		start(server);
		// Eighteen connections that send nothing must not keep a nineteenth client from being
		// answered.
		Socket[] idle = new Socket[18];
		for(int i = 0; i < idle.length; i++) idle[i] = open(20080);
		assertTrue(get(20080, "/").endsWith(HELLO));
	}

	@Test(timeout = 4000)
	public void keepAliveUntilConnectionClose() throws Exception
	{
		String answer = "HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\nK";
		server.putResponse("/k", new MHttpResponse(answer));
		start(server);
		// Three requests are pipelined on one connection. The 2-byte body ab must be consumed for
		// the next request line to parse, and HTTP/1.0 stays open only because of keep-alive. The
		// lower-case connection: close ends the connection, which is what lets send return.
		assertEquals(answer.repeat(3), send(20080, "POST /k HTTP/1.1\r\nContent-Length: 2\r\n\r\nabGET /k HTTP/1.0\r\nConnection: keep-alive\r\n\r\nGET /k HTTP/1.1\r\nconnection: close\r\n\r\n", false));
	}

	@Test(timeout = 4000)
	public void idleConnectionIsClosed() throws Exception
	{
		// With keep-alive set to 1, a connection that never sends anything is closed, and read
		// returns -1 at end of stream.
		server.setKeepAlive(1);
		start(server);
		assertEquals(-1, open(20080).getInputStream().read());
	}

	@Test(timeout = 4000)
	public void basicAuthWantsAuthorization() throws Exception
	{
		server.setBasicAuth(true);
		start(server);
		// An HTTP/1.1 request without Authorization gets a 401 and the connection is closed, since
		// send waits for that close.
		assertTrue(send(20080, "GET / HTTP/1.1\r\n\r\n", false).startsWith("HTTP/1.1 401 Authorization Required\r\n"));
		assertTrue(send(20080, "GET / HTTP/1.0\r\nAuthorization: Basic dTpw\r\n\r\n", true).endsWith(HELLO));
	}

	@Test
	public void slowAnswersAfterSevenSeconds() throws Exception
	{
		server.setSlow();
		start(server);
		long begin = System.currentTimeMillis();
		get(20080, "/");
		// Elapsed wall-clock time covers the connect, the request and the full answer.
		assertTrue(System.currentTimeMillis() - begin >= 7000);
	}

	@Test
	public void debugLogsKeepAlive() throws Exception
	{
		start(server);
		ByteArrayOutputStream out = captureOut();
		get(20080, "/");
		// Nothing containing false is logged before setDebug. After it, the keep-alive decision
		// for this HTTP/1.0 request without keep-alive is logged as false.
		assertFalse(out.toString().contains("false"));
		server.setDebug();
		get(20080, "/");
		assertTrue(out.toString().contains("false"));
	}

	@Test
	public void otherCodeSetsPages() throws Exception
	{
		start(server);
		server.putResponse("/p", "page");
		assertTrue(get(20080, "/p").endsWith("\r\n\r\npage"));
		assertEquals("GET /p HTTP/1.0", server.getLastRequest().getRequestLine());
	}

	@Test
	public void stopClosesPortConnectionsAndThreads() throws Exception
	{
		Thread thread = start(server);
		Socket client = open(20080);
		get(20080, "/");
		int threads = Thread.activeCount();
		ByteArrayOutputStream out = captureOut();
		server.breakCommand();
		thread.join();
		assertEquals(-1, client.getInputStream().read());
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 20080));
		assertTrue(out.toString().contains("Mock Web Server stopped."));
		// This gives the server's other threads time to end after execute has returned.
		Thread.sleep(1500);
		// At least 21 threads must have ended, so stopping has to end threads the server started
		// besides the one running execute.
		assertTrue(Thread.activeCount() <= threads - 21);
	}
}
