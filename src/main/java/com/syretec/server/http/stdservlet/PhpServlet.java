/*
 * Runs an external PHP-CGI program for each request to a file under the context's real path and
 * relays its output as the HTTP response. service validates the servlet path and builds a CGI/1.1
 * environment from selected system properties, request data and each header except Proxy. It then
 * launches phpPath's tokens followed by the script path. A background thread drains the child's
 * stderr while a POST body is piped to its stdin. The child's stdout is parsed as CGI header lines
 * followed by a body, which is copied to the client before the process is waited on and destroyed.
 */
package com.syretec.server.http.stdservlet;

import com.syretec.server.JavuServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Standard servlet to handle PHP-CGI requests.
 */
public class PhpServlet extends HttpServlet
{
	/**
	 * Command line for the interpreter, split on whitespace; the script path is appended as the
	 * final argument.
	 */
	String phpPath;
	
	public PhpServlet(String phpPath)
	{
		this.phpPath = phpPath;
	}

  public String getServletInfo() 
  { 
    return "Standard PHP-CGI servlet";
  } 
  
  /** Process the HTTP request */
  public void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
  	String servlet;
  	String path;
  	String value;
  	int clen = 0;
  	
  	
    servlet = req.getServletPath();
    
    // let's be sure the request is sane
    if (servlet==null || servlet.charAt(0) != '/')
    {
      resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    if (servlet.indexOf("..")!=-1)	// disallow directory backtracking
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }

    
    path = getServletContext().getRealPath(servlet);

    File file = new File(path);

    // does it exist?
    if (!file.exists() || !file.isFile())
    {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // range requests
    if (req.getHeader("Range")!=null)
    {
      resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      return;
    }

      // build the CGI environment
      Vector envv = new Vector();

      // Passing an envp array to exec replaces the inherited environment, so only these env.*
      // system properties carry system settings into the child.
      value = System.getProperty("env.windir");
      if (value!=null)
        envv.addElement("WINDIR="+value);
      value = System.getProperty("env.systemroot");
      if (value!=null)
        envv.addElement("SYSTEMROOT="+value);
      value = System.getProperty("env.systemdrive");
      if (value!=null)
        envv.addElement("SYSTEMDRIVE="+value);
      value = System.getProperty("env.path");
      if (value!=null)
        envv.addElement("PATH="+value);

      envv.addElement("SERVER_SOFTWARE="+JavuServer.HTTP_VERSION);
      envv.addElement("SERVER_NAME="+req.getServerName());
      envv.addElement("GATEWAY_INTERFACE=CGI/1.1");
      envv.addElement("SERVER_PROTOCOL=HTTP/1.1");
      envv.addElement("SERVER_PORT="+String.valueOf(req.getServerPort()));

      envv.addElement("REQUEST_METHOD="+req.getMethod());

      value = req.getPathInfo();
      if (value!=null)
        envv.addElement("PATH_INFO="+value);

      if (path!=null)
        envv.addElement("PATH_TRANSLATED="+path);
      
      value = req.getQueryString();
      if (value!=null)
        envv.addElement("QUERY_STRING="+value);
      envv.addElement("REMOTE_ADDR="+req.getRemoteAddr());

      // PHP-CGI refuses to run scripts without REDIRECT_STATUS when its forced-redirect setting is
      // on.
      envv.addElement("REDIRECT_STATUS=1");

      // getContentLength returns -1 when the length is unknown, so CONTENT_TYPE and CONTENT_LENGTH
      // are only set for a positive length.
      clen = req.getContentLength();
      if (clen>0)
      {
        envv.addElement("CONTENT_TYPE="+req.getContentType());
        envv.addElement("CONTENT_LENGTH="+String.valueOf(clen));
      }
      
      // include all http headers
      Enumeration headers = req.getHeaderNames();
      while (headers.hasMoreElements())
      {
        String header = (String)headers.nextElement();
        if (header.equalsIgnoreCase("Proxy"))
          continue;
        // Example: header Accept-Language becomes HTTP_ACCEPT_LANGUAGE=<value>.
        envv.addElement("HTTP_"+header.toUpperCase().replace('-','_')+"="+req.getHeader(header));
      }
      String[] envp = new String[envv.size()];
      envv.copyInto(envp);
      
      StringTokenizer st = new StringTokenizer(phpPath);
      // Example: phpPath "php-cgi -q" gives cmd {"php-cgi", "-q", path}.
      String[] cmd = new String[st.countTokens()+1];
      for (int i = 0; i<cmd.length-1; i++)
        cmd[i] = st.nextToken();
      cmd[cmd.length-1] = path;
      Process oPhp = Runtime.getRuntime().exec(cmd, envp);
      final InputStream es = oPhp.getErrorStream();
      // Draining stderr on its own thread keeps the child from blocking on a full error pipe while
      // stdout is read below.
      new Thread()
      {
        public void run()
        {
          byte[] eb = new byte[1024];
          try
          {
            while (es.read(eb)!=-1)
              ;
          }
          catch (IOException e)
          {
          }
          finally
          {
            try
            {
              es.close();
            }
            catch (IOException e)
            {
            }
          }
        }
      }.start();
      
      int bufSiz = 4096;
      byte[] buf = new byte[bufSiz];
      int n;
      
      OutputStream	os;
      os = oPhp.getOutputStream();
      if (req.getMethod().equalsIgnoreCase("POST"))
      {
      	
        InputStream		is = req.getInputStream();
	      
	      int clxi;		// count length
	      
	      clxi = clen;
	      while(true)
	      {
	      	// Reads the smaller of the bytes still owed (clxi) and a full buffer, or until end of
	      	// stream when clen is -1. Example: clen 5000 reads 4096, then 904, and stops when clxi
	      	// reaches 0. With clen 0, the first zero-length read ends the loop.
	      	n = is.read(buf, 0, clxi<=bufSiz && clxi!=-1 ? clxi : bufSiz);
	      	if (n==-1)
	      		break;
	      	if (n>0)
	      		os.write(buf, 0, n);
	      	if (clen==-1)
	      		continue;
	      	clxi-=n;
	      	if (clxi==0)
	      		break;
	      }
	      os.flush();
      }
      // Closing stdin signals end of input to the child, including for non-POST requests, which
      // send nothing.
      os.close();
      
      	  // Read out the response headers
      DataInputStream  is = new DataInputStream(oPhp.getInputStream());
      // ln holds the header line being assembled; continuation lines starting with a space or tab
      // are appended to it.
      String l, ln = "";

      while (true)
      {
        l = is.readLine();
        
	      if (l!=null && l.length()>0 && (l.charAt(0)==' ' || l.charAt(0)=='\t'))
	      	ln+=l;
      	else
	      {
	      	// A non-continuation line first emits the previously assembled line as a header and
	      	// then starts a new one. On the first pass ln is empty, so nothing is emitted.
	      	n = ln.indexOf(':');
	        if (n>0)
	        {
	          String key = ln.substring(0, n).trim();
	          String val = ln.substring(n+1).trim();
	          if (key.equalsIgnoreCase("Status"))
	          {
	            try
	            {
	              // Example: "Status: 404 Not Found" sets status 404 from the first token; a
	              // non-numeric token is ignored.
	              resp.setStatus(Integer.parseInt(new StringTokenizer(val).nextToken()));
	            }
	            catch (NumberFormatException e)
	            {
	            }
	          }
	          else
	            resp.setHeader(key, val);
	        }
	        ln = l;
	        // A blank line or end of stream ends the headers, and whatever remains on the stream
	        // is the body.
	        if (l==null || l.length()==0)
	        	break;
	      }
      }

      try
      {
      OutputStream os2 = resp.getOutputStream();

      while((n=is.read(buf))!=-1)
        os2.write(buf, 0, n);
      
      is.close();
      try
      {
        // Waiting once stdout is exhausted lets the process exit before destroy; an interrupt is
        // ignored.
        oPhp.waitFor();
      }
      catch (InterruptedException e)
      {
      }
      }
      finally
      {
        // Closing again in finally releases the stream and the process even when the body copy
        // throws.
        is.close();
        oPhp.destroy();
      }
    } 
}
