package com.syretec.javux.wings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * A key (key code plus modifiers) that tells a listener; the adapter is the event's source.
 */
public class ShortcutAdapter
{
	private static final int MODIFIERS=InputEvent.SHIFT_MASK|InputEvent.CTRL_MASK|InputEvent.ALT_MASK|InputEvent.META_MASK;

	private int keyCode;
	private int modifiers;
	private ActionListener listener;

	public ShortcutAdapter(int keyCode, int modifiers, ActionListener listener)
	{
		this.keyCode=keyCode;
		this.modifiers=modifiers;
		this.listener=listener;
	}

	/**
	 * Tells the listener and consumes e when e is this key; returns whether it was.
	 */
	public boolean keyPressed(KeyEvent e)
	{
		if (!matches(e, keyCode, modifiers)) return false;
		e.consume();
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null, e.getModifiers()));
		return true;
	}

	/**
	 * modifiers are the InputEvent masks (SHIFT_MASK, CTRL_MASK...); they must match exactly.
	 */
	public static boolean matches(KeyEvent e, int keyCode, int modifiers)
	{
		return e.getKeyCode()==keyCode && (e.getModifiers() & MODIFIERS)==modifiers;
	}
}
