/*
 * Small panel placed in a ChatPanel's toolbar that moves that chat panel between two homes: a tab
 * in the applet's tabbed pane or a floating ChatFrame. tabbedPane and floatingFrame record the
 * current home; after dockToTab or floatWindow only one of them is set, and close clears whichever
 * is set. The dock button is hidden once the panel is docked and shown again when it floats. The
 * close button exists only for private rooms and appears on the tab.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingTabbedPane;
import com.syretec.javux.wings.item.LabelItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ChatTab extends WingPanel implements ActionListener {
	private final WingButton dockButton;
	private final WingButton closeButton;
	private final PrivRoom privRoom;
	private final WingPanel chatPanel;
	private String title;
	private WingImage icon;
	private ChatFrame floatingFrame;
	private final ChatApplet applet;
	private WingTabbedPane tabbedPane;

	public ChatTab(ChatApplet applet, PrivRoom privRoom, ChatPanel chat, String title, WingImage icon) {
		this.applet = applet;
		this.privRoom = privRoom;
		this.chatPanel = chat;
		this.title = title;
		this.icon = icon;
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1;
		dockButton = new WingButton();
		dockButton.setStyleId("javugnc.toTab.tool"); //$NON-NLS-1$
		dockButton.setWingFocusable(false);
		add(dockButton, c);
		dockButton.addActionListener(this);

		// Registering here puts the dock button in the chat panel's own toolbar, so it stays with
		// the panel in either home.
		chat.addToolComponent(this);

		if (privRoom != null) {
			closeButton = new WingButton();
			closeButton.setStyleId("tab.close"); //$NON-NLS-1$
			closeButton.setWingFocusable(false);
			closeButton.addActionListener(this);
		} else {
			closeButton = null;
		}
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == dockButton) {
			dockToTab();
		} else if (source == closeButton) {
			privRoom.onClose();
		}
	}

	public void dockToTab() {
		// If the panel is already docked, the call only selects its tab.
		if (tabbedPane != null) {
			tabbedPane.setSelectedComponent(chatPanel);
		} else {
			tabbedPane = applet.getTabbedPane();
			tabbedPane.addTab(new LabelItem(title, icon), null, chatPanel, closeButton);
			tabbedPane.setSelectedComponent(chatPanel);
			dockButton.setVisible(false);
			if (floatingFrame != null) {
				floatingFrame.setVisible(false);
				floatingFrame.dispose();
				floatingFrame = null;
			}
		}
	}

	public void floatWindow() {
		if (floatingFrame != null) {
			floatingFrame.setVisible(true);
			floatingFrame.toFront();
		} else {
			if (tabbedPane != null) {
				// The panel must leave the tabbed pane before it becomes the content pane of a new
				// frame.
				tabbedPane.removeTab(chatPanel);
				chatPanel.setVisible(true);
				tabbedPane = null;
			}
			dockButton.setVisible(true);
			floatingFrame = new ChatFrame(this, chatPanel, title, icon);
			floatingFrame.showCentered();
		}
	}

	public void requestClose() {
		// only private rooms can be closed; others are docked back into a tab
		if (privRoom != null) {
			privRoom.onClose();
		} else {
			dockToTab();
		}
	}

	public void bringToFront() {
		if (floatingFrame != null) {
			floatingFrame.setVisible(true);
			floatingFrame.toFront();
		} else if (tabbedPane != null) {
			tabbedPane.setSelectedComponent(chatPanel);
		}
	}

	public void close() {
		if (floatingFrame != null) {
			floatingFrame.setVisible(false);
			floatingFrame.dispose();
			floatingFrame = null;
		} else if (tabbedPane != null) {
			tabbedPane.removeTab(chatPanel);
			tabbedPane = null;
		}
	}

	/**
	 * The title and icon are stored so that the next dock or float uses them too.
	 */
	public void setTitleAndIcon(String txt, WingImage icon) {
		this.title = txt;
		this.icon = icon;
		if (floatingFrame != null) {
			floatingFrame.setTitle(txt);
			if (icon != null)
				floatingFrame.setIconImage(icon.getImage());
		} else if (tabbedPane != null) {
			tabbedPane.setTitleFor(chatPanel, new LabelItem(txt, icon), null);
		}
	}
}
