/*
 * Extends the file servlet so that each requested file is treated as a template. Its bytes are
 * read as UTF-8, passed with the request through the standalone HTML integration plug's
 * processPage, and written back as UTF-8. Because it reports itself as dynamic, the 304 check is
 * skipped and Last-modified is the current time.
 */
package com.syretec.server.http.stdservlet;

import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.integration.IntegrationPlugHtmlStandalone;
import com.syretec.server.misc.UTF8Funs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GamesNChatServlet extends FileServlet
{
	public GamesNChatServlet()
	{
	}

  public String getServletInfo() 
  { 
    return "Games & chat servlet";
  } 
  
  public boolean isDynamic()
  {
  	return true;
  }

  protected void copyFile(JavuServerInstance oJavuServer, HttpServletRequest req, HttpServletResponse resp, InputStream fromIn, OutputStream toOut) throws IOException 
  {
		// the processed page length differs from the file length
		resp.setHeader("Content-Length", null);
		// The plug from getIntegrator(true) must be the standalone HTML plug; with any other plug
		// the client gets 410 Gone and no page content.
		IntegrationPlug ipl = oJavuServer.getIntegrator(true);
		if (!(ipl instanceof IntegrationPlugHtmlStandalone))
      resp.sendError(HttpServletResponse.SC_GONE);
    else
    {
    	OutputStreamWriter writer = UTF8Funs.getUTF8Writer(toOut);
    	((IntegrationPlugHtmlStandalone)ipl).processPage(UTF8Funs.getUTF8Reader(fromIn), writer, req);
    	// Flushing pushes buffered characters into the response stream before the caller closes
    	// it.
    	writer.flush();
    }
  }
}
