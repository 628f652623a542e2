/*
 * Server status page that shows version information, HTTP and JJTP server state, and controls to
 * start, stop or restart the server and to open its pages. The constructor builds the nested
 * panels once and registers the action buttons. prepareValues sets the localized labels and then
 * calls refreshData, which reads live stats and enables buttons to match the server state. apply
 * turns a lifecycle button press into an ActionResult whose runLop does the work, while the open
 * buttons act at once. An undo bar is built lazily by getUBar, and findUBarButton and applyUBar
 * resolve and act on its buttons.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingComponent;
import com.syretec.server.JavuServer;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.instance.ServerBaseStats;

public class PageAdmServer extends PageAbstract {

    /**
     * versionLabel1, versionLabel2 and versionPanel come from field initializers, which run before
     * this body, so they already exist here; every other field is assigned inside the panel arrays
     * below.
     */
    public PageAdmServer(ServerUI ui) {
        super(ui, ID);
        versionLabel1.setLayout(3, 2, 0);
        versionLabel2.setLayout(3, 2, 0);
        versionPanel.setLayout(3, 2, 2);

        startStopPanel = new UiPanel(new UiField[][] {{startButton = new UiButton("amf_start"),bShutdown = new UiButton("amf_shutdown"), bRestart =  new UiButton("amf_restart") }}, 2, 6, 8);
        startStopPanel.setLayout(3, 2, 2);
        startButton.setLayout(3, 2, 2);
        bShutdown.setLayout(3, 2, 2);
        bRestart.setLayout(3, 2, 2);

        // The null cell leaves the first column of the second row empty, so the connection count
        // sits under the port.
        httpPanel = new UiPanel(new UiField[][] {
            {lHttpState = new UiLabel(), lHttpPort = new UiLabel()},
            {null , lHttpConnections = new UiLabel()}
        }, 2, 6, 8);
        lHttpState.setLayout(3, 2, 0);
        lHttpPort.setLayout(3, 2, 0);
        lHttpConnections.setAlignment(3);
        httpPanel.setLayout(3, 2, 2);

        jjtpPanel = new UiPanel(new UiField[][] {
            {lJjtpState = new UiLabel(), lJjtpPort = new UiLabel()},
            {lJwdId = new UiLabel(), lJjtpConnections = new UiLabel()}
        }, 2, 6, 8);
        lJjtpState.setLayout(3, 2, 0);
        lJjtpPort.setLayout(3, 2, 0);
        lJwdId.setAlignment(3);
        lJjtpConnections.setAlignment(3);
        jjtpPanel.setLayout(3, 2, 2);

        UiField adminAlternative;
        UiField webAlternative;
        adminPanel = new UiPanel(new UiField[][] {
            {adminAlternative = new UiAlternative(bOpenAdmin = new UiButton("amf_admin"), bOpenGui = new UiButton("amf_gui")),
                webAlternative = new UiAlternative(bOpenWeb = new UiButton("amf_web"), lkOpenWeb = new UiLink())}
        }, 1, 5, 8);
        adminPanel.setLayout(3, 2, 2);
        adminAlternative.setLayout(3, 2, 2);
        webAlternative.setLayout(3, 2, 2);

        UiField contextPanel = new UiPanel(new UiField[][] {
            {versionPanel},
            {startStopPanel},
            {httpPanel},
            {jjtpPanel},
            {adminPanel},
        }, 0, 12, 8);
        contextPanel.setLayout(3, 2, 2);
        // Six buttons are registered as actions; lkOpenWeb is not, and it gets its target from
        // getWebpage in prepareValues instead.
        addActionButton(startButton);
        addActionButton(bRestart);
        addActionButton(bShutdown);

        addActionButton(bOpenAdmin);
        addActionButton(bOpenGui);
        addActionButton(bOpenWeb);
        setContext(contextPanel);
    }

    public void prepareValues(JavuServerConfig config, Lang lang) {
        title = lang.get("Server status");
        versionPanel.setLabel(lang.get("Version"));
        versionLabel1.setLabel(lang.get("??1 version ??2", "JavuServer", JavuServer.APP_VERSION));
        versionLabel2.setLabel(lang.get("??1 version ??2", "JavuGames", "2.0.1"));
        startStopPanel.setLabel(lang.get("Start/Stop"));
        startButton.setLabel(lang.get("Start Server"));
        bShutdown.setLabel(lang.get("Shutdown Server"));
        bRestart.setLabel(lang.get("Restart Server"));

        httpPanel.setLabel(lang.get("HTTP Server"));
        jjtpPanel.setLabel(lang.get("JJTP Server"));

        bOpenAdmin.setLabel(lang.get("Open admin page"));
        bOpenGui.setLabel(lang.get("Open GUI"));
        bOpenWeb.setLabel(lang.get("Open games & chat page"));
        lkOpenWeb.setLabel(lang.get("Open games & chat page"));
        lkOpenWeb.setLink(ui.getJavuServer().getWebpage());

        // Ends with refreshData so the state labels and button enables are current whenever the
        // page is prepared.
        refreshData(lang);
    }

    /**
     * Rewrites the state, port and connection labels of both servers from their stats, then sets
     * the button enables from the instance state; it can be called alone to refresh without
     * rebuilding the other labels.
     */
    public void refreshData(Lang lang) {
        JavuServerInstance javuServer = ui.getJavuServer();
        ServerBaseStats stats = javuServer.httpServer.getStats();
        ServerBaseStats stats2 = javuServer.jjtpServer.getStats();

        // Index order must match the numeric state values: a stats.state of 0 shows CLOSED and 2
        // shows READY; a state outside 0..3 throws ArrayIndexOutOfBoundsException.
        final String[] STATE = {lang.get("CLOSED"), lang.get("STARTING"), lang.get("READY"), lang.get("SHUTDOWN")};
        lHttpState.setLabel(lang.get("state: ??1", STATE[stats.state]));
        lHttpPort.setLabel(lang.get("port: ??1", String.valueOf(stats.port)));
        lHttpConnections.setLabel(lang.get("connections: ??1", String.valueOf(stats.connections)));

        lJwdId.setLabel(lang.get("serverID: ??1", PageAbstract.nn(javuServer.jjtpServer.getServerSecret())));
        lJjtpState.setLabel(lang.get("state: ??1", STATE[stats2.state]));
        lJjtpPort.setLabel(lang.get("port: ??1", String.valueOf(stats2.port)));
        lJjtpConnections.setLabel(lang.get("connections: ??1", String.valueOf(stats2.connections)));

        boolean closed = javuServer.isClosed();
        boolean ready = javuServer.isReady();
        boolean httpReady = javuServer.httpServer.isReady();

        // Both the dynamic and initial enable flags follow the same condition: start only while
        // the server is closed, shutdown and restart only while it is ready, and admin and web
        // only while the HTTP server is ready; bOpenGui is not touched here.
        startButton.setDynmicEnable(closed);
        startButton.setInitialEnable(closed);

        bShutdown.setDynmicEnable(ready);
        bShutdown.setInitialEnable(ready);

        bRestart.setDynmicEnable(ready);
        bRestart.setInitialEnable(ready);

        bOpenAdmin.setDynmicEnable(httpReady);
        bOpenAdmin.setInitialEnable(httpReady);

        bOpenWeb.setDynmicEnable(httpReady);
        bOpenWeb.setInitialEnable(httpReady);
    }

    @Override
    public boolean hasApply() {
        return false;
    }

    public String getShortTitle(Lang lang) {
        return lang.get("Server");
    }

    /**
     * A lifecycle button returns an ActionResult with a progress message and a kind, SHUTDOWN for
     * the shutdown button and RESTART for start and restart, and the actual call runs later in
     * runLop. The open buttons act immediately and return null, as does any other button.
     */
    public ActionResult apply(JavuServerConfig config, Lang lang, final UiButton pressed) {
        final JavuServerInstance javuServer = ui.getJavuServer();
        if (pressed == startButton || pressed == bShutdown || pressed == bRestart) {
            // All three are disabled before the action runs, so none can be pressed again until
            // refreshData re-enables them from the new state.
            startButton.setDynmicEnable(false);
            bShutdown.setDynmicEnable(false);
            bRestart.setDynmicEnable(false);

            String msg = pressed == startButton ? lang.get("Starting server...") : (pressed == bShutdown ? lang.get("Halting server...") : lang.get("Restarting server..."));
            int state = pressed == startButton ? ActionResult.RESTART : (pressed == bShutdown ? ActionResult.SHUTDOWN : ActionResult.RESTART);
            return new ActionResult(this, state, msg) {
                // pressed and javuServer are captured as final locals; runLop compares pressed
                // again to choose startServer, fastShutdown or fastRestart.
                public void runLop() {
                    if (pressed == startButton) {
                        javuServer.startServer();
                    } else if (pressed == bShutdown) {
                        javuServer.fastShutdown();
                    } else if (pressed == bRestart) {
                        javuServer.fastRestart();
                    }
                }
            };
        } else if (pressed == bOpenAdmin) {
            javuServer.openWebAdmin();
        } else if (pressed == bOpenWeb) {
            javuServer.openWebpage();
        } else if (pressed == bOpenGui) {
            ui.showGUI();
        }

        return null;
    }

    @Override
    public int getHtmlRefresh() {
        return 50;
    }

    /**
     * Returns the undo bar only while a U_RESTART undo is pending and the server is ready, else
     * null. The panel is created on first need and kept, so findUBarButton can match its buttons
     * later, and its labels are reset from the current Lang on every call.
     */
    public UiField getUBar() {
        if (ui.getJavuServer().getConfig().isUndo(ServerConfigKeys.U_RESTART) && ui.getJavuServer().isReady()) {
            if (ubar == null) {
                ubar = new UiPanel(new UiField[][] {
                        {undoBarLabel = new UiLabel(), ubRestart = new UiButton("ubar_restart_server"), ubUndo = new UiButton("ubar_undo_restart_server")}
                });
            }
            Lang lang = ui.getLang();
            undoBarLabel.setLabel(lang.get("Modified settings requrie server restart. Restart now, later, or undo changes."));
            ubRestart.setLabel(lang.get("Restart Server"));
            ubUndo.setLabel(lang.get("Undo Changes"));
            return ubar;
        }
        return null;
    }

    /**
     * Both this and getUBarHtml go through getUBar, so they return null under the same conditions.
     */
    public WingComponent getUBarComponent() {
        UiField ubar = getUBar();
        return ubar != null ? ubar.getComponent(true) : null;
    }

    public String getUBarHtml() {
        UiField ubar = getUBar();
        return ubar != null ? ubar.getHtml() : null;
    }

    /**
     * Maps a submitted event back to an undo bar button, or returns null if the bar has never been
     * built. A SortMap is checked for a non-null entry under each button's id, and any other
     * object is compared by identity with each button's component. Restart is tested before undo,
     * so restart wins if both match.
     */
    public UiButton findUBarButton(Object com) {
        if (ubar == null) return null;
        if (com instanceof SortMap) {
            if (((SortMap) com).get(ubRestart.getId()) != null) {
                return ubRestart;
            }
            if (((SortMap) com).get(ubUndo.getId()) != null) {
                return ubUndo;
            }
        } else {
            if (com == ubRestart.getComponent(false)) {
                return ubRestart;
            }
            if (com == ubUndo.getComponent(false)) {
                return ubUndo;
            }
        }
        return null;
    }

    /**
     * Restart returns an ActionResult bound to the calling page pa that runs fastRestart in
     * runLop. Undo reverts the U_RESTART changes at once and returns null, as does any other
     * button.
     */
    public ActionResult applyUBar(PageAbstract pa, JavuServerConfig config, Lang lang, UiButton button) {
        if (button == ubRestart) {
            final JavuServerInstance javuServer = ui.getJavuServer();
            return new ActionResult(pa, ActionResult.RESTART, lang.get("Restarting server...")) {
                public void runLop() {
                    javuServer.fastRestart();
                }

            };
        } else if (button == ubUndo) {
            config.undo(ServerConfigKeys.U_RESTART);
        }

        return null;
    }

    private UiLabel versionLabel1;
    private UiLabel versionLabel2;
    private UiPanel versionPanel = new UiPanel(new UiField[][] {
        { versionLabel1 = new UiLabel(), versionLabel2 = new UiLabel()}
    }, 2, 4, 8);
    
    private UiPanel startStopPanel;
    private UiButton startButton;
    private UiButton bShutdown;
    private UiButton bRestart;

    private UiPanel httpPanel;
    private UiLabel lHttpState;
    private UiLabel lHttpPort;
    private UiLabel lHttpConnections;

    private UiPanel jjtpPanel;
    private UiLabel lJjtpState;
    private UiLabel lJjtpPort;
    private UiLabel lJwdId;
    private UiLabel lJjtpConnections;

    private UiButton bOpenAdmin;
    private UiButton bOpenWeb;
    private UiPanel adminPanel;
    private UiLink lkOpenWeb;
    private UiButton bOpenGui;

    private UiField ubar;
    private UiLabel undoBarLabel;
    private UiButton ubRestart;
    private UiButton ubUndo;

    public static final String ID = "amp_server";
}
