/*
 * Installs, uninstalls and serves a standalone HTML page that embeds the chat/game applets served
 * by this server. The constructor registers two wizard pages, and installation records the plug
 * type and version in the server config. It then copies the template files into the HTTP webroot
 * through IntegrationFiles, and starting the server repeats that copy. At request time processPage
 * streams the stored HTML through unchanged. It swaps each of two marker comments for generated
 * markup: an applet block from writeApplet and a room menu from writeList. All room data comes
 * from the room1 to room9 entries of the shared server config.
 */
package com.syretec.server.integration;

import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.server.ParsedToken;
import com.syretec.server.JavuServer;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.jjtp.config.RoomConfigLoader;
import com.syretec.server.ui.PageSetWizHtmlStandalone;
import com.syretec.server.ui.PageSetWizRooms;
import com.syretec.server.ui.UiField;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;

/**
 * The plug answers both as the integration type and as its own integrator, and it keeps the server
 * instance for every config, UI and file operation.
 */
public class IntegrationPlugHtmlStandalone implements IntegrationPlug, JjtpConfigKeys
{
  /**
   * This value is the plug id, the config value of the installed type and a folder name under
   * webinst in the source tree.
   */
  public static final String HTML_STANDALONE_TYPE = "html-standalone";

  private JavuServerInstance javuServer;

  /**
   * Two setup pages are registered, differing only in the boolean flag. The one added under
   * "cwp_integration" gets true, and the one added under "amp_integration" gets false.
   */
  public IntegrationPlugHtmlStandalone (JavuServerInstance javuServer)
  {
    this.javuServer = javuServer;
    javuServer.getUi().addPage (
        new PageSetWizHtmlStandalone (
            javuServer.getUi(),
            this,
            true
        ),
        "cwp_integration"
    );
    javuServer.getUi().addPage (
        new PageSetWizHtmlStandalone (
            javuServer.getUi(),
            this,
            false
        ),
        "amp_integration"
    );
  }

  @Override
  public String getPlugId ()
  {
    return HTML_STANDALONE_TYPE;
  }

  @Override
  public String getTypeTitle (Lang lang)
  {
    return lang.get ("Standalone web server");
  }

  /**
   * Only the exact string "html-standalone" selects this plug. Any other value, null included,
   * yields null.
   */
  public IntegrationPlug getIntegrator (String type)
  {
    if (HTML_STANDALONE_TYPE.equals (type)) {
      return this;
    }
    return null;
  }

  /**
   * Returns the result of updateJS, which installPlug treats as an error message when it is
   * non-null. Any directory part of the configured HTML file is moved onto the destination base.
   * For example, "games/index.html" gives base "<webroot>/games/" and file "index.html".
   */
  public String updatePlugFiles ()
  {
    // get the root path for web pages
    String basePath = javuServer.getConfig().getString (ServerConfigKeys.HTTP_WEBROOT) + File.separator;

    // copy the final HTML file where it inserts the JJ stuff
    String htmlFile = javuServer.getConfig().getString (ServerConfigKeys.INTEGRATION_HTML_FILE)
        .replace ('/', File.separatorChar);
    // Separators were normalised just above, so a "/" in the config value is found here on any
    // platform.
    int lastSlash = htmlFile.lastIndexOf (File.separatorChar);
    if (lastSlash != -1) {
      basePath += htmlFile.substring (0, lastSlash + 1);
      htmlFile = htmlFile.substring (lastSlash + 1);
    }

    // Add the IntegrationFiles's
    String startPath = javuServer.getStartPath();
    // Only the custom index.html entry added below goes through this override, which protects a
    // page the user has already set up.
    IntegrationFiles files = new IntegrationFiles()
    {
      // make sure that existing 'full' index.html files are not overwritten
      @Override
      public int copyCustomFile (String src, String dst, boolean isJs, boolean isHtml)
      {
        String htmlStr = IntegrationFiles.readFileAsString (dst, "UTF-8");
        // A destination that already holds both marker comments is kept: COPY_SKIP is returned
        // without the default copy.
        if (
            htmlStr != null &&
            (htmlStr.indexOf ("<!-- -GAMES-N-CHAT-APPLET- -DO-NOT-MODIFY-THIS-LINE- -->") != -1) &&
            (htmlStr.indexOf ("<!-- -GAMES-N-CHAT-LIST- -DO-NOT-MODIFY-THIS-LINE- -->") != -1)
        )
        {
          return COPY_SKIP;
        }

        // go back and do the normal stuff
        return super.copyCustomFile (src, dst, isJs, isHtml);
      }
    };
    // The source side is read relative to the server start path, and the destination is the
    // computed webroot folder.
    files.setSrcBase (startPath);
    files.setDestBase (basePath, true);
    files.addAppletResources (javuServer, "");
    // An empty destination name copies the whole webdocs folder directly into the destination
    // base.
    files.add (
        "webinst" + File.separator + HTML_STANDALONE_TYPE + File.separator + "webdocs",
        "", // destFile
        IntegrationFiles.NORMAL
    );
    // The template index.html is copied under the configured file name, with CUSTOM routing it
    // through the override above.
    files.add (
        "webinst" + File.separator + HTML_STANDALONE_TYPE + File.separator + "webdocs" + File.separator + "index.html",
        htmlFile,
        IntegrationFiles.CUSTOM | IntegrationFiles.KEEP_MODIFIED
    );

    // update the JS file
    return files.updateJS (javuServer.getStartPath());
  }

  /**
   * The config is saved before any file is copied. If copying reports an error, uninstallPlug
   * deletes whatever was installed and clears both keys again.
   */
  @Override
  public String installPlug (Lang lang)
  {
    JavuServerConfig config = javuServer.getConfig();
    config.setString (ServerConfigKeys.INTEGRATION_INSTALLED_TYPE, HTML_STANDALONE_TYPE);
    config.setString (ServerConfigKeys.INTEGRATION_INSTALLED_VERSION, JavuServer.APP_VERSION);
    config.save();

    // update all the files
    String err = updatePlugFiles();
    if (err != null) {
      uninstallPlug();
      return lang.get (lang.get ("Can't save file:\n??1", err));
    }

    // done
    return null;
  }

  /**
   * Always returns null, so callers cannot detect a failure from this method.
   */
  @Override
  public String uninstallPlug ()
  {
    // delete any installed files
    IntegrationFiles.removeInstalledFiles (javuServer.getStartPath());

    // reset the config properties
    JavuServerConfig config = javuServer.getConfig();
    // Setting the keys to null removes the record of an installed integration before the config is
    // saved.
    config.setString (ServerConfigKeys.INTEGRATION_INSTALLED_TYPE, null);
    config.setString (ServerConfigKeys.INTEGRATION_INSTALLED_VERSION, null);
    config.save();

    // done
    return null;
  }

  /**
   * Clears only the HTML file name. The installed type and version keys are left to uninstallPlug.
   */
  @Override
  public void cleanConfig ()
  {
    // reset the HTML file property
    javuServer.getConfig().setString (ServerConfigKeys.INTEGRATION_HTML_FILE, null);
  }

  @Override
  public String getSiteURL ()
  {
    String url = "http://" + javuServer.httpServer.findHttpHostOrLoopback();
    int port = javuServer.httpServer.findHttpPort();
    if (port != 80) {
      url += ":" + port;
    }
    return url + "/" + javuServer.getConfig().getString (ServerConfigKeys.INTEGRATION_HTML_FILE);
  }

  /**
   * This plug creates no sessions, so callers always get null.
   */
  @Override
  public ParsedToken createSession (String uId, String roomList, boolean isFirstTime)
  {
    return null;
  }

  @Override
  public void resetConfig ()
  {
  }

  /**
   * The reader is consumed one character at a time until it ends, so the whole page is written to
   * the output in a single pass.
   */
  public void processPage (
      InputStreamReader in,
      OutputStreamWriter out,
      HttpServletRequest req
  )
    throws IOException
  {
    // construct the URL
    String pageUrl = "http://" + req.getServerName() + req.getRequestURI();
    // currentPage keeps the query string for the room links, while pageUrl without it is used to
    // derive the directory.
    String currentPage = pageUrl;
    String queryString = req.getQueryString();
    if (queryString != null) {
      // add the query string to the page URL
      currentPage += "?" + queryString;
    }

    // get the parameters
    String roomId = req.getParameter ("roomId");
    String jjsid = req.getParameter ("jjsid");

    // calculate the JavuBase
    String javuBase = "http://" + req.getServerName() + "/";

    // calculate the base directory for the level of the html page
    String curDir = pageUrl;
    int pos = curDir.lastIndexOf ('/');
    if (pos != -1) {
      curDir = curDir.substring (0, pos + 1);
    }

    JavuServerConfig config = javuServer.getConfig();

    // default to the configured default room
    if (roomId == null) {
      // With no roomId parameter, the configured default room name is used.
      roomId = config.getString (JjtpConfigKeys.roomDefault);
    }

    // look up the room id, falling back to the first configured room
    String curRoomId = config.getString (RoomConfigLoader.roomIdKey (roomId));
    // If the chosen room has no id entry, room1 through room9 are tried in order and the first id
    // found wins. If none is set, curRoomId stays null and writeApplet writes nothing.
    if (curRoomId == null) {
      for (int i = 1; i < 10; ++i) {
        curRoomId = config.getString (RoomConfigLoader.roomIdKey ("room" + i));
        if (curRoomId != null) {
          break;
        }
      }
    }

    // output the applet and list
    // process the contents of the file
    final String APPLET_TAG = "<!-- -GAMES-N-CHAT-APPLET- -DO-NOT-MODIFY-THIS-LINE- -->";
    final String LIST_TAG = "<!-- -GAMES-N-CHAT-LIST- -DO-NOT-MODIFY-THIS-LINE- -->";
    int c;
    int appletPos = 0;
    int listPos = 0;
    // Each input character advances the counter of any marker whose next expected character it
    // equals. Both markers share the prefix "<!-- -GAMES-N-CHAT-", so both counters move together
    // until the texts diverge.
    while ((c = in.read()) != -1) {
      boolean found = false;

      // check the applet tag
      if (c == APPLET_TAG.charAt (appletPos)) {
        ++appletPos;
        found = true;
      }

      // check the list tag
      if (c == LIST_TAG.charAt (listPos)) {
        ++listPos;
        found = true;
      }

      // output anything that didn't look like a tag
      if (!found) {
        // A matching run that breaks is flushed before the current character, using the longer
        // partial match. This way text that only resembled a marker is written back exactly as it
        // was read.
        if ((appletPos > 0) || (listPos > 0)) {
          String str = (appletPos > listPos) ? APPLET_TAG : LIST_TAG;
          int n = (appletPos > listPos) ? appletPos : listPos;
          for (int i = 0; i < n; ++i) {
            out.write (str.charAt (i));
          }
          // reset counters
          listPos = appletPos = 0;
        }
        out.write (c);
        continue;
      }

      // check the tag found
      if (appletPos == APPLET_TAG.length()) {
        // The full marker has been consumed without being written, so the generated markup takes
        // its place. Both counters restart afterwards.
        writeApplet (out, javuBase, curDir, curRoomId, jjsid);
        listPos = appletPos = 0;
      }

      if (listPos == LIST_TAG.length()) {
        writeList (out, currentPage, curRoomId);
        listPos = appletPos = 0;
      }
    }
  }

  // ----------------------------------------------------------------------------

  private void writeApplet (
      OutputStreamWriter out,
      String codeBase,
      String curDir,
      String roomId,
      String jjsid
  )
    throws IOException
  {
    JavuServerConfig config = javuServer.getConfig();

    // codebase for the applet archives
    String jarCodeBase = "/jars/";
    if (codeBase.length() < curDir.length()) {
      jarCodeBase = curDir.substring (codeBase.length() - 1) + "jars/";
    }

    // get the type and roomId
    String type = config.getString (RoomConfigLoader.roomTypeKey (roomId));
    if ((roomId == null) || (type == null)) {
      // no room will be shown
      return;
    }

    out.write ("\n");
    out.write ("<APPLET \n");
    out.write (" width='" + config.getString (JjtpConfigKeys.roomAppletWidth) + "'\n");
    out.write (" height='" + config.getString (JjtpConfigKeys.roomAppletHeight) + "'\n");

    // set the code and archives (depends on the type)
    if (type.equals ("chat")) {
      out.write (" code='com.syretec.gamesnchat.chat.ChatApplet'\n");
      out.write (" archive='" + escapeAttr (jarCodeBase + "javux4chat.jar," + jarCodeBase + type + ".jar") + "'\n");
    }
    else {
      // must be a game
      out.write (" code='com.syretec.gamesnchat.game.GameApplet'\n");
      out.write (" archive='" + escapeAttr (jarCodeBase + "javux4game.jar," + jarCodeBase
          + "game.jar," + jarCodeBase + type + ".jar") + "'\n");
    }

    // codeBase
    out.write (" codebase='" + escapeAttr (codeBase) + "'\n");
    // alternate
    out.write (" alt='Java Applet'>\n");
    out.write (" Java Applet\n");

    // Parameters to the JJ applet
    out.write (" <param name='javuBase' value='" + escapeAttr (curDir) + "' />\n");
    out.write (" <param name='serverId' value='" + javuServer.jjtpServer.getServerSecret() + "' />\n");

    // room info
    out.write (" <param name='roomId' value='" + roomId + "' />\n");
    out.write (" <param name='type' value='" + type + "' />\n");
    out.write (" <param name='skin' value='" + config.getString (RoomConfigLoader.roomSkinKey (roomId)) + "' />\n");
    out.write (" <param name='tabs' value='" + config.getInteger (JjtpConfigKeys.roomAppletTabs) + "' />\n");
    out.write (" <param name='emots' value='" + config.getString (JjtpConfigKeys.roomAppletEmots) + "' />\n");

    // authentication and launch info
    out.write (" <param name='authGuests' value='" + config.getInteger (JjtpConfigKeys.jwdAuthGuests) + "' />\n");
    out.write (" <param name='authShare' value='" + config.getInteger (JjtpConfigKeys.jwdAuthShare) + "' />\n");
    out.write (" <param name='authLocal' value='0' />\n");

    // text
    out.write (" <param name='lang' value='" + config.getString (ServerConfigKeys.SERVER_LANGUAGE) + "' />\n");

    // jjsid (taken from the request, so it is escaped)
    if (jjsid != null) {
      out.write (" <param name='jjsid' value='" + escapeAttr (jjsid) + "' />\n");
    }

    // jjtpPort, only when it is not the default
    int appcomPort = config.getInteger (JjtpConfigKeys.jjtpPort);
    // The jjtpPort parameter is written only when the configured port differs from 8051.
    if (appcomPort != 8051) {
      out.write ("<param name='jjtpPort' value='" + appcomPort + "' />\n");
    }

    out.write ("</APPLET>\n");

    // launch the static session for Store
    out.write (
        "<APPLET width='1' height='3' " +
            "code='com.syretec.gamesnchat.store.StaticApplet'\n " +
            "archive='" + escapeAttr (jarCodeBase + "store.jar") + "'\n" +
            " codebase='" + escapeAttr (codeBase) + "'\n" +
            " name='jjStaticSession'\n" +
          ">\n" +
          "</APPLET>\n"
    );
  }

  // escapes a value for use inside a quoted HTML attribute
  private static String escapeAttr (String value)
  {
    // Each of the five special characters is replaced by its entity and every other character is
    // copied unchanged, so "a'b" becomes "a&#39;b".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); ++i) {
      char ch = value.charAt (i);
      switch (ch) {
        case '&':
          sb.append ("&amp;");
          break;
        case '<':
          sb.append ("&lt;");
          break;
        case '>':
          sb.append ("&gt;");
          break;
        case '\'':
          sb.append ("&#39;");
          break;
        case '"':
          sb.append ("&quot;");
          break;
        default:
          sb.append (ch);
      }
    }
    return sb.toString();
  }

  /**
   * Writes one table row for each of room1 to room9 that has both an id and a type entry, in
   * numeric order. The room equal to curRoomId is shown in bold without a link.
   */
  private void writeList (
      OutputStreamWriter out,
      String currentPage,
      String curRoomId
  )
    throws IOException
  {
    JavuServerConfig config = javuServer.getConfig();
    Lang lang = javuServer.getUi().getLang();

    out.write ("<table align='center' border='0' cellspacing='4'>\n");
    // build the link prefix that selects a room
    String roomIdAddress = currentPage;
    // The link prefix always ends with "roomId=". For "p.html?x=1&roomId=room2&y=3" the old pair
    // is cut out, giving "p.html?x=1&y=3&roomId=". When roomId is the last parameter, everything
    // after "roomId=" is dropped.
    int pos = roomIdAddress.indexOf ("roomId=");
    if (pos != -1) {
      int posAmp = roomIdAddress.indexOf ('&', pos);
      if (posAmp == -1) {
        roomIdAddress = roomIdAddress.substring (0, pos + 7);
      }
      else {
        roomIdAddress = roomIdAddress.substring (0, pos) +
            roomIdAddress.substring (posAmp + 1) +
            "&roomId=";
      }
    }
    else {
      // With no roomId parameter present, the prefix starts a new query with "?" or extends the
      // existing one with "&".
      if (roomIdAddress.indexOf ('?') == -1) {
        roomIdAddress += "?roomId=";
      }
      else {
        roomIdAddress += "&roomId=";
      }
    }
    for (int i = 1; i < 10; ++i) {
      String roomId = "room" + i;
      String type = config.getString (RoomConfigLoader.roomTypeKey (roomId));
      if ((config.getString (RoomConfigLoader.roomIdKey (roomId)) != null) &&
          (type != null)
      )
      {
        String desc = PageSetWizRooms.getRoomDesc (lang, type);
        String img = "<IMG border='0' align='absmiddle' src='jj_images/" + type + ".icon16.gif'/>";
        out.write ("<tr><td align='left'>\n");
        if (roomId.equals (curRoomId)) {
          out.write (img + "&nbsp;&nbsp;<B>" + UiField.html (desc) + "</B>\n");
        }
        else {
          out.write ("<A href='" + escapeAttr (roomIdAddress + roomId) + "'>" + img + "</A>" +
              "&nbsp;&nbsp;<A href='" + escapeAttr (roomIdAddress + roomId) + "'>" + UiField.html (desc) + "</A>\n");
        }
        out.write ("</td></tr>\n");
      }
    }
    out.write ("</table>\n");
  }

  /**
   * A failure result from the file update is ignored here, so the server still starts.
   */
  @Override
  public void onStartServer ()
  {
    updatePlugFiles();
  }
}
