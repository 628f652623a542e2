/*
 * HTML comment strings that mark page regions as fixed constants, so every writer and reader of a
 * page matches identical marker text.
 */
package com.syretec.server.integration;

public interface IntegrationConst {
  String PAGE_JWD_MARK= "<!-- -JAVU-WEB-DIRECTORY-PAGE- -->";

  /**
   * BEGIN and END form a pair bracketing one region.
   */
  String PAGE_AUTO_BEGIN= "<!-- -BEGIN-OF-AUTO-GENERATED-CONTEXT- -DO-NOT-MODIFY- -->";
  String PAGE_AUTO_END= "<!-- -END-OF-AUTO-GENERATED-CONTEXT- -DO-NOT-MODIFY- -->";
  String PAGE_AUTO_APPLET= "<!-- -GAMES-N-CHAT-APPLET- -DO-NOT-MODIFY-THIS-LINE- -->";
  String PAGE_AUTO_LIST= "<!-- -GAMES-N-CHAT-LIST- -DO-NOT-MODIFY-THIS-LINE- -->";
}
