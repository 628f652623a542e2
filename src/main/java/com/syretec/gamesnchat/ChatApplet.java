/*
 * Abstract applet that starts a chat or game client and moves it between startup progress, login
 * and room screens. init loads a Species implementation named by the "type" parameter and creates
 * the GamesChatConnection. start runs loadResources on a new thread: it loads skins, language
 * files and every skin image behind a progress bar, then logs in with a session id or shows the
 * LoginPanel. The connection reports back through onLoginResult, onRoomResult and onDisconnect,
 * which swap the content pane and show the login panel again on failure. Session ids are read from
 * and written to a sibling applet through reflection.
 */
package com.syretec.gamesnchat;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingApplet;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingProgress;
import com.syretec.javux.wings.WingSkin;
import com.syretec.jj.Packet;
import com.syretec.jj.StringCodec;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Implements ChatHost so the species and the connection can call back into it; subclasses supply
 * the four layout hooks at the end.
 */
public abstract class ChatApplet extends WingApplet implements ChatHost {
    public static final String APP_NAME = "JavuGames";
    public static final String APP_VERSION = "2.0.1";

    public static final int STATE_CODE = 2;

    /**
     * Public so callers can read its userId directly, as getNick and onDisconnect do.
     */
    public GamesChatConnection connection;
    private LoginPanel loginPanel;

    private Lang lang;

    /**
     * Null when init could not load the species class; loadResources checks this before using it.
     */
    protected Species species;
    protected String sessionId;
    /**
     * Kept only to be appended as jjsid when leaveToSite returns to the site.
     */
    protected String pageSessionId;

    public void init() {
        String speciesName = getParameter("type");
        try {
            // For type "x" this loads com.syretec.gamesnchat.x.Species_x. On any failure species
            // stays null, and loadResources shows an error page.
            Class speciesClass = Class.forName("com.syretec.gamesnchat." + speciesName + ".Species_" + speciesName);
            species = (Species) speciesClass.newInstance();
        } catch (Exception e) {
        }

        // Created here so stop and destroy always have a connection to stop. The port is 8051
        // unless jjtpPort parses as an integer.
        connection = new GamesChatConnection(this, getHost2(), getPortOr(8051),
                getServerId(), getLangCode());
    }

    /**
     * Returns at once while loading runs on its own thread; each call to start launches another
     * load.
     */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                loadResources();
            }
        }).start();
    }

    public void stop() {
        stopConnection();
    }

    public void destroy() {
        stopConnection();
    }

    /**
     * Progress runs 0 before the general language file, 5 after it, 10 after the species file, 15
     * after the common skin, 20 after the chosen skin, then from 20 up to 100 across the images.
     */
    private void loadResources() {
        String javuBase = getParameter("javuBase");
        if (javuBase == null) {
            javuBase = getCodeBase().toString();
        }
        // The startup skin is first requested with ChatApplet.class as its source, and only if
        // that returns false is it loaded from javuBase.
        if (!WingSkin.loadSkin("/skin/_startup", true, ChatApplet.class)) {
            WingSkin.loadSkin(javuBase + "skin/_startup", true, null);
        }
        WingComponent.updateSkin(this);

        // Checked after the startup skin is applied, so the error page is drawn in that skin.
        if (species == null) {
            showErrorPage("Wrong applet type.");
            return;
        }

        WingPanel startup = new WingPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(10, 20, 10, 20);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.weighty = 1.0;

        WingProgress comp;
        startup.add(comp = new WingProgress(0), c);
        comp.setStyleId("noimage");
        // Both the bar and the root pane use the imageless style until the progress images
        // themselves have loaded.
        getRootPane().setStyleId("noimage");
        setContentPane(startup);

        comp.setText("loading language...");
        comp.setValue(0);

        String langBase = javuBase + "lang/";
        String langCode = getLangCode();

        lang = new Lang();
        try {
            // For langCode "en" and species "chat" this loads en.javugame.lang and then
            // en.chat.lang from javuBase/lang/.
            lang.load(new URL(langBase + langCode + ".javugame.lang"));
        } catch (MalformedURLException e) {
            System.out.println(e.getMessage());
        }
        comp.setValue(5);
        // This local name hides the species field, which is reached as this.species from here on.
        String species = this.species.getSpeciesName();
        try {
            lang.load(new URL(langBase + langCode + "." + species + ".lang"));
        } catch (MalformedURLException e) {
            System.out.println(e.getMessage());
        }
        comp.setValue(10);
        comp.setText(lang.get("loading skin..."));

        String skinBase = javuBase + "skin/";

        // Style sheets are registered before any skin loads; the chat species adds the emots
        // sheet, while every other species adds javugame.applet.
        WingSkin.registerStyleSheet("javugame");
        WingSkin.registerStyleSheet(species);
        if ("chat".equals(species)) {
            WingSkin.registerStyleSheet("emots");
        } else {
            WingSkin.registerStyleSheet("javugame.applet");
        }
        String skinName = getParameter("skin");
        if (skinName == null) {
            skinName = "olive";
        }
        // The result for _common is ignored; only a failure of the chosen skin stops startup.
        WingSkin.loadSkin(skinBase + "_common", true, null);
        comp.setValue(15);
        if (!WingSkin.loadSkin(skinBase + skinName, true, null)) {
            showErrorPage("Resource not found: " + skinBase + skinName);
            return;
        }
        comp.setValue(20);
        WingComponent.updateSkin(ChatApplet.this);

        String[] images = WingSkin.listImages();
        // The two progress images are placed first so the bar can show images early; once i
        // reaches 1 both are loaded and the bar drops its imageless style.
        String[] images2 = new String[images.length + 2];
        images2[0] = "h.progress.normal";
        images2[1] = "h.progress.bar.normal";
        System.arraycopy(images, 0, images2, 2, images.length);
        for (int i = 0; i < images2.length; i++) {
            // Multiplying before dividing keeps the steps even: with 8 listed images there are 10
            // entries, giving 20, 28, 36 and so on up to 92, then 100 after the loop.
            comp.setValue(20 + 80 * i / images2.length);
            comp.setText(lang.get("loading image: ??1", "" + (i + 1) + "/" + images2.length));
            // One missing image stops the whole startup and names the image.
            if (WingSkin.getImage(images2[i], null, null) == null) {
                showErrorPage("Resource not found: " + images2[i]);
                return;
            }
            if (i == 1) {
                comp.setStyleId(null);
            }
        }
        comp.setValue(100);
        getRootPane().setStyleId(null);

        WingComponent.updateSkin(ChatApplet.this);

        sessionId = getParameter("jjsid");
        String sharedSid = getStoredSid();
        // The jjsid parameter is replaced by the stored id when it is missing or shorter than 2
        // characters, or when its first character passes the "h" check while the stored id passes
        // the "g" check. The stored id may itself be null.
        if (sessionId == null || sessionId.length() < 2 ||
                StringCodec.isFirstCharIn(sessionId, "h") && StringCodec.isFirstCharIn(sharedSid, "g")) {
            sessionId = sharedSid;
        }
        // A null or empty id goes to the login panel instead of an automatic login.
        if (sessionId != null && sessionId.length() > 0) {
            showMessage(lang.get("connecting..."));
            connection.login(sessionId, null, null, null, null);
        } else {
            showLogin(null);
        }
    }

    /**
     * A null argument keeps the current value, so a caller can update just one id.
     */
    public void setSessionIds(String sessionId, String pageSessionId) {
        if (sessionId != null) {
            this.sessionId = sessionId;
        }
        if (pageSessionId != null) {
            this.pageSessionId = pageSessionId;
        }
    }

    /**
     * Finds the applet named jjStaticSession on the same page and calls a static no-argument
     * getStoredSid on its class. If that applet is absent or the call throws, the result is null.
     */
    private String getStoredSid() {
        Applet sessionApplet = getAppletContext().getApplet("jjStaticSession");
        if (sessionApplet != null) {
            Class sessionClass = sessionApplet.getClass();
            try {
                return (String) sessionClass.getMethod("getStoredSid", new Class[]{}).invoke(null, new Object[]{});
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Calls the static getStoredSid(String) counterpart of the same applet; nothing happens when
     * the applet is absent or the call fails.
     */
    private void setStoredSid(String sid) {
        Applet sessionApplet = getAppletContext().getApplet("jjStaticSession");
        if (sessionApplet != null) {
            Class sessionClass = sessionApplet.getClass();
            try {
                sessionClass.getMethod("setStoredSid", new Class[]{String.class}).invoke(null, new Object[]{sid});
            } catch (Exception e) {
            }
        }
    }

    /**
     * The host comes from the page's document base, not the code base.
     */
    public String getHost2() {
        return getDocumentBase().getHost();
    }

    /**
     * A missing or non-numeric jjtpPort yields def.
     */
    public int getPortOr(int def) {
        int port = def;
        String sport = getParameter("jjtpPort");
        if (sport != null) {
            try {
                port = Integer.parseInt(sport);
            } catch (NumberFormatException e) {
            }
        }
        return port;
    }

    public String getRoomId() {
        return getParameter("roomId");
    }

    /**
     * Falls back to the JVM's default locale language, such as "en", when lang is not given.
     */
    private String getLangCode() {
        String lang = getParameter("lang");
        if (lang == null) {
            lang = Locale.getDefault().getLanguage();
        }
        return lang;
    }

    /**
     * The panel is built on the first call from the page parameters; later calls reuse it and only
     * change the error text. Guests and sharing are allowed unless their parameter is "0". Local
     * auth needs authLocal to be exactly "1", and only then is serverId passed on.
     */
    void showLogin(String errorText) {
        if (loginPanel == null) {
            boolean guestAllowed = !"0".equals(getParameter("authGuests"));
            String serverId = null;
            boolean localAuth = "1".equals(getParameter("authLocal"));
            if (localAuth) {
                serverId = getParameter("serverId");
            }
            boolean shareAllowed = !"0".equals(getParameter("authShare"));
            loginPanel = new LoginPanel(this, guestAllowed, shareAllowed, localAuth, serverId);
        }
        loginPanel.setErrorText(errorText);
        setContentPane(loginPanel);
    }

    public void showMessage(String text) {
        WingPanel panel = new WingPanel(new BorderLayout());
        panel.add(new WingLabel(text, 1), BorderLayout.CENTER);
        setContentPane(panel);
    }

    public void showErrorPage(String text) {
        showMessage(text);
    }

    /**
     * A guest logs in with a token built from the name and no server or password. Both session ids
     * are cleared so the new login starts without them.
     */
    public void connect(String userName, String userServer, boolean guest, String password) {
        showMessage(getLang().get("connecting..."));
        String iToken = null;
        if (guest) {
            iToken = StringCodec.buildIToken(userName);
            userServer = null;
            password = null;
        }
        pageSessionId = null;
        sessionId = null;
        connection.login(iToken, password, userName, userServer, null);
    }

    public void openLostPassword() {
        openPage("lostpassword");
    }

    public void openRegister() {
        openPage("register");
    }

    /**
     * For openRegister the query is ?page=register&gotoRoomId=<roomId>&gotoServerId=<serverId>,
     * with the values concatenated as they are.
     */
    private void openPage(String page) {
        String url = Packet.HOST_TEST + "?page=" + page +
                "&gotoRoomId=" + getRoomId() +
                "&gotoServerId=" + getServerId();
        try {
            getAppletContext().showDocument(new URL(url));
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Null before login and after onDisconnect clears it.
     */
    public String getNick() {
        return connection.userId;
    }

    public String getServerId() {
        return getParameter("serverId");
    }

    public GamesChatConnection getConnection() {
        return connection;
    }

    public void stopConnection() {
        connection.stop();
    }

    /**
     * The login panel appears only if a user was logged in; clearing userId afterwards means a
     * repeated disconnect does not show it again.
     */
    public void onDisconnect() {
        species.onDisconnect();
        if (connection.userId != null) {
            showLogin(getLang().get("disconnected"));
        }
        connection.userId = null;
    }

    /**
     * Opens the site in the top frame and adds the page session id when one is known.
     */
    public void leaveToSite() {
        stopConnection();
        String address = Packet.HOST_TEST;
        if (pageSessionId != null) {
            address += "?jjsid=" + pageSessionId;
        }
        try {
            getAppletContext().showDocument(new URL(address), "_top");
        } catch (MalformedURLException e) {
        }
    }

    /**
     * Also clears the shared stored id, so the next page load does not log in automatically.
     */
    public void logout() {
        stopConnection();
        setStoredSid(null);
        sessionId = null;
        pageSessionId = null;
    }

    /**
     * Code 0 means success. The shared id is stored only when sessionId passes the isFirstCharIn
     * check against "wngd", and then the species enters the room from roomId. Any failure clears
     * the stored id. Codes 5001 and 5007 get their own messages; any other code gets a generic
     * message and is printed.
     */
    public void onLoginResult(int code) {
        if (code == 0) {
            if (StringCodec.isFirstCharIn(sessionId, "wngd")) {
                setStoredSid(sessionId);
            }
            species.enterRoom(this, getRoomId());
        } else {
            setStoredSid(null);
            String text;
            switch (code) {
                case 5001:
                    text = getLang().get("Wrong password or nick");
                    break;
                case 5007:
                    text = getLang().get("Can't authorize this user.");
                    break;
                default:
                    text = getLang().get("Can't connect to server.");
                    System.out.println("login error: " + code);
            }
            showLogin(text);
        }
    }

    /**
     * On success the room component becomes the content pane. For code 42 the login panel shows
     * "Can't enter room <roomId>" followed by the translated "Error " and 42; code 5005 gets the
     * room-full text instead.
     */
    public void onRoomResult(int code) {
        if (code == 0) {
            setContentPane(species.getRoomComponent());
        } else {
            String text = getLang().get("Can't enter room ") + getRoomId();
            if (code == 5005) {
                text += getLang().get(" Room is full");
            } else {
                text += getLang().get("Error ") + code;
            }
            showLogin(text);
        }
    }

    public void openBanner(String link) {
        try {
            System.out.println("banner click " + link);
            getAppletContext().showDocument(new URL("http://" + link), "_javubanner");
        } catch (MalformedURLException e) {
            System.out.println("banner error" + e.getMessage());
        }
    }

    public Lang getLang(String module /*ignored*/) {
        return lang;
    }

    public Lang getLang() {
        return lang;
    }

    /**
     * Reads javuBase/emoticons/<emots>/javugnc.ini; any failure returns null, so callers must
     * check for null.
     */
    public InputStream openEmoticonsStream() {
        String javuBase = getParameter("javuBase");
        if (javuBase == null) {
            javuBase = getCodeBase().toString();
        }
        try {
            return new URL(javuBase +
                    "emoticons/" + getParameter("emots") + "/javugnc.ini").openStream();
        } catch (Exception e) {
            return null;
        }
    }

    /* abstract methods */

    public abstract void addBanner(WingPanel panel, String s, WingImage i);

    /**
     * Layout hooks declared by ChatHost and left to subclasses.
     */
    public abstract void addTopBar(WingPanel panel);

    public abstract void addBottomBar(WingPanel panel);

    public abstract void addPlayerPanel(Object playerId, WingPanel panel, String s, WingImage i);
}
