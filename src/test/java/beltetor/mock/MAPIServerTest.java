/*
 * Checks the mock API server on port 10080 by sending raw HTTP/1.0 GET requests through
 * MSocketHelper and comparing the full answer text. Most tests run the server's execute on a
 * thread in this JVM, and one starts its main in a child process instead. After each test
 * breakCommand stops the field's server, and standard output goes back to the console because one
 * test redirects it.
 */
package beltetor.mock;

import static beltetor.mock.MSocketHelper.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import net.jumperz.net.MHttpResponse;

public class MAPIServerTest
{
	private MAPIServer server = new MAPIServer();

	@After
	public void stop()
	{
		server.breakCommand();
		System.setOut(CONSOLE);
	}

	@Test
	public void mainAnswersItsPages() throws Exception
	{
		// startMain runs the class's main in a separate JVM, and the finally block ends that
		// process even when an assertion fails.
		Process process = startMain(MAPIServer.class);
		try
		{
			assertTrue(get(10080, "/").endsWith("\r\n\r\n{ 'message' : 'Hello Mock API Server' }"));
			assertEquals("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n\r\n{ 'status' : 'ok' }", get(10080, "/proxy/record"));
		}
		finally { process.destroy(); process.waitFor(); }
	}

	@Test
	public void crawlingDataSendsTheDatabase() throws Exception
	{
		start(server);
		byte[] data = Files.readAllBytes(Paths.get("test/h2test.h2.db.gz"));
		// ISO-8859-1 maps each byte to one char, so the expected string matches the raw gzip bytes
		// that get decodes the same way.
		assertEquals("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + data.length + "\r\n\r\n" + new String(data, StandardCharsets.ISO_8859_1),
			get(10080, "/proxy/crawling-data"));
	}

	@Test
	public void absoluteUriIsAnsweredByItsPath() throws Exception
	{
		start(server);
		// The request line carries an absolute URI, and the expected allow_ip answer shows the
		// page is chosen by its path alone.
		assertTrue(get(10080, "http://127.0.0.1:10080/proxy/allowip").contains("{'allow_ip'"));
	}

	@Test
	public void otherPathIsNotFound() throws Exception
	{
		start(server);
		assertTrue(get(10080, "/proxy").matches("HTTP/1.0 404 (?s).*Page Not Found on Mock API Server"));
	}

	@Test
	public void otherCodeSetsPagesAndStopsTheServer() throws Exception
	{
		Thread thread = start(server);
		server.putResponse("/a", "{'a':1}");
		assertTrue(get(10080, "/a").endsWith("{'a':1}"));
		server.putResponse("/a", new MHttpResponse("HTTP/1.0 201 Created\r\n\r\n"));
		// The query string plays no part in matching /a, and the response object comes back
		// exactly as given.
		assertEquals("HTTP/1.0 201 Created\r\n\r\n", get(10080, "/a?b=1"));
		assertEquals("GET /a?b=1 HTTP/1.0", server.getLastRequest().getRequestLine());
		ByteArrayOutputStream out = captureOut();
		server.breakCommand();
		// Joining ensures execute has returned before the captured output and the closed port are
		// checked.
		thread.join();
		assertTrue(out.toString().contains("Mock API Server stopped."));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 10080));
	}
}
