package com.syretec.javux.wings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * The root pane of a WingFrame, WingDialog or WingApplet: it holds the content pane, is the last
 * WingComponent events bubble to, and presses shortcut buttons. A shortcut key goes to the
 * innermost panel around the focus that binds it (WingPanel.addShortcut), else to the buttons
 * registered with addShortcuts.
 */
public class WingRootPane extends WingPanel
{
	private static KeyEventDispatcher dispatcher;
	private static boolean shortcutTyped;

	private Component content;

	public WingRootPane()
	{
		super(new BorderLayout());
		setFocusable(false);
		synchronized (WingRootPane.class) {
			if (dispatcher==null) {
				dispatcher=new KeyEventDispatcher() {
					public boolean dispatchKeyEvent(KeyEvent e)
					{
						// The character of a shortcut key is not typed into the field it may have focused.
						if (e.getID()==KeyEvent.KEY_TYPED && shortcutTyped) { shortcutTyped=false; return true; }
						if (e.getID()!=KeyEvent.KEY_PRESSED) return false;
						boolean done=dispatchShortcut(e);
						shortcutTyped=done && e.getKeyChar()!=KeyEvent.CHAR_UNDEFINED;
						return done;
					}
				};
				KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
			}
		}
	}

	public void setContentPane(Component c)
	{
		if (content!=null) remove(content);
		content=c;
		if (c!=null) add(c, BorderLayout.CENTER);
		if (isDisplayable()) revalidateAndRepaint();
	}

	/**
	 * Registers every button with a shortcut key in subtree c.
	 */
	public void addShortcuts(Component c)
	{
		if (c instanceof WingButton && ((WingButton)c).shortcutKey!=0) addShortcut(c);
		if (c instanceof Container) {
			Component[] cs=((Container)c).getComponents();
			for (int i=0; i<cs.length; i++) addShortcuts(cs[i]);
		}
	}

	/**
	 * Unregisters the buttons of subtree c.
	 */
	public void removeShortcuts(Component c)
	{
		if (shortcuts!=null) shortcuts.removeElement(c);
		if (c instanceof Container) {
			Component[] cs=((Container)c).getComponents();
			for (int i=0; i<cs.length; i++) removeShortcuts(cs[i]);
		}
	}

	/**
	 * The root pane of a window or applet of this toolkit, else null.
	 */
	static WingRootPane of(Component c)
	{
		if (c instanceof WingFrame) return ((WingFrame)c).getRootPane();
		if (c instanceof WingDialog) return ((WingDialog)c).getRootPane();
		if (c instanceof WingApplet) return ((WingApplet)c).getRootPane();
		return null;
	}

	static boolean dispatchShortcut(KeyEvent e)
	{
		Component c=e.getComponent();
		// A plain character typed into a text field is text, not a shortcut (Enter still is one).
		if (e.getModifiers()==0 && c instanceof JTextComponent && ((JTextComponent)c).isEditable()
			&& e.getKeyChar()!=KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(e.getKeyChar())) return false;
		WingRootPane root=null;
		for (; c!=null; c=c.getParent()) {
			if (c instanceof WingPanel && pressShortcut((WingPanel)c, e)) return true;
			if (c instanceof WingRootPane) return false;
			// The focus is on the window itself, not on a widget in it.
			if (root==null) root=of(c);
		}
		return root!=null && pressShortcut(root, e);
	}

	private static boolean pressShortcut(WingPanel p, KeyEvent e)
	{
		if (p.shortcuts==null) return false;
		for (int i=0; i<p.shortcuts.size(); i++) {
			Object o=p.shortcuts.elementAt(i);
			if (!(o instanceof WingButton)) continue;
			WingButton b=(WingButton)o;
			if (ShortcutAdapter.matches(e, b.shortcutKey, b.shortcutModifiers) && b.isShowing() && b.isEnabled()) {
				e.consume();
				b.click();
				return true;
			}
		}
		return false;
	}
}
