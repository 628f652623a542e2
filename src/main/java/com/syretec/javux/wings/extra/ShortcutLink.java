/*
 * Passes key presses to a ShortcutAdapter and ignores key releases and typed keys. The button
 * constructor wraps a click in an action listener for the adapter.
 */
package com.syretec.javux.wings.extra;

import com.syretec.javux.wings.ShortcutAdapter;
import com.syretec.javux.wings.WingButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A key listener that hands one key to a ShortcutAdapter, or presses a button on it.
 */
public class ShortcutLink implements KeyListener
{
	private ShortcutAdapter adapter;

	public ShortcutLink(ShortcutAdapter adapter)
	{
		this.adapter=adapter;
	}

	public ShortcutLink(final WingButton button, int keyCode, int modifiers)
	{
		this(new ShortcutAdapter(keyCode, modifiers, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// A disabled button is not clicked, so the shortcut does nothing while the button
				// is disabled.
				if (button.isEnabled()) button.click();
			}
		}));
	}

	public void keyPressed(KeyEvent e)
	{
		adapter.keyPressed(e);
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}
}
