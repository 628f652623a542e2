package com.syretec.server.http.container;

import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.code.Md5;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.http.HttpServer;
import com.syretec.server.http.stdservlet.PhpServlet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.SecureRandom;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServlet;

/**
 * ServletContainer manages servlets for web and application some subsydiary section in web.
 * Its @mapping keys works as a URL path mapping to a servlet.
 * mappings can be start with "*", ends with "*" or others
 * Servlets can recieve initialization parameters. 
 */
public class ServletContainer implements ServerConfigKeys {
  /**
   * Mappings in lookup order: entries from the configuration first, then the built-in servlets, so
   * a configured entry wins ties.
   */
  HttpServer httpServer;           //!< http server as a mother ship
  ServletInfo servlets[];          //!< mapping objects

  ServletInfo defaultServlet;      //!< default servlet which picked up for request not matched at mappings

  /**
   * Keyed by session id; each value is a SessionImpl.
   */
  SortMap sessions;                //!< session objects
  /**
   * Id of the session with the earliest killAfter, or "" when none is tracked.
   */
  String sessionIdNextToKill;
  /**
   * Earliest killAfter among sessions; Long.MAX_VALUE means no expiry is pending.
   */
  long sessionKillingTime;

  private ClassLoader servletLoader;  //!< custm class loader for servlets to load its class

  private final String baseDir;
  private final String defaultPages[];
  private final String webRootDir;
  private final String phpCgiPath;
  private final String servletDir;

  /** source of unpredictable session ids */
  private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();
  
  /**
   * Looked up on first use by classForName and cached for later calls.
   */
  static Class phpServletClass;
  static Class adminServlet2Class;
  static Class gamesNChatServletClass;
  static Class fileServletClass;

  /**
   * Constructor
   * @param http	http server to manage this servlet container
   * @param baseDir	base directory of the web root and the servlet directory
   * @param config	server configuration
   */
  public ServletContainer(HttpServer http, String baseDir, final JavuServerConfig config) {
    httpServer = http;
    sessions = new SortMap();
    sessionIdNextToKill = "";
    sessionKillingTime = Long.MAX_VALUE;
    // web root
    this.baseDir = baseDir;
    this.phpCgiPath = config.getString(HTTP_PHP_CGI_PATH);
    this.webRootDir = config.getString(HTTP_WEBROOT);
    this.servletDir = config.getString(HTTP_SERVLET_DIR);
    // default indices
    String pages = config.getString(HTTP_DEFAULT_PAGE);
    // Empty tokens are dropped, so "index.html;;index.htm" gives two default pages.
    StringTokenizer st = new StringTokenizer(pages, ";");
    defaultPages = new String[st.countTokens()];
    int i=0;
    while (st.hasMoreTokens()) {
      defaultPages[i++] = st.nextToken();
    }
    // super default servlet mappings
    Vector smap = new Vector();
    ServletInfo sinfo;
    ServletInfo phpInfo = null;

    PropTree servlets = http.servlets.getChild("servlet");
    
    if (servlets != null) {
      int count = servlets.childCount();
      for (int j = 0; j < count; j++) {
        sinfo = new ServletInfo();
        PropTree s = servlets.getChild(j);
        sinfo.name = s.getString();
        sinfo.code = s.getString("code");
        String map = s.getString("mapping");
        // Entries without a class or a mapping are skipped and get no slot.
        if (sinfo.code == null || map == null) continue;
        // "*.ext" maps by extension, "prefix*" by path prefix, "/" is the default servlet, and
        // anything else must match exactly.
        if (map.startsWith("*")) {
          map = map.substring(1);
          sinfo.mapMode = ServletInfo.MAP_EXTENSION;
          // A configured "*.php" entry takes the place of the built-in PhpServlet.
          if (map.equalsIgnoreCase(".php")) {
            phpInfo = sinfo;
          }
        } else if (map.endsWith("*")) {
          map = map.substring(0, map.length() - 1);
          sinfo.mapMode = ServletInfo.MAP_PATH;
        } else if (map.equals("/")) {
          sinfo.mapMode = ServletInfo.MAP_DEFAULT;
          defaultServlet = sinfo;
        } else {
          sinfo.mapMode = ServletInfo.MAP_EXACT;
        }
        // Mappings are stored in lower case because findServletInfo lowercases the path before
        // comparing.
        sinfo.setMapping(map.toLowerCase());
        // initial parameters
        String params = s.getString("initparams");
        // Format is "name=value, name2=value2"; "flag" alone gives an empty value and names are
        // lowercased.
        while (params != null) {
          String name;
          String value;
          int pt = params.indexOf(',');
          if (pt == -1) {
            name = params.trim();
            params = null;
          } else {
            name = params.substring(0, pt).trim();
            params = params.substring(pt + 1);
          }
          pt = name.indexOf('=');
          if (pt == -1) {
            value = "";
          } else {
            value = name.substring(pt + 1);
            name = name.substring(0, pt);
          }
          sinfo.params.set(name.trim().toLowerCase(), value.trim());
        }
        smap.add(sinfo);
      }
    }
    // special servlet of PHP processing
    // The built-in PHP servlet is added only when a CGI path is configured and no ".php" mapping
    // was given.
    if (phpInfo == null && this.phpCgiPath != null) {
      phpInfo = new ServletInfo();
      phpInfo.name = "PhpServlet";
      phpInfo.code = (phpServletClass == null ? (phpServletClass = classForName("com.syretec.server.http.stdservlet.PhpServlet")) : phpServletClass).getName();
      phpInfo.setMapping(".php");
      phpInfo.mapMode = ServletInfo.MAP_EXTENSION;
      smap.addElement(phpInfo);
    }
    // admin2 servlet
    {
      ServletInfo adminInfo = new ServletInfo();
      adminInfo.name = "AdminServlet";
      adminInfo.code = (adminServlet2Class == null ? (adminServlet2Class = classForName("com.syretec.server.http.stdservlet.AdminServlet2")) : adminServlet2Class).getName();
      adminInfo.setMapping("/admin2");
      adminInfo.mapMode = ServletInfo.MAP_PATH;
      smap.addElement(adminInfo);
    }

    // games+chat servlet
    {
      ServletInfo gamesInfo = new ServletInfo() {
        @Override public String getMapping() {
          String html = config.getString(INTEGRATION_HTML_FILE);
          // With no integration file this returns a placeholder that no path beginning with "/"
          // can start with.
          return html != null ? ("/" + html).toLowerCase() : "::#::";
        }
      };
      gamesInfo.name = "GameNchatServlet";
      gamesInfo.code = (gamesNChatServletClass == null ? (gamesNChatServletClass = classForName("com.syretec.server.http.stdservlet.GamesNChatServlet")) : gamesNChatServletClass).getName();
      gamesInfo.mapMode = ServletInfo.MAP_PATH;
      smap.addElement(gamesInfo);
    }
    // FileServlet as defaultServlet
    if (defaultServlet == null) {
      defaultServlet = new ServletInfo();
      defaultServlet.name = "FileServlet";
      defaultServlet.code = (fileServletClass == null ? (fileServletClass = classForName("com.syretec.server.http.stdservlet.FileServlet")) : fileServletClass).getName();
      defaultServlet.setMapping("/");
      defaultServlet.mapMode = ServletInfo.MAP_DEFAULT;
      smap.addElement(defaultServlet);
    }
    // servlet mapping
    this.servlets = new ServletInfo[smap.size()];
    smap.copyInto(this.servlets);
  }
  
  /**
   * creates web root as a path
   * @return path of the web root 
   */
  public String getWebrootPath() {
    return baseDir + webRootDir;
  }
  
  /**
   * creates default page URL path of a path
   * @param path	path as which a default page is to be added
   * @return path which include default page
   */
  private String defaultPage(String path) {
    // Only directory paths ending in "/" get a default page; the first listed file that exists
    // under the web root wins.
    if (path.endsWith("/")) {
      String[] indices = defaultPages;
      if (!path.startsWith("/")) {
        // For example, with "index.html" present, "docs/" becomes "/docs/index.html".
        path = '/'+path;
      }
      String tail = path.replace('/', File.separatorChar);
      String dir = baseDir + webRootDir + tail;
      File file;
      for (int i=0; i<indices.length; i++) {
        file = new File(dir + indices[i]);
        if (file.exists() && file.isFile()) {
          return path + indices[i];
        }
      }
    }
    return path;
  }

  private ServletInfo findServletInfo(String decPath) {
    String path = decPath.toLowerCase();
    // exact match
    int i;
    for (i = 0; i < servlets.length; i++) {
      if (servlets[i].mapMode == ServletInfo.MAP_EXACT) {
        if (servlets[i].getMapping().equals(path)) {
          return servlets[i];
        }
      }
    }
    // ends with match
    for (i = 0; i < servlets.length; i++) {
      if (servlets[i].mapMode == ServletInfo.MAP_EXTENSION) {
        if (path.endsWith(servlets[i].getMapping())) {
          return servlets[i];
        }
      }
    }
    // longest path prefix match
    i = -1;
    for(int j=0; j<servlets.length; j++) {
      if (servlets[j].mapMode == ServletInfo.MAP_PATH) {
        if (path.startsWith(servlets[j].getMapping())) {
          if (i != -1) {
            // Strictly longer mappings replace the current match, so on equal length the earlier
            // entry is kept.
            if (servlets[j].getMapping().length()>servlets[i].getMapping().length()) {
              i = j;
            }
          } else {
            i = j;
          }
        }
      }
    }
    if (i != -1) {
      return servlets[i];
    }
    return defaultServlet;
  }

  /**
   * get servlet which map the request's path
   * @return the servlet, or null if it could not be loaded
   */
  public synchronized HttpServlet getServlet(RequestImpl req) {
    ServletInfo sinfo;
    String decPath;
    decPath = req.decPath;
    httpServer.getLog().debugPrintln("servlet path:"+decPath);
    sinfo = findServletInfo(decPath);
    if (sinfo == defaultServlet) {
      // special case for (defaultServlet) doubt if this should be a default page
      String page = defaultPage(decPath);
      if (!page.equals(decPath)) {
        // Looked up again so that a default page such as "index.php" reaches the extension
        // servlet.
        sinfo = findServletInfo(page);
      }
      decPath = page;
    }
    String servletPath;
    String pathInfo;
    /*	ServletPath is the path section of the request URL that corresponds to the
     * 	servlet mapping used to map the request to the servlet that is processing the
     * 	request. ServletPath is usually the part of the request URI after the context
     * 	path (if there is one) up to the beginning of the path info but before the
     * 	query string.
     * 	PathInfo is the part of the request path that is not a part of the context path
     * 	or the servlet path.
     */
    /*
     /test/index.jsp
     path matching servletPath=/test pathInfo=/index.jsp
     extension . servletPath=/index.jsp pathInfo=null
     exact = servletPath=request-line.path
     default servletPath=request-line-path
     */
    if (sinfo.mapMode == ServletInfo.MAP_PATH) {
      String m = sinfo.getMapping();
      // A trailing "/" is left out of servletPath so pathInfo starts with "/": mapping "/app/" and
      // path "/app/x" give "/app" and "/x".
      if (m.endsWith("/")) {
        servletPath = decPath.substring(0, m.length() - 1);
      } else {
        servletPath = decPath.substring(0, m.length());
      }
      pathInfo = decPath.substring(servletPath.length());
    } else {
      servletPath = decPath;
      pathInfo = null;
    }
    req.decPath = decPath;
    req.servletPath = servletPath;
    req.pathInfo = pathInfo;

    if (sinfo.object == null) {
      // PhpServlet is constructed directly because it needs the CGI path and has no no-argument
      // constructor.
      if (sinfo.code.equals((phpServletClass == null ? (phpServletClass = classForName("com.syretec.server.http.stdservlet.PhpServlet")) : phpServletClass).getName())) {
        sinfo.object = new PhpServlet(this.phpCgiPath);
      } else {
        // The loader is created once and reused; its parent is the server's own loader, so server
        // classes resolve first.
        if (servletLoader == null) {
          String servletDirPath = baseDir + servletDir;
          File f = new File(servletDirPath);
          if (!f.isDirectory()) {
            httpServer.getLog().debugPrintln("servlet dir not found:"+servletDirPath);
          } else {
            URL u[] = new URL[1];
            try {
              u[0] = f.toURL();
              servletLoader = new URLClassLoader(u, (phpServletClass == null ? (phpServletClass = classForName("com.syretec.server.http.stdservlet.PhpServlet")) : phpServletClass).getClassLoader());
            } catch (MalformedURLException ex1) {
            }
          }
          // Falls back to the server's loader when the servlet directory is missing or its URL
          // cannot be formed.
          if (servletLoader == null) {
            servletLoader = (phpServletClass == null ? (phpServletClass = classForName("com.syretec.server.http.stdservlet.PhpServlet")) : phpServletClass).getClassLoader();
          }
        }
        try {
          Class cls = servletLoader.loadClass(sinfo.code);
          if (cls != null) {
            sinfo.object = (HttpServlet)cls.newInstance();
          }
        } catch (Exception ex) {
          httpServer.getLog().debugPrintln("servlet loaded exception "+sinfo.code+" "+ex.getMessage());
        }
      }
      // The object stays null after a failed load, so later requests try again.
      if (sinfo.object == null) {
        httpServer.getLog().debugPrintln("servlet not loaded "+sinfo.code);
        return null;
      }
      try {
        sinfo.object.init(new ConfigImpl(this, sinfo));
      } catch (Exception ex) {
        httpServer.getLog().debugPrintln("servlet init exception "+sinfo.code+" "+ex.getMessage());
        // A failed init also leaves the object null, so null is returned and the next request
        // retries.
        sinfo.object = null;
      }
    }
    return sinfo.object;
  }

  public synchronized void destroyServlets() {
    // Only servlets that were created are destroyed.
    for (int i = 0; i < servlets.length; i++) {
      if (servlets[i].object != null) {
        servlets[i].object.destroy();
      }
    }
  }

  public synchronized void addSession(SessionImpl session) {
    String sessionId;
    long millis = System.currentTimeMillis();
    while (true) {
      // Current millis plus two random longs are hashed; on a collision, millis is bumped and new
      // random values are drawn.
      String str = String.valueOf(millis) + ':' + Long.toHexString(SESSION_ID_RANDOM.nextLong())
          + Long.toHexString(SESSION_ID_RANDOM.nextLong());
      sessionId = Md5.transform(str);
      if (sessions.find(sessionId) != -1) {
        millis += 1;
        continue;
      } else {
        break;
      }
    }
    sessions.set(sessionId, session);
    session.sessionId = sessionId;
    session.setKillingTime();
  }

  public synchronized SessionImpl getSession(String sessionId) {
    long now = System.currentTimeMillis();

    // Expired sessions are purged lazily, only when the earliest recorded expiry has passed.
    if (sessionKillingTime < now) {
      this.checkSessionsToKill();
    }

    SessionImpl session = (SessionImpl)sessions.get(sessionId);
    if (null == session) {
      return null;
    }
    session.accessed = now;
    session.setKillingTime();
    session.newOne = false;
    return session;
  }

  public synchronized void removeSession(String sessionId) {
    sessions.remove(sessionId);
    // The tracked next expiry belonged to this session, so a rescan finds the new earliest one.
    if (sessionIdNextToKill.equals(sessionId)) {   // next session to kill
      checkSessionsToKill();
    }
  }

  public synchronized void applaySessionKillingTime(SessionImpl session) {
    if (session.killAfter < this.sessionKillingTime) {
      this.sessionKillingTime = session.killAfter;
      this.sessionIdNextToKill = session.sessionId;
    } else if (this.sessionIdNextToKill.equals(session.sessionId)) {
      this.checkSessionsToKill();
    }
  }

  /**
   * Removes every expired session and records the earliest remaining expiry.
   */
  private void checkSessionsToKill() {
    long now = System.currentTimeMillis();
    SessionImpl session;

    this.sessionIdNextToKill = "";
    this.sessionKillingTime = Long.MAX_VALUE;

    for (int i = 0; i < this.sessions.size(); i++) {
      session = (SessionImpl)this.sessions.value(i);
      if (session.killAfter < now) {
        // Decrementing i revisits the slot that the following entry shifted into.
        this.sessions.remove(i--);
      } else if (session.killAfter < this.sessionKillingTime) {
        this.sessionKillingTime = session.killAfter;
        this.sessionIdNextToKill = session.sessionId;
      }
    }
  }
  
  /**
   * Turns a missing built-in class into an error, since the container cannot run without it.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
