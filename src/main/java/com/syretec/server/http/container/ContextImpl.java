/*
 * Serves as the ServletContext for the container's servlets. MIME lookup, real paths and logging
 * go through the container's HTTP server, and the rest answer with fixed values: this same context
 * for any URI, an empty context path, null for resources, dispatchers, servlets, init parameters
 * and attributes, and empty enumerations. Attribute writes are ignored.
 */
package com.syretec.server.http.container;

import com.syretec.server.JavuServer;
import com.syretec.server.instance.JavuServerInstance;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * The one web application of the HTTP server as its servlets see it: file paths under the web
 * root, MIME types from mimetypes.ini ("ext= type") and the HTTP log.
 */
public class ContextImpl implements ServletContext
{

  ServletContainer container;

  public ContextImpl(ServletContainer container)
  {
    this.container = container;
  }

  public JavuServerInstance getJavuServer()
  {
    return container.httpServer.getJavuServer();
  }

  public String getMimeType(String file)
  {
    // The extension is what follows the last dot, lowercased: "Logo.PNG" looks up "png",
    // "a.tar.gz" looks up "gz", and a name with no dot gives null.
    int i = file.lastIndexOf('.');
    if (i == -1)
      return null;
    return container.httpServer.mimetypes.getString(file.substring(i + 1).toLowerCase());
  }

  public String getRealPath(String path)
  {
    // The path is appended to the web root as it is, with '/' turned into the platform separator;
    // no separator is added between them.
    return container.getWebrootPath() + path.replace('/', File.separatorChar);
  }

  public void log(String msg)
  {
    container.httpServer.getLog().println(msg);
  }

  public void log(Exception exception, String msg)
  {
    // Both two-argument overloads end in one log line: the message, a space, and the throwable's
    // toString.
    log(msg, exception);
  }

  public void log(String message, Throwable throwable)
  {
    log(message + " " + throwable);
  }

  public String getServerInfo()
  {
    return JavuServer.HTTP_VERSION;
  }

  public int getMajorVersion()
  {
    // Reports servlet API version 2.5 together with getMinorVersion.
    return 2;
  }

  public int getMinorVersion()
  {
    return 5;
  }

  public ServletContext getContext(String uripath)
  {
    return this;
  }

  public String getContextPath()
  {
    return "";
  }

  public Set getResourcePaths(String path)
  {
    return null;
  }

  public URL getResource(String path)
  {
    return null;
  }

  public InputStream getResourceAsStream(String path)
  {
    return null;
  }

  public RequestDispatcher getRequestDispatcher(String path)
  {
    return null;
  }

  public RequestDispatcher getNamedDispatcher(String name)
  {
    return null;
  }

  public Servlet getServlet(String name)
  {
    return null;
  }

  public Enumeration getServlets()
  {
    return new Vector().elements();
  }

  public Enumeration getServletNames()
  {
    return new Vector().elements();
  }

  public String getInitParameter(String name)
  {
    return null;
  }

  public Enumeration getInitParameterNames()
  {
    return new Vector().elements();
  }

  public Object getAttribute(String name)
  {
    return null;
  }

  public Enumeration getAttributeNames()
  {
    return new Vector().elements();
  }

  public void setAttribute(String name, Object object)
  {
  }

  public void removeAttribute(String name)
  {
  }

  public String getServletContextName()
  {
    return null;
  }
}
