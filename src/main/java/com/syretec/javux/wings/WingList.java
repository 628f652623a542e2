/*
 * Keeps items in a Vector and gives them all the size of the largest item, which is cached in
 * prefItemSize until items or the skin change. Item bounds, hit-testing, preferred size and
 * painting all derive positions from that one size. Row mode uses the index times the item height;
 * grid mode divides the index by the column count that fits the width. As a Scrollable it lets a
 * surrounding JViewport decide when the grid rewraps at the visible width.
 */
package com.syretec.javux.wings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import com.syretec.javux.wings.item.DefaultItemRenderer;
import com.syretec.javux.wings.item.ItemRenderer;

/**
 * A list of items, all of one size (the largest item's): mode 0 puts them one per row, mode 1
 * in a grid of icons that fills the width. An item that is an ItemRenderer draws itself, the
 * others go through the list's renderer. A click selects and fires an ItemEvent from the list;
 * selecting in code fires none.
 */
public class WingList extends WingComponent implements Scrollable
{
	protected Vector items=new Vector();
	protected int mode;
	protected ItemRenderer renderer=new DefaultItemRenderer();
	/**
	 * -1 means no selection. Every index-taking method maps out-of-range values to this.
	 */
	protected int selectedIndex=-1;
	/** Size of every item, the largest item's; null until measured again. */
	protected Dimension prefItemSize;
	protected Style itemStyle;
	protected Style selectedStyle;

	public WingList()
	{
		this(0);
	}

	public WingList(int mode)
	{
		this.mode=mode;
	}

	protected String getBaseStyleId()
	{
		return "field";
	}

	public void loadSkin()
	{
		super.loadSkin();
		// Items copy the list's style without its background and border, so each item does not
		// redraw the field's frame.
		itemStyle=new Style();
		itemStyle.copyFrom(style);
		itemStyle.background=null;
		itemStyle.border=null;
		itemStyle.state=Style.NORMAL;
		selectedStyle=new Style();
		selectedStyle.copyFrom(itemStyle);
		// The selected look takes only its colours from the "selected" style. Font and margin stay
		// the list's own.
		Style sel=WingSkin.getStyle(null, "selected");
		selectedStyle.background=sel.background;
		selectedStyle.foreground=sel.foreground;
		selectedStyle.state=Style.SELECTED;
		// The font may have changed, so the items must be measured again.
		prefItemSize=null;
	}

	public void setItemRenderer(ItemRenderer r)
	{
		renderer=r;
		itemsChanged();
	}

	protected ItemRenderer getRenderer(Object item)
	{
		return item instanceof ItemRenderer ? (ItemRenderer)item : renderer;
	}

	// ---- items

	public void addItem(Object item)
	{
		items.addElement(item);
		itemsChanged();
	}

	public Object getItem(int index)
	{
		// Out-of-range indexes, including -1, give null. getSelectedItem relies on this when
		// nothing is selected.
		return (index>=0 && index<items.size()) ? items.elementAt(index) : null;
	}

	public int indexOf(Object item)
	{
		return items.indexOf(item);
	}

	public void removeItem(int index)
	{
		if (index<0 || index>=items.size()) return;
		items.removeElementAt(index);
		// The selection follows its item. If item 5 is selected and item 2 is removed, the
		// selection becomes 4.
		if (selectedIndex==index) selectedIndex=-1;
		else if (selectedIndex>index) selectedIndex--;
		itemsChanged();
	}

	public void removeItem(Object item)
	{
		// For an item not in the list, indexOf gives -1 and the call does nothing.
		removeItem(items.indexOf(item));
	}

	public void removeAllItems()
	{
		items.removeAllElements();
		selectedIndex=-1;
		itemsChanged();
	}

	/**
	 * Measures the items again and lays the list out again (through its scroll pane).
	 */
	protected void itemsChanged()
	{
		prefItemSize=null;
		super.itemsChanged();
	}

	// ---- selection

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public Object getSelectedItem()
	{
		return getItem(selectedIndex);
	}

	public Object[] getSelectedObjects()
	{
		Object item=getSelectedItem();
		return item!=null ? new Object[] {item} : null;
	}

	public void setSelectedIndex(int index)
	{
		// No ItemEvent is fired here; only a mouse press fires one.
		selectedIndex=(index>=0 && index<items.size()) ? index : -1;
		repaint();
	}

	public void setSelectedItem(Object item)
	{
		setSelectedIndex(items.indexOf(item));
	}

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		if (e.getID()==MouseEvent.MOUSE_PRESSED && isEnabled()) {
			requestFocus();
			int index=locationToIndex(e.getPoint());
			// Pressing the already selected item or empty space fires no event.
			if (index!=-1 && index!=selectedIndex) {
				setSelectedIndex(index);
				wingProcessItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getItem(index), ItemEvent.SELECTED));
			}
		}
	}

	// ---- geometry

	protected Dimension getItemSize()
	{
		Dimension d=prefItemSize;
		if (d==null) {
			// The returned value is discarded; the call comes before itemStyle is read.
			getStyle();
			Style st=itemStyle;
			d=new Dimension(0, 0);
			Object[] its=getItems();
			for (int i=0; i<its.length; i++) {
				Dimension s=getRenderer(its[i]).getItemSize(its[i], this, st, null);
				if (s.width>d.width) d.width=s.width;
				if (s.height>d.height) d.height=s.height;
			}
			// An empty list, or one whose items measure zero high, uses the font height, so rows
			// and scroll steps never become zero.
			if (d.height==0) d.height=getStyle().font.getHeight();
			prefItemSize=d;
		}
		return d;
	}

	private Object[] getItems()
	{
		// The snapshot is taken under the Vector's own lock. Measuring and painting loops then run
		// over a fixed array.
		synchronized (items) {
			Object[] its=new Object[items.size()];
			items.copyInto(its);
			return its;
		}
	}

	/**
	 * Grid columns for the width w (mode 1).
	 */
	private int columns(int w)
	{
		int iw=getItemSize().width;
		// For example, a width of 250 with 80-wide items gives 3 columns. A width smaller than one
		// item still gives 1.
		return (iw>0 && w>=iw) ? w/iw : 1;
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Dimension d=getItemSize();
		int n=items.size();
		if (mode!=1) return new Dimension(d.width, n*d.height);
		Container p=getParent();
		int w=p instanceof JViewport ? p.getWidth() : getWidth();
		// Before any width is known, the grid is made roughly square. With 10 items, 3 columns and
		// (10+2)/3 = 4 rows.
		int cols=w>0 ? columns(w) : Math.max(1, (int)Math.sqrt(n));
		return new Dimension(cols*d.width, (n+cols-1)/cols*d.height);
	}

	public Rectangle getItemBounds(int index)
	{
		Dimension d=getItemSize();
		if (mode!=1) return new Rectangle(0, index*d.height, getWidth(), d.height);
		int cols=columns(getWidth());
		// With 3 columns, index 7 lands in column 1, row 2.
		return new Rectangle(index%cols*d.width, index/cols*d.height, d.width, d.height);
	}

	/**
	 * The index of the item at p, or -1.
	 */
	public int locationToIndex(Point p)
	{
		Dimension d=getItemSize();
		if (p.x<0 || p.y<0 || d.height==0) return -1;
		int index=p.y/d.height;
		if (mode==1) {
			int cols=columns(getWidth());
			// A click to the right of the last full column hits no item.
			if (d.width==0 || p.x/d.width>=cols) return -1;
			index=index*cols+p.x/d.width;
		}
		// A point below the last item, or in a short last grid row, gives -1.
		return index<items.size() ? index : -1;
	}

	// ---- painting

	public void wingPaint(Graphics g)
	{
		getStyle();
		Object[] its=getItems();
		Rectangle clip=g.getClipBounds();
		for (int i=0; i<its.length; i++) {
			Rectangle r=getItemBounds(i);
			if (clip!=null && !clip.intersects(r)) continue;
			Style st=i==selectedIndex ? selectedStyle : itemStyle;
			// Grid items are passed alignment 1 (centred) and text position 1; row items are
			// passed alignment 0 (left) and text position 2.
			getRenderer(its[i]).drawItem(g, r.x, r.y, r.width, r.height, its[i], this, st, st.margin,
				mode==1 ? 1 : 0, mode==1 ? 1 : 2, null);
		}
	}

	// ---- Scrollable: in a scroll pane the icon grid wraps at the visible width

	/**
	 * In a scroll pane the list asks for at most 8 rows.
	 */
	public Dimension getPreferredScrollableViewportSize()
	{
		Dimension d=getPreferredSize();
		// For example, with 20-pixel items the viewport asks for at most 160 pixels.
		d.height=Math.min(d.height, 8*getItemSize().height);
		return d;
	}

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
	{
		Dimension d=getItemSize();
		// The minimum of 1 keeps scrolling moving even when items measure zero wide.
		return Math.max(1, orientation==SwingConstants.VERTICAL ? d.height : d.width);
	}

	public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
	{
		return orientation==SwingConstants.VERTICAL ? visible.height : visible.width;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		Container p=getParent();
		// The grid always tracks the width so that it rewraps. Row mode stretches only in a wider
		// viewport; otherwise it scrolls horizontally.
		return mode==1 || p instanceof JViewport && p.getWidth()>getPreferredSize().width;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		Container p=getParent();
		return p instanceof JViewport && p.getHeight()>getPreferredSize().height;
	}
}
