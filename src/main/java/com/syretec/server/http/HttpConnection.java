/*
 * Serves one accepted socket on its own thread, reading requests one after another until the
 * client or the protocol ends the connection, then unregistering from the server. Each request
 * gets fresh request and response objects that share the connection's transfer limit. The servlet
 * chosen by the server's container handles the request, and failures become error responses.
 * fastShutdown closes the socket from outside, which makes a blocked read fail and ends the loop.
 */
package com.syretec.server.http;

import com.syretec.javux.util.log.JavuLog;
import com.syretec.server.http.container.RequestException;
import com.syretec.server.http.container.RequestImpl;
import com.syretec.server.http.container.ResponseImpl;
import com.syretec.server.misc.TransferLimit;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Http server connection.
 */

public class HttpConnection extends Thread
{
	public final Socket socket;
	public final HttpServer server;
	private final TransferLimit transferLimit;
	final JavuLog log;

	public RequestImpl request;
	ResponseImpl response;
	public HttpServlet servlet;

	public boolean keepAlive;

	public HttpConnection( Socket socket, HttpServer server )
	{
		this.socket=socket;
		this.server=server;
		transferLimit=new TransferLimit( server.transferConnectionLimit, server.transferLimit );
		log=server.getLog();
	}

	public void run()
	{
		processConnection();
		server.removeConnection( this );
	}

	void processConnection()
	{
		try {
			// The timeout is set in seconds and the socket wants milliseconds, so 30 becomes
			// 30000. A failure to set it is ignored.
			socket.setSoTimeout( server.getHttpTimeout()*1000 );
		}
		catch( SocketException e ) {}
		log.debugPrintln();
		log.debugPrintln( "HTTP start " + toString() );

		keepAlive=true;
		try {
			// Any exception, such as a read timeout or a closed socket, ends the loop and falls
			// through to cleanup.
			while (keepAlive)
				processRequest();
		}
		catch( Exception e ) {
			log.debugPrintln( e.getMessage() );
		}

		log.debugPrintln();
		log.debugPrintln( "HTTP connection end " + toString() );
		log.debugPrintln();
		try {
			socket.close();
		}
		catch( IOException e ) {}
		transferLimit.close();
	}

	private void processRequest() throws IOException
	{
		processRequest2();

		// Runs after every request, including those that processRequest2 answered early with an
		// error.
		request.flushRequestDone();
		response.flushRequestDone();
	}

	private void processRequest2() throws IOException
	{
		request=new RequestImpl( this );
		response=new ResponseImpl( this, transferLimit );

			// get client request
		try {
			request.getRequest( socket, transferLimit, server.requestLengthLimit );
		}
		catch( RequestException e ) {
			log.errorPrintln( e.getMessage() );
			response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			return;
		}

		String protocol=request.getProtocol();
		// HTTP/0.9 allows a single request. HTTP/1.0 persists only with an explicit Keep-Alive
		// header, and 1.1 persists unless the client sends Close; both are matched ignoring case.
		if (protocol.equals("HTTP/0.9")) // backward compability
			keepAlive=false;
		else {
			String connection=request.getHeader( "Connection" );
			if (protocol.equals("HTTP/1.0")) {
				if (connection==null ||
						!connection.equalsIgnoreCase( "Keep-Alive" ))
					keepAlive=false;
			} else { // HTTP/1.1
				if (connection!=null &&
						connection.equalsIgnoreCase( "Close" ))
					keepAlive=false;
			}
		}

		log.debugPrintln( "protocol:" + request.getProtocol() );
		log.debugPrintln( "method:" + request.getMethod() );
		log.debugPrintln( "requestURI:" + request.getRequestURI() );

			// process request here
		servlet=server.container.getServlet( request );
		if (servlet==null)
			response.sendError( HttpServletResponse.SC_NOT_FOUND );
		else {
			try {
				servlet.service( request, response );
				Runnable run=response.getRunLater();
				// Deferred work runs after service returns, through run() on this thread, so the
				// next request waits for it.
				if (run!=null)
					new Thread( run ).run(); // runs synchronously in this connection's thread
			}
			catch( ServletException e ) {
				// A ServletException or IOException answers 400; any other exception answers 500.
				log.debugPrintln( e.toString() );
				response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			}
			catch( IOException e ) {
				log.debugPrintln( e.toString() );
				response.sendError( HttpServletResponse.SC_BAD_REQUEST );
			}
			catch( Exception e ) {
				log.debugPrintln( e.toString() );
				response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
			}
		}
	}

	/**
	 * Stop/close connection.
	 */
	public void fastShutdown()
	{
		try {
			if (socket!=null)
				socket.close();
		}
		catch( IOException e ) {} // should not throw
		transferLimit.close();
	}
}
