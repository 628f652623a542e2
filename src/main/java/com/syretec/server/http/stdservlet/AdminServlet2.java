package com.syretec.server.http.stdservlet;

import com.syretec.server.http.container.ContextImpl;
import com.syretec.server.http.container.RequestImpl;
import com.syretec.server.http.container.ResponseImpl;
import com.syretec.server.instance.JavuServerInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet2 extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException 
	{
		String pathInfo = req.getPathInfo();	
		if (pathInfo!=null && pathInfo.length()>0 && pathInfo.startsWith("/res/"))
		{
		  int	iPos1;
		  int iPos2;
		  
			// Example: /res/page/abc/img.png gives id "abc" (the text after /page/ up to the next
			// slash) and file "img.png". If no slash follows the id, control falls through to the
			// extension check.
			if ((iPos1 = pathInfo.indexOf("/page/"))!=-1)
				if ((iPos2 = pathInfo.indexOf('/', iPos1+6))!=-1)
				{
          String		id = pathInfo.substring(iPos1+6, iPos2);
				  String		file = pathInfo.substring(iPos2+1);
				  JavuServerInstance	javuServer = ((ContextImpl)getServletContext()).getJavuServer();
				  
          // The MIME type is looked up from the whole path info, so the requested file's extension
          // decides it.
          resp.setContentType(getServletContext().getMimeType(pathInfo));
				  OutputStream	os = resp.getOutputStream();
				  javuServer.getUi().getHtmlPageResource(id, file, os);
				  return;
				}

			if (pathInfo.endsWith(".gif")||pathInfo.endsWith(".css")||pathInfo.endsWith(".js"))
			{
				URL url = getClass().getResource(pathInfo);
				if (url==null)
				{
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
					
      	resp.setContentType(getServletContext().getMimeType(pathInfo));
				InputStream is = url.openStream();
				try
				{
					OutputStream os = resp.getOutputStream();
					byte[] tmp = new byte[4096];
					int n;
					while((n=is.read(tmp))!=-1)
						os.write(tmp, 0, n);
				}
				finally
				{
					// Only the resource stream is closed here; the response stream is left to the
					// container.
					is.close();
				}
				return;
			}
				
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		
		((ContextImpl)getServletContext()).getJavuServer().getUi().getHtmlPage((RequestImpl)req, (ResponseImpl)resp);
	}
}
