/*
 * Starts and stops an HTTP listener built on ServerBase, with `this` as the shared monitor for the
 * connection list and the state changes CLOSED, STARTING, READY and SHUTDOWN. startServer loads
 * the mime-type and servlet trees, reads limits from the server config, picks a port, opens the
 * ServerSocket, then runs this object on a new thread. acceptConnection wraps each socket in an
 * HttpConnection and registers it, blocking while the connection limit is reached;
 * removeConnection unregisters and wakes a waiter. fastShutdown closes the socket, tells every
 * connection to stop, waits until the state is CLOSED and the list is empty, and only then
 * destroys the servlets.
 */
package com.syretec.server.http;

import com.syretec.javux.misc.FileFuns;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.proptree.PropTreeDocReader;
import com.syretec.javux.util.log.JavuSubLog;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.http.container.ServletContainer;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.instance.ServerBase;
import com.syretec.server.misc.TransferLimit;
import com.syretec.server.ui.ServerUI;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class HttpServer extends ServerBase implements Runnable, ServerConfigKeys
{

  private static final String MIME_FILE = "mimetypes.ini";
  private static final String SERVLET_FILE = "servlets.ini";

  /**
   * Relative to the start path; default copies of both ini files are taken from here.
   */
  private static final String INSTALL_DIR = "webinst" + File.separator + "server";

  public PropTree mimetypes;
  public PropTree servlets;

  public ServletContainer container;

  private int connectionLimit;
  private int timeout;
  private int sessionInterval;

  protected int transferConnectionLimit;
  private int transferTotalLimit;

  protected int requestLengthLimit;

  protected TransferLimit transferLimit;

  public HttpServer(JavuServerInstance server)
  {
    super(server, new JavuSubLog(server.getLog(), "HTTP"));
  }

  public void startServer()
  {
    // The check and the switch to STARTING happen under one lock, so a second concurrent call, or
    // a call on a running server, returns without doing anything.
    synchronized (this)
    {
      if (!isState(CLOSED))
        return;
      setState(STARTING);
    }

    // A missing file is first seeded from the install copy, so users edit the file under the base
    // path and it survives restarts.
    String configpath = javuServer.getBasePath() + MIME_FILE;
    File file = new File(configpath);
    if (!file.exists())
      FileFuns.copyFile(javuServer.getStartPath() + INSTALL_DIR + File.separator + MIME_FILE, configpath);

    mimetypes = new PropTree();
    PropTreeDocReader reader = new PropTreeDocReader();
    reader.load(configpath, mimetypes);

    configpath = javuServer.getBasePath() + SERVLET_FILE;
    file = new File(configpath);
    if (!file.exists())
      FileFuns.copyFile(javuServer.getStartPath() + INSTALL_DIR + File.separator + SERVLET_FILE, configpath);

    servlets = new PropTree();
    reader = new PropTreeDocReader();
    reader.load(configpath, servlets);

    log.println();
    log.println();
    log.println("starting HTTP server");

    JavuServerConfig config = javuServer.getConfig();

    // Zero means no configured, bound or free port was found; the server then drops back to
    // CLOSED.
    int port = findHttpPort();
    if (port == 0)
    {
      log.errorPrintln("No port specified");
      setState(CLOSED);
      return;
    }

    connectionLimit = config.getInteger(HTTP_LIMIT_CONNECTIONS);
    timeout = config.getInteger(HTTP_TIMEOUT);
    sessionInterval = config.getInteger(HTTP_SESSION_INTERVAL);
    transferConnectionLimit = config.getInteger(HTTP_LIMIT_TRANSFER_CONNECTION);
    transferTotalLimit = config.getInteger(HTTP_LIMIT_TRANSFER_TOTAL);
    requestLengthLimit = config.getInteger(HTTP_LIMIT_REQUEST_LENGTH);
    String rootpath = javuServer.getBasePath();

    container = new ServletContainer(this, rootpath, config);


    try
    {
      serverSocket = new ServerSocket(port);
    }
    catch (IOException e)
    {
      log.errorPrintln("Could not listen on port " + Integer.toString(port));
      setState(CLOSED);
      return;
    }

    transferLimit = new TransferLimit(transferTotalLimit, null);

    log.println("ready on port " + Integer.toString(port));

    // The state becomes READY only after the thread is started.
    Thread thread = new Thread(this);
    thread.start();
    setState(READY);
  }

  /**
   * Returns the configured port if positive, otherwise the bound socket's port, otherwise the
   * first bindable port from the ranges, tried in order. For example, with 80 busy and 8081 free,
   * it returns 8081 and saves it.
   */
  public int findHttpPort()
  {
    JavuServerConfig config = javuServer.getConfig();

    int port = config.getInteger(HTTP_PORT);
    if (port > 0)
    return port;

    if (serverSocket != null)
    {
    port = serverSocket.getLocalPort();
    if (port > 0)
      return port;
    }

    int[][] ranges = {
      { 80, 80 },
      { 8081, 8089 },
      { 81, 89 },
      { 8001, 8999 } 
    };
    log.println("HTTP port not specified, looking for free port...");

    // Both loops stop as soon as port becomes non-zero, so at most one free port is taken.
    for (int z = 0; port == 0 && z < ranges.length; ++z)
    for (int p = ranges[z][0]; port == 0 && p <= ranges[z][1]; ++p)
    {
      try
      {
      log.println("...checking port " + p);
      // The test socket is closed right away so startServer can bind the same port.
      ServerSocket ds = new ServerSocket(p);
      port = p;
      ds.close();
      }
      catch (IOException e)
      {
      continue;
      }
    }

    // Saving the found port makes later starts use it directly from the config.
    if (port != 0)
    {
      config.setInteger(HTTP_PORT, port);
      config.save();
    }

    return port;
  }

  /**
   * Prefers a non-loopback address and falls back to loopback only when none is found.
   */
  public String findHttpHostOrLoopback()
  {
    String name = findHttpHost(false);
    if (name == null)
      name = findHttpHost(true);
    return name;
  }

  private String findHttpHost(boolean allowLoopback)
  {
    JavuServerConfig config = javuServer.getConfig();

    // A configured host always wins, without looking at the interfaces.
    String s = config.getString(HTTP_HOST);
    if (s != null)
      return s;

    Enumeration ifaces;
    try
    {
      ifaces = NetworkInterface.getNetworkInterfaces();
    }
    catch (SocketException e)
    {
      return null;
    }

    while (ifaces.hasMoreElements())
    {
      NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
      Enumeration addrs = iface.getInetAddresses();

      while (addrs.hasMoreElements())
      {
        InetAddress addr = (InetAddress) addrs.nextElement();

        if (addr instanceof Inet6Address)
          continue;
        if (!allowLoopback && addr.isLoopbackAddress())
          continue;

        // Returns the first IPv4 address found; getHostName may do a reverse lookup, so this can
        // block.
        return addr.getHostName();
      }
    }

    return null;
  }

  public int getHttpTimeout()
  {
    return timeout;
  }

  public int getSessionInterval()
  {
    return sessionInterval;
  }

  protected void acceptConnection(Socket socket)
  {
    HttpConnection conn = new HttpConnection(socket, this);
    addConnection(conn);
    conn.start();
  }

  /**
   * Waits in 100 ms slices and releases the monitor meanwhile, so removeConnection can free a
   * slot. Interruption or leaving READY ends the wait, and the connection is added anyway. A limit
   * of 0 or less holds every connection until the state changes.
   */
  private synchronized void addConnection(HttpConnection conn)
  {
    // hold back further accepts while the connection limit is reached
    while (connections.size() >= connectionLimit && isState(READY))
      try
      {
        wait(100);
      }
      catch (InterruptedException e)
      {
        break;
      }
    connections.add(conn);
    javuServer.getUi().refreshData(ServerUI.UPDATE_SERVER);
  }

  /**
   * notify wakes one thread waiting on this monitor, either addConnection or fastShutdown.
   */
  public synchronized void removeConnection(HttpConnection conn)
  {
    connections.remove(conn);
    notify();
    javuServer.getUi().refreshData(ServerUI.UPDATE_SERVER);
  }

  public void fastShutdown()
  {
    // Shutdown runs only once; later calls return immediately.
    synchronized (this)
    {
      if (isState(CLOSED) || isState(SHUTDOWN))
        return;
      setState(SHUTDOWN);
    }
      
    log.println("fast shutdown...");
     
    try
    {
      // Closing the listening socket makes a blocked accept throw, so the accepting thread can
      // end.
      if (serverSocket != null)
        serverSocket.close();
    }
    catch (IOException e)
    {
      // ignore
    }

    synchronized (this)
    {
      for (int i = 0; i < connections.size(); ++i)
      {
        HttpConnection conn = (HttpConnection) connections.elementAt(i);
        conn.fastShutdown();
      }

      // Each wait releases the monitor, so the server thread and removeConnection can progress
      // while this thread waits.
      while (!isState(CLOSED))
      {
        log.println("waiting for server...");
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
        }
      }

      while (connections.size() > 0)
      {
        log.println("waiting for " + connections.size() + " client connections...");
        try
        {
          wait();
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    
    // Servlets are destroyed only after no connection remains that could still be using them.
    container.destroyServlets();
    log.println("shutdown completed");
  }

}
