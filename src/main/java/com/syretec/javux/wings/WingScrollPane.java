package com.syretec.javux.wings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Scrolls one view component. Scroll bar policies: 0 as needed, 1 never, 2 always. The second
 * constructor argument tells whether the pane draws a border; plain panels and trees go without.
 * The scrolling is a JDK scroll pane inside.
 */
public class WingScrollPane extends WingComponent
{
	protected JScrollPane scroll;

	public WingScrollPane(Component view)
	{
		this(view, true);
	}

	public WingScrollPane(Component view, boolean border)
	{
		setLayout(new BorderLayout());
		scroll=new JScrollPane(view);
		if (!border) scroll.setBorder(null);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		scroll.getHorizontalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
	}

	public void setHorizontalScrollBarPolicy(int policy)
	{
		scroll.setHorizontalScrollBarPolicy(policy==1 ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER :
			policy==2 ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}

	public void setVerticalScrollBarPolicy(int policy)
	{
		scroll.setVerticalScrollBarPolicy(policy==1 ? JScrollPane.VERTICAL_SCROLLBAR_NEVER :
			policy==2 ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	}

	/**
	 * With a set preferred size, the minimum is that size as far as the parent has room for it (less
	 * the parent's and a grid cell's insets): a grid that lays out at minimum sizes gives the pane the
	 * room that is there, not a sliver.
	 */
	public Dimension getMinimumSize()
	{
		Container p=getParent();
		if (!isPreferredSizeSet() || p==null) return super.getMinimumSize();
		Insets in=p.getInsets();
		Insets c=p.getLayout() instanceof GridBagLayout ? ((GridBagLayout)p.getLayout()).getConstraints(this).insets : new Insets(0, 0, 0, 0);
		Dimension d=getPreferredSize();
		return new Dimension(Math.max(0, Math.min(d.width, p.getWidth()-in.left-in.right-c.left-c.right)),
			Math.max(0, Math.min(d.height, p.getHeight()-in.top-in.bottom-c.top-c.bottom)));
	}

	/**
	 * Scrolls so that r, in the coordinates of c (the view or a component inside it), is shown.
	 */
	public void scrollRectToVisible(Component c, Rectangle r)
	{
		JViewport vp=scroll.getViewport();
		vp.scrollRectToVisible(SwingUtilities.convertRectangle(c, r, vp));
	}

	/**
	 * The scroll pane around c, or null.
	 */
	public static WingScrollPane getScrollPane(Component c)
	{
		for (Component p=c.getParent(); p!=null; p=p.getParent())
			if (p instanceof WingScrollPane) return (WingScrollPane)p;
		return null;
	}
}
