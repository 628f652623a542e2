/*
 * Frame that shows a panel and passes its close request to the owner it was given. A
 * GameSessionBase owner gets onClose, and a GamesManager owner hides its long games. With no
 * owner, the frame just hides itself.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.wings.WingFrame;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingPanel;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

public class GameWindow extends WingFrame {
	private final Object owner;

	public GameWindow(Object objectOwner, WingPanel mainPanel, String title, WingImage icon) {
		setTitle(title);
		owner = objectOwner;
		setContentPane(mainPanel);
		// This is needed so that processWindowEvent receives window events even without listeners.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		if (icon != null) {
			setIconImage(icon.getImage());
		}
	}

	public void showCentered() {
		// pack runs first, but the bounds are then set to four fifths of the screen, centered. For
		// example, a 1920x1080 screen gives a 1536x864 window at (192, 108).
		pack();
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		int width = size.width * 4 / 5;
		int height = size.height * 4 / 5;
		setBounds((size.width - width) / 2, (size.height - height) / 2, width, height);
		setVisible(true);
		toFront();
	}

	void dismiss() {
		setVisible(false);
		// After hiding, dispose releases the frame's native resources.
		dispose();
	}

	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (owner != null) {
				if (owner instanceof GameSessionBase) {
					((GameSessionBase) owner).onClose();
				}
				if (owner instanceof GamesManager) {
					((GamesManager) owner).hideLongGames();
				}
			} else {
				setVisible(false);
			}
		}
	}
}
