package beltetor.mock;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import net.jumperz.net.MHttpRequest;
import net.jumperz.net.MHttpResponse;
import net.jumperz.net.MRequestUri;
import net.jumperz.util.MCommand;
import net.jumperz.util.MStreamUtil;
import net.jumperz.util.MSystemUtil;

import beltetor.MConstants;
import beltetor.MLogAgent;

/*
 *  dummy API server
 */
public class MAPIServer extends MLogAgent implements MConstants, MCommand
{
	/**
	 * Keyed by the exact path string compared in execute2; a later putResponse on the same path
	 * replaces the earlier entry.
	 */
	private Map<String, MHttpResponse> uriResponseMap = new HashMap<String, MHttpResponse>();
	private ServerSocket sSocket;
	/**
	 * Volatile because breakCommand sets it from another thread while the accept loop's catch
	 * block reads it.
	 */
	private volatile boolean terminated;

	
	/**
	 * Overwritten for every accepted connection before routing, so requests answered with a 404
	 * are recorded too.
	 */
	private MHttpRequest lastRequest;
	
	public static void main(String args[]) throws Exception	{
		MAPIServer server = new MAPIServer();
		server.putResponse("/","{ 'message' : 'Hello Mock API Server' }");
		server.execute();
	}
	
	public MAPIServer()
	{
		putResponse("/proxy/record", "{ 'status' : 'ok' }");
		putResponse("/proxy/allowip", "{'allow_ip':['192.168.1.1', '192.168.1.2', '10.0.1.0/24' ]}");
		putResponse("/proxy/auth_info", "{'auth_file':'beltetor-12345678.html', 'allow_ip':['127.0.0.1','192.168.1.1', '192.168.1.2', '10.0.1.0/24' ]}");
	}
	
	public void breakCommand()
	{
		// Set before the socket is closed so that the exception thrown out of the blocked accept
		// is seen as a shutdown and not logged.
		terminated = true;
		info( "Mock API Server stopped." );
		MSystemUtil.closeSocket(sSocket);
	}
	
	public MHttpRequest getLastRequest(){ return lastRequest; }
	public Map<String, MHttpResponse> getUriResponseMap()
	{
		return uriResponseMap;
	}
	
	public void execute()
	{
		try {
			execute2();	
		}
		catch(Exception e) {
			if(!terminated) info(e);
		}
	}
	
	public void execute2() throws Exception
	{		
		MRequestUri mockServerUri = new MRequestUri("http://127.0.0.1:10080/");
		sSocket = new ServerSocket(mockServerUri.getPort(), 10, InetAddress.getByName(mockServerUri.getHost()) );
		info("Mock API Server started: " + sSocket);
		while(true)
		{
			// Connections are served one at a time; the next accept happens only after the
			// previous socket is closed in finally.
			Socket s = sSocket.accept();
			
			try {
				MHttpRequest request = new MHttpRequest( new BufferedInputStream(s.getInputStream()) ); 
				lastRequest = request;
				MRequestUri uri = new MRequestUri( request.getUri() );
				uri.setRelative();
				info(request.getRequestLine());
				MHttpResponse response;
				info(uri.getPath());
				{				
					// Checked before the map, so an entry put under this path is never served.
					if(uri.getPath().equals("/proxy/crawling-data")) {
						response = new MHttpResponse("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n");
						// Reads the whole file into memory from a path relative to the working
						// directory; if it is missing, the exception is logged below and the
						// client gets no response.
						response.setBody(MStreamUtil.streamToBytes(new FileInputStream("test/h2test.h2.db.gz")));
						response.setContentLength();
					}
					else {
						response = uriResponseMap.get( uri.getPath() );
					}
					if( response == null ) {
						response = new MHttpResponse(
										"HTTP/1.0 404 Not Found\r\n" + 
										"Content-Type: text/plain\r\n\r\n" + 
										"Page Not Found on Mock API Server");
					}
				}
				// Map entries are shared objects, so every request for a path is sent the same
				// response instance.
				MStreamUtil.sendHttpDataToStream(response,s.getOutputStream() );
				
			}
			catch(Exception e) { info(e); }
			finally { MSystemUtil.closeSocket(s); }
		}
	}
	
	public void putResponse(String uri, String responseBody) {
		try {
			// No Content-Length is set, so under HTTP/1.0 the client finds the end of the body
			// when the connection closes.
			uriResponseMap.put(uri, new MHttpResponse(
					"HTTP/1.0 200 OK\r\n" + 
					"Content-Type: application/json\r\n\r\n" + 
					responseBody));	
		}
		catch(IOException e) {
			info(e);
		}
	}
	
	public void putResponse(String uri, MHttpResponse response)
	{
		uriResponseMap.put(uri, response);
	}
}
