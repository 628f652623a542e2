/*
 * Floating top-level window that shows a chat panel outside the tabbed pane. ChatTab creates it
 * and calls showCentered to display it. A window-closing event goes back to the owning ChatTab
 * through requestClose, so the tab decides whether the room closes or is docked again.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.javux.wings.WingFrame;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingPanel;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

public class ChatFrame extends WingFrame {
	private final ChatTab dock;

	public ChatFrame(ChatTab dock, WingPanel chatPanel, String dockTitle, WingImage icon) {
		this.dock = dock;
		setTitle(dockTitle);
		setContentPane(chatPanel);
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		if (icon != null) setIconImage(icon.getImage());
	}

	public void showCentered() {
		pack();
		Dimension sz = Toolkit.getDefaultToolkit().getScreenSize();

		// The window takes four fifths of each screen dimension and is centred; on a 1920x1080
		// screen it is 1536x864 at (192, 108).
		int w = sz.width * 4 / 5;
		int h = sz.height * 4 / 5;
		setBounds((sz.width - w) / 2, (sz.height - h) / 2, w, h);
		setVisible(true);
		toFront();
	}

	void hideWindow() {
		setVisible(false);
		dispose();
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			dock.requestClose();
		}
	}

}
