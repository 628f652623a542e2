/*
 * Shows a small non-modal dialog listing each emoticon of an EmoticonSet and inserts the clicked
 * one into a chat text pane. show builds the dialog and list on first use, then places the dialog
 * beside the given button. Closing, deactivating or iconifying the window disposes it and clears
 * the dialog field, so the next show rebuilds it.
 */
package com.syretec.gamesnchat.emots;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingDialog;
import com.syretec.javux.wings.WingList;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingTextPane;
import com.syretec.javux.wings.item.LabelItem;
import com.syretec.javux.wings.text.ImageNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
* Window that shows available emoticons.
*/
public class EmoticonPicker
implements WindowListener, MouseListener
{
	WingDialog	dialog;
	WingList	list;
	private EmoticonSet emoticonSet; 
	private WingTextPane textPane;
	
	public EmoticonPicker(EmoticonSet emoticonSet) {
		this.emoticonSet	= emoticonSet;
	}

	public void show(
		Frame			parent,
		WingComponent	button,
		int				x,
		int				y,
		Lang			lang,
		WingTextPane goal
	) {
		// Stored on every call, so a reused dialog inserts into the latest pane.
		textPane	= goal;
		if (dialog == null) {
			dialog	= new WingDialog(parent, false);
			WingPanel content = new WingPanel(new BorderLayout());

			list = new WingList(1);
			content.add(new WingScrollPane(list), BorderLayout.CENTER);

			Emoticon[] emots = emoticonSet.getEmoticons();
			for (int i = 0; i < emots.length; i++) {
				list.addItem(
					new LabelItem(
						"",
						emots[i].getImage(),
						emots[i]
					)
				);
			}

			dialog.setContentPane(content);
			dialog.pack();
			dialog.addWindowListener(this);
			list.addMouseListener(this);
		}
		// The dialog goes at the button's screen position plus x and y, then is pulled back so its
		// 220 by 160 size fits; on a 1024 wide screen an x of 900 becomes 804.
		Dimension size = new Dimension(220,160);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point location = button.getLocationOnScreen();
		location.translate(x,y);

		if (location.x + size.width > screenSize.width) {
			location.x = screenSize.width - size.width;
		}
		if (location.y + size.height > screenSize.height) {
			location.y = screenSize.height - size.height;
		}

		dialog.setBounds(location.x,location.y,size.width,size.height);
		dialog.setVisible(true);
		dialog.toFront();
		list.requestFocus();
		dialog.setTitle(lang.get("Emoticons"));
	}

	public void windowActivated(WindowEvent e) {
	}
	public void windowClosed(WindowEvent e) {
	}
	public void windowClosing(WindowEvent e) {
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
	}
	public void windowDeactivated(WindowEvent e) {
		// Losing focus closes the picker, the same way a close request does.
		windowClosing(null);
	}
	public void windowDeiconified(WindowEvent e) {
	}
	public void windowIconified(WindowEvent e) {
		windowClosing(null);
	}
	public void windowOpened(WindowEvent e) {
	}
	public void mouseClicked(MouseEvent e) {
		// AWT reports the first click of a double click on its own, so the emoticon is already
		// inserted and the second click only closes the picker.
		if (e.getClickCount() > 1) {
			windowClosing(null);
		} else {
			Emoticon emot =
				(Emoticon)((LabelItem)list.getSelectedItem()).userData;
			if (emot != null && textPane != null) {
				textPane.replaceSelection(new ImageNode(emot.getImage(), emot.getText(), null));
			}
		}
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
}
