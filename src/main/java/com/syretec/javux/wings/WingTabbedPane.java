/*
 * Keeps one Tab record per page in insertion order, and those records drive everything else.
 * addTab adds the page hidden and selects the first page added. setSelectedComponent hides the
 * previously selected page and shows the new one, so at most one page is visible. doLayout fills
 * each Tab's bounds left to right along the strip, and wingPaint and tabAt both rely on them, so
 * painting and hit testing use the geometry of the last layout. removeTab moves the selection to a
 * neighbouring tab when the selected one goes.
 */
package com.syretec.javux.wings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import com.syretec.javux.wings.item.LabelItem;

/**
 * Pages under a strip of tabs; only the selected page is visible. A tab shows a LabelItem title
 * and optionally its own close button; setButton puts one more button at the right end of the
 * strip. A click on a tab selects its page.
 */
public class WingTabbedPane extends WingComponent
{
	protected Vector tabs=new Vector();
	protected Tab selected;
	protected Component button;

	protected static class Tab
	{
		LabelItem title;
		Object tooltip;
		Component page;
		Component closeButton;
		Rectangle bounds=new Rectangle();
	}

	protected String getBaseStyleId()
	{
		return "panel";
	}

	/**
	 * Adds page under the tab title; tooltip (String or LabelItem) and closeButton may be null.
	 */
	public void addTab(LabelItem title, Object tooltip, Component page, WingButton closeButton)
	{
		Tab t=new Tab();
		t.title=title;
		t.tooltip=tooltip;
		t.page=page;
		t.closeButton=closeButton;
		tabs.addElement(t);
		// Pages start hidden; only setSelectedComponent makes one visible.
		page.setVisible(false);
		add(page);
		if (closeButton!=null) add(closeButton);
		// The first tab added becomes selected, so a non-empty pane always shows a page until its
		// selected tab is removed.
		if (selected==null) setSelectedComponent(page);
		revalidateAndRepaint();
	}

	protected Tab findTab(Component page)
	{
		for (int i=0; i<tabs.size(); i++)
			if (((Tab)tabs.elementAt(i)).page==page) return (Tab)tabs.elementAt(i);
		return null;
	}

	public void setTitleFor(Component page, LabelItem title, Object tooltip)
	{
		Tab t=findTab(page);
		if (t==null) return;
		t.title=title;
		t.tooltip=tooltip;
		revalidateAndRepaint();
	}

	public void removeTab(Component page)
	{
		Tab t=findTab(page);
		if (t==null) return;
		int i=tabs.indexOf(t);
		tabs.removeElement(t);
		remove(page);
		if (t.closeButton!=null) remove(t.closeButton);
		if (t==selected) {
			selected=null;
			// Selects the tab just before the removed one. For example, removing the selected tab
			// at index 2 selects the tab now at index 1, and removing index 0 selects the new
			// index 0.
			if (tabs.size()>0) setSelectedComponent(((Tab)tabs.elementAt(Math.max(0, i-1))).page);
		}
		revalidateAndRepaint();
	}

	public Component getSelectedComponent()
	{
		return selected!=null ? selected.page : null;
	}

	public void setSelectedComponent(Component page)
	{
		Tab t=findTab(page);
		// Unknown pages and reselecting the current tab are ignored, so neither triggers a
		// relayout.
		if (t==null || t==selected) return;
		if (selected!=null) selected.page.setVisible(false);
		selected=t;
		page.setVisible(true);
		revalidateAndRepaint();
	}

	/**
	 * A button at the right end of the tab strip.
	 */
	public void setButton(WingButton b)
	{
		if (button!=null) remove(button);
		button=b;
		if (b!=null) add(b);
		revalidateAndRepaint();
	}

	// ---- layout

	private Dimension titleSize(Tab t)
	{
		Style st=getStyle();
		// A tab's size is its label, widened by the close button plus one gap and raised to the
		// button's height.
		Dimension d=WingToolkit.calcLabelSize(t.title.icon, t.title.text, st.font, st.margin, st.gap, this);
		if (t.closeButton!=null) {
			Dimension b=t.closeButton.getPreferredSize();
			d.width+=b.width+st.gap;
			d.height=Math.max(d.height, b.height);
		}
		return d;
	}

	protected int getStripHeight()
	{
		int h=button!=null ? button.getPreferredSize().height : 0;
		for (int i=0; i<tabs.size(); i++) h=Math.max(h, titleSize((Tab)tabs.elementAt(i)).height);
		// The extra 4 pixels are the 2-pixel gap above each tab (bounds start at y=2) and room
		// below the titles.
		return h+4;
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		int w=button!=null ? button.getPreferredSize().width : 0, h=0;
		for (int i=0; i<tabs.size(); i++) {
			Tab t=(Tab)tabs.elementAt(i);
			// The 8 pixels are the 4-pixel padding on each side that doLayout and wingPaint give
			// every title.
			w+=titleSize(t).width+8;
			Dimension p=t.page.getPreferredSize();
			h=Math.max(h, p.height);
			// The width is the wider of the whole tab row and the widest page.
			w=Math.max(w, p.width);
		}
		return new Dimension(w, getStripHeight()+h);
	}

	public void doLayout()
	{
		int sh=getStripHeight();
		int x=2;
		for (int i=0; i<tabs.size(); i++) {
			Tab t=(Tab)tabs.elementAt(i);
			Dimension d=titleSize(t);
			// Each tab runs from y=2 down to the strip's bottom edge.
			t.bounds.setBounds(x, 2, d.width+8, sh-2);
			if (t.closeButton!=null) {
				Dimension b=t.closeButton.getPreferredSize();
				// Right-aligns the close button 4 pixels inside the tab's right edge and centres
				// it vertically in the tab.
				t.closeButton.setBounds(x+d.width+4-b.width, 2+(sh-2-b.height)/2, b.width, b.height);
			}
			// Every page gets the same area under the strip; visibility alone decides which one
			// shows.
			t.page.setBounds(0, sh, getWidth(), getHeight()-sh);
			x+=d.width+8;
		}
		if (button!=null) {
			Dimension b=button.getPreferredSize();
			// The strip button is kept 2 pixels from the right edge and centred in the strip
			// height.
			button.setBounds(getWidth()-b.width-2, (sh-b.height)/2, b.width, b.height);
		}
	}

	// ---- drawing and mouse

	public void wingPaint(Graphics g)
	{
		Style st=getStyle();
		Style tab=WingSkin.getStyle(null, "button");
		Style sel=WingSkin.getStyle(null, "field");
		int sh=getStripHeight();
		g.setColor(tab.border!=null ? tab.border : getForeground());
		g.drawLine(0, sh-1, getWidth(), sh-1);
		for (int i=0; i<tabs.size(); i++) {
			Tab t=(Tab)tabs.elementAt(i);
			Rectangle r=t.bounds;
			Style ts=t==selected ? sel : tab;
			// The selected tab is drawn one pixel taller, reaching the first row of the page area.
			WingToolkit.drawBackground(g, r.x, r.y, r.width, r.height+(t==selected ? 1 : 0), ts, this);
			// The label width leaves the 4-pixel padding on both sides plus room for the close
			// button and its gap.
			int w=r.width-8-(t.closeButton!=null ? t.closeButton.getWidth()+st.gap : 0);
			WingToolkit.drawLabel(g, r.x+4, r.y, w, r.height, t.title.icon, t.title.text, st.font,
				st.getForeground(getForeground()), null, st.margin, st.gap, 0, 2, this);
		}
	}

	protected Tab tabAt(int x, int y)
	{
		for (int i=0; i<tabs.size(); i++)
			if (((Tab)tabs.elementAt(i)).bounds.contains(x, y)) return (Tab)tabs.elementAt(i);
		return null;
	}

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		if (e.getID()!=MouseEvent.MOUSE_PRESSED) return;
		Tab t=tabAt(e.getX(), e.getY());
		// A press outside every tab changes nothing.
		if (t!=null) setSelectedComponent(t.page);
	}

	public Object getTooltipAt(int x, int y)
	{
		Tab t=tabAt(x, y);
		// Over a tab, its own tooltip is returned even when it is null.
		return t!=null ? t.tooltip : super.getTooltipAt(x, y);
	}
}
