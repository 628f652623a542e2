package com.syretec.server.integration;

import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.server.ParsedToken;

public interface IntegrationPlug {
  String getPlugId();

  String getTypeTitle(Lang lang);

  String installPlug(Lang lang);

  String uninstallPlug();

  // Update plugin files

  String updatePlugFiles();

  String getSiteURL();

  // Clean integration settings

  void cleanConfig();

  void resetConfig();

  /**
   * Builds a session token for the user. persistent is passed through for the implementation to
   * honour.
   */
  ParsedToken createSession(
    String user, String md5pass, boolean persistent
  );

  // Called when the server starts

  void onStartServer();
}
