package beltetor.mock;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jumperz.net.MAbstractParameter;
import net.jumperz.net.MHttpRequest;
import net.jumperz.net.MHttpResponse;
import net.jumperz.net.MRequestUri;
import net.jumperz.net.exception.MHttpStreamClosedException;
import net.jumperz.util.MCommand;
import net.jumperz.util.MObserver1;
import net.jumperz.util.MSystemUtil;
import net.jumperz.util.MThreadPool;
import net.jumperz.util.MTimer;

import beltetor.MConstants;
import beltetor.MLogAgent;

/*
 *  dummy web server
 */
public class MWebServer extends MLogAgent implements MConstants, MCommand, MObserver1
{
	private Map<String,MHttpResponse> uriResponseMap = new HashMap<String,MHttpResponse>();
	private ServerSocket sSocket;
	/**
	 * Volatile so worker threads see the value breakCommand sets and stop logging the exceptions
	 * caused by the closed sockets.
	 */
	private volatile boolean terminated;
	
	/**
	 * Both the timer and every connection command are submitted to this same pool.
	 */
	private MThreadPool threadPool = new MThreadPool(20);
	/**
	 * Seconds a connection may spend waiting for its next request; with 5, a connection still
	 * waiting after 5000 ms is closed by toString.
	 */
	private int keepAlive = 5;
	private MTimer timer = new MTimer();
	/**
	 * Live connection commands; the accept thread adds, workers remove and the timer iterates, so
	 * all access synchronizes on the list itself.
	 */
	private final List<MCommand> commandList = new ArrayList<MCommand>();
	
	private boolean basicAuth;
	private boolean slow;
	private MHttpRequest lastRequest;
	
	public static void main(String args[]) throws Exception
	{
		MWebServer server = new MWebServer();
		server.execute();
	}
	
	public void setBasicAuth(boolean value) { this.basicAuth = value; }
	public void setSlow() { this.slow = true; }
	public void setKeepAlive(int seconds){ this.keepAlive = seconds; }
	public void setDebug() { debug = true; }
	
	public MWebServer()
	{
		putResponse("/","Hello Mock Web Server");
		threadPool.addCommand(timer);
		// The timer's notifications call update(), which runs the idle-timeout check.
		timer.register1(this);
	}
	public void breakCommand()
	{
		terminated = true;
		// The pool is stopped before the listening socket is closed, which then ends the accept
		// loop.
		threadPool.stop();
		MSystemUtil.closeSocket(sSocket);
		info( "Mock Web Server stopped." );
	}
	
	public void execute()
	{
		try
		{
			execute2();
		}
		catch(Exception e)
		{
			if(!terminated) info(e);
		}
	}
	private void sendResponseWith100(Socket s) throws IOException {
		// Sends an interim 100 Continue and then a final HTTP/1.0 200 with a 2-byte body, all in
		// one write.
		s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nAB".getBytes());
	}
	public void xss1(MHttpRequest request,Socket s) throws IOException {
		StringBuffer buf = new StringBuffer();
		buf.append("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n");
		buf.append("<html><body>xss1\n");
		List<MAbstractParameter> paramList = request.getParameterList();
		for( int i=0; i<paramList.size(); i++ ) {
			MAbstractParameter param = paramList.get(i);
			if(param.getName().equals("b")) {
				// Only parameters named "b" are used, in request order, each URL-decoded with the
				// platform default charset and placed into the HTML as-is on its own line.
				buf.append( URLDecoder.decode(param.getValue()) );
				buf.append("\n");
			}
		}
		buf.append("</body></html>");
		MHttpResponse response = new MHttpResponse( buf.toString() );
		// Content-Length lets a keep-alive client find the end of this body, since the connection
		// stays open afterwards.
		response.setContentLength();
		s.getOutputStream().write(response.toByteArray());
	}
	
	public MHttpRequest getLastRequest(){ return lastRequest; }
	public void execute2() throws Exception
	{
		MRequestUri mockServerUri = new MRequestUri("http://127.0.0.1:20080/");
		sSocket = new ServerSocket(mockServerUri.getPort(), 10, InetAddress.getByName(mockServerUri.getHost()) );
		info( "Mock Web Server started: " + sSocket );
		while(true)
		{
			final Socket s = sSocket.accept();
			MCommand command = new MCommand(){
				// True only while blocked reading a request, so time spent in the slow sleep or in
				// writing never counts toward the timeout.
				private volatile boolean receivingRequest = false;
				private volatile long startTime;
				public void execute()
				{
					try
					{
						BufferedInputStream cin = new BufferedInputStream( s.getInputStream() );
						// This local shadows the keepAlive field only inside execute(); toString
						// below still reads the field holding the timeout.
						boolean keepAlive = true;
						while(keepAlive)
						{
							// startTime is written before the flag is raised, so the timer never
							// pairs a raised flag with a stale start time.
							startTime = System.currentTimeMillis();
							receivingRequest = true;
							MHttpRequest request = new MHttpRequest(cin);
							lastRequest = request;
							receivingRequest = false;

							// The 7000 ms delay comes after the request has been read, so the idle
							// timeout does not apply to it.
							if(slow) MSystemUtil.sleep(7000);
							
							if(basicAuth && !request.headerExists("Authorization"))
							{
								OutputStream out = s.getOutputStream();
								out.write("HTTP/1.1 401 Authorization Required\r\nConnection: close\r\n\r\n".getBytes());
								out.close();
								// Closing the socket's output stream closes the socket, so the
								// next read in the loop fails and the connection ends.
								continue;
							}
							MRequestUri uri = new MRequestUri( request.getUri() );
							info( request.getRequestLine() );
							
							if(uri.getPath().equals("/100continue") ) {
								// keepAlive is still true here, so after these special paths the
								// loop waits for another request whatever the headers say.
								sendResponseWith100(s);
								continue;
							}
							else if(uri.getPath().equals("/xss1") ) {
								xss1(request,s);
								continue;
							}
							MHttpResponse response = uriResponseMap.get( uri.getPath() );
							if( response == null )
							{
								response = new MHttpResponse(
									"HTTP/1.0 404 Not Found\r\n" + 
									"Content-Type: text/plain\r\n\r\n" + 
									"Page Not Found on Mock Web Server");
							}
							s.getOutputStream().write( response.toByteArray() );
							
							debug( request.isKeepAliveRequest() );
							debug( response.isKeepAliveResponse() );
							
							// The connection persists only if both the request and the response
							// qualify as keep-alive; otherwise the loop exits and finally closes
							// the socket.
							keepAlive = request.isKeepAliveRequest() && response.isKeepAliveResponse();
							debug( keepAlive );
						}
					}
					catch(MHttpStreamClosedException ee) {}
					catch(Exception e) { if(!terminated) debug(e); }
					finally
					{
						MSystemUtil.closeSocket(s);
						// Runs on every exit path, so update() stops polling connections that have
						// finished.
						synchronized(commandList){ commandList.remove( this ); }
					}
				}
				public void breakCommand()
				{
					MSystemUtil.closeSocket(s);
				}
				// polled by the timer through update(): closes the connection when a request takes too long to arrive
				public String toString()
				{
					if(receivingRequest)
					{
						long took = System.currentTimeMillis() - startTime;
						if(took > keepAlive*1000) 
						{
							debug( "timed out." );
							MSystemUtil.closeSocket(s);
						}
					}
					return null;
				}
			};
			
			// Registered before it is submitted, so the timer can time it out as soon as it starts
			// reading.
			synchronized(commandList){ commandList.add( command ); }
			
			threadPool.addCommand(command);
			
		}
	}
	public void update()
	{
		synchronized(commandList)
		{
			for( int i=0; i<commandList.size(); i++)
			{
				// Called only for the timeout check inside the command's toString; the returned
				// value is discarded.
				commandList.get(i).toString();
			}
		}
	}
	public void putResponse(String uri, String responseBody){
		try
		{
			uriResponseMap.put(uri, new MHttpResponse(
				"HTTP/1.0 200 OK\r\n" + 
				"Cache-Control: no-cache\r\n" +
				"Content-Type: text/plain\r\n\r\n" + 
				responseBody) );
		}
		catch(IOException e)
		{
			info(e);
		}
	}
	public void putResponse(String uri, MHttpResponse response)
	{
		uriResponseMap.put(uri,response);
	}
}
