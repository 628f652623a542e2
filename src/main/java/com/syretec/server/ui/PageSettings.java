/*
 * Server settings page with three GUI options, each backed by its own boolean config key:
 * prepareValues loads labels and states, apply writes all three back.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;

public class PageSettings extends PageAbstract
{

    public static final String ID = "amp_settings";
    private UiPanel optionsPanel;
    private UiCheckBox cbTrayIcon;
    private UiCheckBox cbDontAsk;
    private UiCheckBox cbGui;

    public PageSettings(ServerUI ui)
    {
        super(ui,"amp_settings");
        UiField[][] lsm =
	{
	    {
		cbGui = new UiCheckBox("spf_gui")
	    }
	    ,
	    {
		cbTrayIcon = new UiCheckBox("spf_trayicon")
	    }
	    ,
	    {
		cbDontAsk=new UiCheckBox("spf_dontask")
	    }
	};
        setContext(new UiPanel(new UiField[][]
	{
	    {
		optionsPanel = new UiPanel(lsm, 2, 4, 8)
	    }
	}));
    }

    public void prepareValues(JavuServerConfig config, Lang lang)
    {
        title = lang.get("Server settings");
        optionsPanel.setLabel(lang.get("Graphical User Interface"));
        cbGui.setLabel(lang.get("start server with the GUI window"));
        cbTrayIcon.setLabel(lang.get("show tray icon"));
	cbDontAsk.setLabel(lang.get("don't ask when closing GUI"));

        cbGui.setBooleanValue(config.getBoolean(ServerConfigKeys.UI_START_GUI));
        // Ticked only when the UI supports a tray and the config enables it; without tray support
        // the box starts disabled, and apply then stores its unticked value.
        cbTrayIcon.setBooleanValue(ui.isTray() && config.getBoolean(ServerConfigKeys.UI_SHOW_TRAY_ICON));
        cbTrayIcon.setInitialEnable(ui.isTray());
	cbDontAsk.setBooleanValue(config.getBoolean(ServerConfigKeys.UI_CLOSE_DONT_ASK));
    }

    public String getShortTitle(Lang lang)
    {
        return lang.get("Settings");
    }
    public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button)
    {
        config.setBoolean(ServerConfigKeys.UI_START_GUI, cbGui.getBooleanValue());
        config.setBoolean(ServerConfigKeys.UI_SHOW_TRAY_ICON, cbTrayIcon.getBooleanValue());
	config.setBoolean(ServerConfigKeys.UI_CLOSE_DONT_ASK, cbDontAsk.getBooleanValue());
        return null;
    }
}
