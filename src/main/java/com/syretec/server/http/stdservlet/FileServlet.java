/*
 * Serves static files for GET and HEAD from the context's real path, and acts as a base that
 * subclasses customise through isDynamic and copyFile. service checks the method and joins the
 * servlet path and path info. It rejects paths that do not start with '/' or that contain "..",
 * then maps the path to a file via getRealPath. Before writing headers it may answer 404, 403, a
 * trailing-slash redirect, or 304 for If-Modified-Since. Only GET copies the body, through
 * copyFile; HEAD sends headers alone.
 */
package com.syretec.server.http.stdservlet;

import com.syretec.server.http.HttpFuns;
import com.syretec.server.http.container.ContextImpl;
import com.syretec.server.instance.JavuServerInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServlet extends HttpServlet
{
	public FileServlet()
	{
	}

  public String getServletInfo() 
  { 
    return "Standard file servlet";
  } 
  
  /**
   * Subclasses return true when the body is generated per request, which skips the 304 check and
   * stamps Last-modified with the current time.
   */
  public boolean isDynamic()
  {
  	return false;
  }
  
  /** Process the HTTP GET and HEAD request */
  public void service(HttpServletRequest req, HttpServletResponse resp)	throws ServletException, IOException
  {
  	String servlet;
  	String path;
  	String pathInfo;
  	int mode;
  	
  	// mode 0 is GET (headers and body) and mode 1 is HEAD (headers only); any other method gets
  	// 501.
  	if (req.getMethod().equalsIgnoreCase("get"))
   		mode = 0;
   	else if (req.getMethod().equalsIgnoreCase("head"))
   		mode = 1;
   	else
    {
      resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      return;
    }
    	
  	
    servlet = req.getServletPath();
    pathInfo = req.getPathInfo();
    // Example: servlet path /docs with path info /a.txt gives /docs/a.txt.
    if (pathInfo!=null)
    	servlet = servlet+pathInfo;
    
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

    // let's figure out what file we're sending      
    ServletContext sxt = getServletContext();

    // The server instance is only reachable through ContextImpl, so other context types get 501.
    if (!(sxt instanceof ContextImpl))
    {
      resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      return;
    }

    
    JavuServerInstance oJavuServer = ((ContextImpl)sxt).getJavuServer();
    
    path = getServletContext().getRealPath(servlet);

    oJavuServer.getLog().debugPrintln("path: "+servlet);
    oJavuServer.getLog().debugPrintln("filename: "+path);

    File file = new File(path);

    // does it exist?
    if (!file.exists())
    {
        oJavuServer.getLog().debugPrintln("file not exists");
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // if it's a directory, redirect to the path with a trailing slash
    if (file.isDirectory())
    {
    	// A directory requested with a trailing slash is refused rather than listed. Without the
    	// slash, the client is redirected to add one, e.g. /docs becomes /docs/.
    	if (servlet.endsWith("/"))
    		resp.sendError(HttpServletResponse.SC_FORBIDDEN);
    	else
    		resp.sendRedirect(servlet+"/");
    	return;
    }
    
    // can we read the file
    if (!file.canRead())
    {
      resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    // if they sent us a If-Modified-Since header,
    // and its later than the files last modified date
    // send a 304 response
    String modifiedSince = req.getHeader("If-Modified-Since");
    if (modifiedSince!=null && !isDynamic())
    {
    	// Anything from ';' onward is dropped before the date is parsed.
    	int iPos = modifiedSince.indexOf(';');
    	if (iPos!=-1)
    		modifiedSince = modifiedSince.substring(0, iPos);
    	try
    	{
	      // A parse failure lands in the empty catch, so a bad date falls through to a full
	      // response.
	      long modsince = HttpFuns.parseDate(modifiedSince);
	      // Example: lastModified 1234567 ms rounds down to 1234000, so a header date of 1234000
	      // ms yields 304.
	      if (modsince >= file.lastModified() / 1000 * 1000) // HTTP dates hold whole seconds
	      {
	        resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	        return;
	      }
    	}
    	catch (Exception e)
    	{
    	}
    }
    // range requests are not supported
    if (req.getHeader("Range")!=null)
    {
      resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
      return;
    }

    // we got this far, send them the file
    resp.setStatus(HttpServletResponse.SC_OK);
    resp.setContentType(getServletContext().getMimeType(path));
    resp.setContentLength((int)file.length());
    if (!isDynamic())
    	resp.setDateHeader("Last-modified", file.lastModified());
    else
    	resp.setDateHeader("Last-modified", System.currentTimeMillis());
    
    // The stream is fetched and closed even for HEAD, so the response completes with headers only.
    OutputStream toOut = resp.getOutputStream();
    if (mode==0)
    {
      InputStream fromIn = new FileInputStream(file);
      try
      {
        copyFile(oJavuServer, req, resp, fromIn, toOut);
      }
      finally
      {
        fromIn.close();
      }
    }
    toOut.close();
  }
  
  /**
   * Copies the stream unchanged in 4096-byte chunks; overrides receive the server, request and
   * response so they can rewrite the content. The caller closes both streams.
   */
  protected void copyFile(JavuServerInstance oJavuServer, HttpServletRequest req, HttpServletResponse resp, InputStream fromIn, OutputStream toOut) throws IOException
  {
    byte[] buf = new byte[4096];
    int n;
    while((n=fromIn.read(buf))!=-1)
      toOut.write(buf, 0, n);
  }
}
