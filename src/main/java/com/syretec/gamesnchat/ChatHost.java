/*
 * Callbacks through which a species and the connection reach the hosting applet: login and room
 * results, session ids, disconnect, navigation, localized text, emoticon data and hooks that lay
 * out bars, banners and player panels. ChatApplet implements it and leaves the four layout hooks
 * abstract.
 */
package com.syretec.gamesnchat;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingPanel;

import java.io.InputStream;

public interface ChatHost {
    String getNick();

    String getServerId();

    GamesChatConnection getConnection();

    void stopConnection();

    void onDisconnect();

    void leaveToSite();

    void logout();

    void openBanner(String bannerLink);

    void onLoginResult(int errorCode);

    void setSessionIds(String sessionId, String pageSessionId);

    void onRoomResult(int errorCode);

    Lang getLang(String caller);

    void addPlayerPanel(Object owner, WingPanel panel, String title, WingImage icon);

    void addBottomBar(WingPanel panel);

    void addTopBar(WingPanel panel);

    void addBanner(WingPanel panel, String title, WingImage icon);

    InputStream openEmoticonsStream();
}
