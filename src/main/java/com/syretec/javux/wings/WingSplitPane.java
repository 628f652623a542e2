package com.syretec.javux.wings;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

/**
 * Two components with a movable divider between them: orientation 0 puts them side by side
 * (left|right), 1 stacks them (top/bottom). Left and top are the same first slot, right and
 * bottom the second. Until the divider is dragged both get their preferred size and the first
 * gets the resize weight's share of the rest; after that a change of size is shared by the
 * weight.
 */
public class WingSplitPane extends WingComponent
{
	private static final int DIVIDER=5;

	protected int orientation;
	protected double resizeWeight;
	protected Component first;
	protected Component second;
	protected Divider divider;
	/** Size of the first component once the divider was dragged, else -1. */
	protected int location=-1;
	private int lastTotal=-1;

	public WingSplitPane(int orientation)
	{
		this.orientation=orientation;
		add(divider=new Divider());
	}

	public void setLeftComponent(Component c)
	{
		first=replace(first, c);
	}

	public void setRightComponent(Component c)
	{
		second=replace(second, c);
	}

	public void setTopComponent(Component c)
	{
		first=replace(first, c);
	}

	public void setBottomComponent(Component c)
	{
		second=replace(second, c);
	}

	private Component replace(Component old, Component c)
	{
		if (old!=null) remove(old);
		if (c!=null) add(c);
		invalidate();
		return c;
	}

	/**
	 * Share of extra space that goes to the first component (0..1).
	 */
	public void setResizeWeight(double weight)
	{
		resizeWeight=weight;
		invalidate();
	}

	private int along(Dimension d)
	{
		return orientation==0 ? d.width : d.height;
	}

	private int across(Dimension d)
	{
		return orientation==0 ? d.height : d.width;
	}

	private Dimension size(int along, int across)
	{
		return orientation==0 ? new Dimension(along, across) : new Dimension(across, along);
	}

	private static boolean shown(Component c)
	{
		return c!=null && c.isVisible();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Dimension p1=shown(first) ? first.getPreferredSize() : new Dimension(0, 0);
		Dimension p2=shown(second) ? second.getPreferredSize() : new Dimension(0, 0);
		return size(along(p1)+along(p2)+DIVIDER, Math.max(across(p1), across(p2)));
	}

	public Dimension getMinimumSize()
	{
		return size(DIVIDER, 0);
	}

	public void doLayout()
	{
		Dimension d=getSize();
		int total=along(d)-DIVIDER;
		int cross=across(d);
		if (!shown(first) || !shown(second)) {
			Component c=shown(first) ? first : second;
			if (c!=null) c.setBounds(0, 0, d.width, d.height);
			divider.setVisible(false);
			return;
		}
		int loc;
		if (location<0) {
			int p1=along(first.getPreferredSize()), p2=along(second.getPreferredSize());
			loc=p1+(int)((total-p1-p2)*resizeWeight);
		}
		else {
			if (lastTotal>=0) location+=(int)((total-lastTotal)*resizeWeight);
			loc=location;
		}
		lastTotal=total;
		loc=Math.max(0, Math.min(loc, total));
		if (location>=0) location=loc;
		if (orientation==0) {
			first.setBounds(0, 0, loc, cross);
			divider.setBounds(loc, 0, DIVIDER, cross);
			second.setBounds(loc+DIVIDER, 0, total-loc, cross);
		}
		else {
			first.setBounds(0, 0, cross, loc);
			divider.setBounds(0, loc, cross, DIVIDER);
			second.setBounds(0, loc+DIVIDER, cross, total-loc);
		}
		divider.setVisible(true);
	}

	/**
	 * The bar between the two components; dragging it moves the split.
	 */
	protected class Divider extends WingComponent
	{
		private int grab;

		Divider()
		{
			setCursor(Cursor.getPredefinedCursor(orientation==0 ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
		}

		protected void wingProcessMouseEvent(MouseEvent e)
		{
			int p=orientation==0 ? e.getX() : e.getY();
			if (e.getID()==MouseEvent.MOUSE_PRESSED) grab=p;
			else if (e.getID()==MouseEvent.MOUSE_DRAGGED) {
				location=(orientation==0 ? getX() : getY())+p-grab;
				lastTotal=-1;
				WingSplitPane.this.invalidate();
				WingSplitPane.this.validate();
			}
		}
	}
}
