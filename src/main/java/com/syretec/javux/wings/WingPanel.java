package com.syretec.javux.wings;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.Vector;

public class WingPanel extends WingComponent
{
	/** Shortcut buttons bound while the focus is inside this panel, or null. */
	protected Vector shortcuts;

	public WingPanel()
	{
		this(new FlowLayout());
	}

	public WingPanel(LayoutManager layout)
	{
		setLayout(layout);
	}

	protected String getBaseStyleId()
	{
		return "panel";
	}

	/**
	 * Binds the shortcut key set on button (WingButton.setShortcut) while the focus is inside
	 * this panel.
	 */
	public void addShortcut(Component button)
	{
		if (shortcuts==null) shortcuts=new Vector();
		if (!shortcuts.contains(button)) shortcuts.addElement(button);
	}
}
