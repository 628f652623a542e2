package com.syretec.javux.wings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

/**
 * A dialog whose content lies in a WingRootPane. It does not close by itself.
 */
public class WingDialog extends Dialog
{
	private WingRootPane rootPane;

	public WingDialog(Frame owner)
	{
		this(owner, false);
	}

	public WingDialog(Frame owner, boolean modal)
	{
		super(owner, modal);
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
