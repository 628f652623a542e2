/*
 * Hosts a WingRootPane that fills the applet; content set on the applet goes into that root pane.
 */
package com.syretec.javux.wings;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;

/**
 * An applet whose content lies in a WingRootPane.
 */
public class WingApplet extends Applet
{
	private WingRootPane rootPane;

	public WingApplet()
	{
		setLayout(new BorderLayout());
		// BorderLayout.CENTER gives the root pane the applet's whole area.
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
