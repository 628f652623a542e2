package com.syretec.javux.wings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

/**
 * A top-level window whose content lies in a WingRootPane. Like any AWT frame it does not close
 * by itself; its owner decides on WINDOW_CLOSING.
 */
public class WingFrame extends Frame
{
	private WingRootPane rootPane;

	public WingFrame()
	{
		setLayout(new BorderLayout());
		add(rootPane=new WingRootPane(), BorderLayout.CENTER);
	}

	public WingRootPane getRootPane()
	{
		return rootPane;
	}

	public void setContentPane(Component c)
	{
		rootPane.setContentPane(c);
	}
}
