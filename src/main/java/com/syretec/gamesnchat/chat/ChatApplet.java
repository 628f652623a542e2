/*
 * Shows chat panels either as tabs in one tabbed pane or as floating windows, keeping one ChatTab
 * per panel in chatTabs keyed by the panel itself. onRoomResult with 0 builds the tabbed pane,
 * with a tool button that floats the selected tab, and docks the main room's panel; any other
 * value goes to the superclass. addPlayerPanel creates a tab only the first time a panel is seen,
 * and later calls just bring it to front. addTopBar, addBottomBar and addBanner look the tab up by
 * panel and do nothing when none is registered.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.WingTabbedPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

public class ChatApplet extends com.syretec.gamesnchat.ChatApplet implements ActionListener
{
	private WingButton	toWindowButton;
	private WingTabbedPane	tabbedPane;
	Hashtable			chatTabs	= new Hashtable();

	public void onRoomResult(int roomType)
	{
		if (roomType == 0)
		{
			setContentPane(tabbedPane = new WingTabbedPane());
			tabbedPane.setButton(toWindowButton = new WingButton());
			toWindowButton.setStyleId("javugnc.toWindow.tool");
			toWindowButton.setWingFocusable(false);
			toWindowButton.addActionListener(this);

			// The main room's panel is registered with null in place of a PrivRoom, so it is
			// always docked rather than following the "tabs" parameter.
			ChatPanel panel = (ChatPanel) species.getRoomComponent();
			String title = panel.host.getTitle();
			WingImage i = WingSkin.getImage("chat", "sample", null);
			ChatTab tab = new ChatTab(this, null, panel, title, i);
			chatTabs.put(panel, tab);
			tab.dockToTab();
		}
		else
			super.onRoomResult(roomType);
	}

	public InputStream openEmoticonsStream()
	{
		// "javuBase" takes precedence over the code base; no separator is inserted, so the base
		// must end with a slash.
		String base = getParameter("javuBase");
		if (base == null)
			base = getCodeBase().toString();
		// Any failure while building the URL or opening the stream returns null to the caller.
		try
		{
			URL url = new URL(base + "emoticons/" + getParameter("emots") + "/javugnc.ini");
			return url.openStream();
		}
		catch (Exception ex)
		{}
		return null;
	}

	public WingTabbedPane getTabbedPane()
	{
		return tabbedPane;
	}

	public void addPlayerPanel(Object _map, WingPanel player, String title, WingImage iconnc)
	{
		// A panel already in chatTabs gets no second tab; it is only brought to front through
		// addTopBar.
		if (chatTabs.get(player) == null)
		{
			ChatTab tab = new ChatTab(this, (PrivRoom) _map, (ChatPanel) player, title, iconnc);
			// Only the exact value "1" docks the tab; a missing or any other value opens a
			// floating window.
			if ("1".equals(getParameter("tabs")))
			{
				tab.dockToTab();
			}
			else
			{
				tab.floatWindow();
			}
			chatTabs.put(player, tab);
		}
		else
			this.addTopBar(player);
	}

	public void addTopBar(WingPanel player)
	{
		ChatTab tab = (ChatTab) chatTabs.get(player);
		if (tab != null)
			tab.bringToFront();
	}

	public void addBottomBar(WingPanel player)
	{
		ChatTab tab = (ChatTab) chatTabs.get(player);
		if (tab != null)
		{
			// The entry is removed before closing, so a later addPlayerPanel for the same panel
			// builds a fresh tab.
			chatTabs.remove(player);
			tab.close();
		}
	}

	public void addBanner(WingPanel player, String s, WingImage iconnc)
	{
		ChatTab tab = (ChatTab) chatTabs.get(player);
		if (tab != null)
			tab.setTitleAndIcon(s, iconnc);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == toWindowButton)
		{
			ChatPanel panel = (ChatPanel) getTabbedPane().getSelectedComponent();
			if (panel != null)
			{
				// The tab is reached through the panel's toolComponent rather than chatTabs, and
				// may be null.
				ChatTab tab = (ChatTab)panel.toolComponent;
				if (tab != null)
					tab.floatWindow();
			}
		}
	}

}
