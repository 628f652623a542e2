/*
 * Builds an HTTP/1.1 response for a servlet: status, headers and cookies wait in fields until
 * writeHead runs. writeHead marks the response committed, adds Date, Server and Connection lines
 * plus a new session's cookie, and opens the socket output through a LimitedOutputStream bound to
 * transferLimit. flushBuffer writes that head once and then whatever the output stream has
 * buffered, so status, headers and cookies set after the first flush never reach the client.
 * sendError and sendRedirect reset the buffer first, which throws once committed.
 */
package com.syretec.server.http.container;

import com.syretec.server.JavuServer;
import com.syretec.server.http.HttpConnection;
import com.syretec.server.http.HttpFuns;
import com.syretec.server.http.LinkSortMap;
import com.syretec.server.misc.LimitedOutputStream;
import com.syretec.server.misc.TransferLimit;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Response of one request on a connection. The body is buffered in ServletOutputStreamImpl; the
 * head goes out with the first flush, so a response that fits the buffer gets a Content-Length
 * and keeps the connection alive.
 */
public class ResponseImpl implements HttpServletResponse
{
  HttpConnection cn;
  TransferLimit transferLimit;
  /**
   * Can only be changed while no output stream exists; see setBufferSize.
   */
  int bufferSize = 8192;

  int status = SC_OK;
  String statusMessage;
  LinkSortMap headers = new LinkSortMap();
  Vector cookies = new Vector();
  String characterEncoding;
  Locale locale;
  /**
   * Set by writeHead; after that, resetBuffer, reset, sendError and sendRedirect throw
   * IllegalStateException.
   */
  boolean committed;

  ServletOutputStreamImpl outputStream;
  PrintWriter writer;
  /**
   * Null until writeHead opens it; flushBuffer writes here only after making sure the head went
   * out.
   */
  OutputStream out;
  Runnable runLater;

  public ResponseImpl(HttpConnection connection, TransferLimit transferLimit)
  {
    this.cn = connection;
    this.transferLimit = transferLimit;
  }

  public void setRunLater(Runnable run)
  {
    runLater = run;
  }

  /**
   * The task the connection runs when the servlet is done. What the response holds is sent first,
   * as the task (a restart) may close the connection.
   */
  public Runnable getRunLater() throws IOException
  {
    if (runLater != null)
      flushRequestDone();
    return runLater;
  }

  /**
   * Called by the connection when the servlet is done: sends what is still buffered. A response
   * committed earlier without a length ends the connection, as its end is known only by close.
   */
  public void flushRequestDone() throws IOException
  {
    // The writer is flushed first so that text it still holds counts in the buffered size below.
    if (writer != null)
      writer.flush();
    if (!committed) {
      // An uncommitted response gets its length from the buffer: 300 buffered bytes give
      // Content-Length 300, and no output stream at all gives 0, so the connection can stay alive.
      if (headers.get("Content-Length") == null)
        setContentLength(outputStream == null ? 0 : outputStream.bos.size());
    } else if (headers.get("Content-Length") == null)
      cn.keepAlive = false;
    flushBuffer();
  }

  private void writeHead() throws IOException
  {
    committed = true;
    // Without a known length, the end of the body can only be signalled by closing, so keepAlive
    // is turned off before the Connection line is written.
    if (headers.get("Content-Length") == null)
      cn.keepAlive = false;
    StringBuffer sb = new StringBuffer();
    sb.append("HTTP/1.1 ").append(status).append(' ')
      .append(statusMessage != null ? statusMessage : reason(status)).append("\r\n");
    sb.append("Date: ").append(HttpFuns.formatDate(System.currentTimeMillis())).append("\r\n");
    sb.append("Server: ").append(JavuServer.HTTP_VERSION).append("\r\n");
    sb.append("Connection: ").append(cn.keepAlive ? "Keep-Alive" : "close").append("\r\n");
    for (int i = 0; i < headers.size(); i++) {
      Object value = headers.value(i);
      // Headers set to null, as sendError does with Content-Length, are left out.
      if (value != null)
        sb.append(headers.key(i)).append(": ").append(value).append("\r\n");
    }
    SessionImpl session = cn.request.session;
    // The new session's cookie is added at head time, so it goes out with the response that
    // commits.
    if (session != null && session.isNew())
      cookies.addElement(session.getCookie());
    for (int i = 0; i < cookies.size(); i++) {
      Cookie c = (Cookie) cookies.elementAt(i);
      sb.append("Set-Cookie: ").append(c.getName()).append('=').append(c.getValue());
      // Max-Age is in seconds: 3600 gives an Expires one hour from now, and a negative value
      // writes no Expires.
      if (c.getMaxAge() >= 0)
        sb.append("; Expires=").append(HttpFuns.formatCookieDate(System.currentTimeMillis() + c.getMaxAge() * 1000L));
      if (c.getPath() != null)
        sb.append("; Path=").append(c.getPath());
      if (c.getDomain() != null)
        sb.append("; Domain=").append(c.getDomain());
      sb.append("\r\n");
    }
    sb.append("\r\n");
    // The head and all body bytes pass through the limited stream.
    out = new LimitedOutputStream(cn.socket.getOutputStream(), transferLimit);
    out.write(sb.toString().getBytes("ISO-8859-1"));
  }

  private static String reason(int sc)
  {
    switch (sc) {
    case SC_OK: return "OK";
    case SC_MOVED_PERMANENTLY: return "Moved Permanently";
    case SC_FOUND: return "Found";
    case SC_NOT_MODIFIED: return "Not Modified";
    case SC_BAD_REQUEST: return "Bad Request";
    case SC_FORBIDDEN: return "Forbidden";
    case SC_NOT_FOUND: return "Not Found";
    case SC_GONE: return "Gone";
    case SC_INTERNAL_SERVER_ERROR: return "Internal Server Error";
    case SC_NOT_IMPLEMENTED: return "Not Implemented";
    }
    // Codes not listed get an empty reason phrase, e.g. "HTTP/1.1 418 ", unless setStatus gave a
    // message.
    return "";
  }

  // ServletResponse

  public void flushBuffer() throws IOException
  {
    if (!committed)
      writeHead();
    if (outputStream != null) {
      // a HEAD answer carries the head only
      if (!"HEAD".equals(cn.request.method))
        outputStream.bos.writeTo(out);
      // The buffer is emptied even for HEAD, so a HEAD body is dropped and never sent later.
      outputStream.bos.reset();
    }
    out.flush();
  }

  public String getCharacterEncoding()
  {
    return characterEncoding != null ? characterEncoding : "ISO-8859-1";
  }

  public String getContentType()
  {
    return headers.get("Content-Type");
  }

  public ServletOutputStream getOutputStream() throws IOException
  {
    if (outputStream == null)
      outputStream = new ServletOutputStreamImpl(this);
    return outputStream;
  }

  public PrintWriter getWriter() throws IOException
  {
    // The encoding is fixed when the writer is first created; a charset set later does not change
    // it.
    if (writer == null)
      writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
    return writer;
  }

  public void setCharacterEncoding(String charset)
  {
    characterEncoding = charset;
  }

  public void setContentLength(int len)
  {
    setIntHeader("Content-Length", len);
  }

  public void setContentType(String type)
  {
    setHeader("Content-Type", type);
    int i;
    // The charset runs from after "charset=" to the end: "text/html; charset=UTF-8" sets UTF-8.
    if (type != null && (i = type.toLowerCase().indexOf("charset=")) != -1)
      characterEncoding = type.substring(i + 8).trim();
  }

  public void setBufferSize(int size)
  {
    // Ignored once getOutputStream has created the stream.
    if (outputStream == null)
      bufferSize = size;
  }

  public int getBufferSize()
  {
    return bufferSize;
  }

  public void resetBuffer()
  {
    if (committed)
      throw new IllegalStateException("response committed");
    if (outputStream != null)
      outputStream.bos.reset();
  }

  public boolean isCommitted()
  {
    return committed;
  }

  public void reset()
  {
    // Character encoding and locale are kept; status, message, headers and cookies go back to
    // their defaults.
    resetBuffer();
    status = SC_OK;
    statusMessage = null;
    headers = new LinkSortMap();
    cookies.removeAllElements();
  }

  public void setLocale(Locale loc)
  {
    locale = loc;
  }

  public Locale getLocale()
  {
    return locale != null ? locale : Locale.getDefault();
  }

  // HttpServletResponse

  public void addCookie(Cookie cookie)
  {
    cookies.addElement(cookie);
  }

  public boolean containsHeader(String name)
  {
    return headers.get(name) != null;
  }

  public String encodeURL(String url)
  {
    return url;
  }

  public String encodeRedirectURL(String url)
  {
    return url;
  }

  public String encodeUrl(String url)
  {
    return url;
  }

  public String encodeRedirectUrl(String url)
  {
    return url;
  }

  public void sendError(int sc, String msg) throws IOException
  {
    resetBuffer();
    status = sc;
    statusMessage = null;
    // A null message becomes the status line text, e.g. 404 gives "404 Not Found".
    if (msg == null)
      msg = sc + " " + reason(sc);
    // The length is cleared so that flushRequestDone measures the error page.
    setHeader("Content-Length", null);
    setContentType("text/html; charset=ISO-8859-1");
    PrintWriter pw = getWriter();
    pw.print("<html><head><title>" + msg + "</title></head><body><h1>" + msg + "</h1></body></html>");
    pw.flush();
  }

  public void sendError(int sc) throws IOException
  {
    sendError(sc, null);
  }

  /**
   * A path without a scheme is made absolute with the request's scheme and host (the Host header,
   * port included); a path without a leading slash is taken relative to the request's directory.
   */
  public void sendRedirect(String location) throws IOException
  {
    if (location.indexOf("://") == -1) {
      if (!location.startsWith("/")) {
        String uri = cn.request.getRequestURI();
        int i = uri == null ? -1 : uri.lastIndexOf('/');
        // A relative location is joined to the request URI's directory: URI "/a/b/page" and "next"
        // give "/a/b/next", and a URI without a slash gives "/next".
        location = (i < 0 ? "/" : uri.substring(0, i + 1)) + location;
      }
      location = cn.request.getScheme() + "://" + cn.request.getServerName() + location;
    }
    // A body written before the redirect is discarded, and the 302 goes out with an empty buffer.
    resetBuffer();
    setStatus(SC_FOUND);
    setHeader("Location", location);
  }

  public void setDateHeader(String name, long date)
  {
    setHeader(name, HttpFuns.formatDate(date));
  }

  public void addDateHeader(String name, long date)
  {
    addHeader(name, HttpFuns.formatDate(date));
  }

  public void setHeader(String name, String value)
  {
    headers.set(name, value);
  }

  public void addHeader(String name, String value)
  {
    headers.add(name, value);
  }

  public void setIntHeader(String name, int value)
  {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value)
  {
    addHeader(name, String.valueOf(value));
  }

  public void setStatus(int sc)
  {
    status = sc;
    // Clearing the message makes writeHead fall back to the standard reason phrase.
    statusMessage = null;
  }

  public void setStatus(int sc, String sm)
  {
    status = sc;
    statusMessage = sm;
  }
}
