/*
 * Shows the selected item of a list with a drop-down arrow, or a text field when editable. A mouse
 * press opens a popup Window holding a WingList and registers a global mouse listener; a pick in
 * the list, a press elsewhere, a second press on the combo or removal from the display closes
 * both. Picking sets the selection and fires an ItemEvent that bubbles to ancestor widgets.
 */
package com.syretec.javux.wings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;

import com.syretec.javux.wings.item.DefaultItemRenderer;
import com.syretec.javux.wings.item.ItemRenderer;

/**
 * Drop-down choice of items (String, LabelItem, WingImage, or an ItemRenderer that draws
 * itself). An editable combo has a text field for any value; its selected item is the text.
 * Picking an item in the drop-down fires an ItemEvent from the combo; selecting in code fires
 * none.
 */
public class WingCombo extends WingComponent
{
	/**
	 * Width of the arrow strip on the right; items and the field are laid out left of it.
	 */
	private static final int ARROW=16;

	protected Vector items=new Vector();
	protected int selectedIndex=-1;
	protected boolean editable;
	/**
	 * Exists only when editable, null otherwise.
	 */
	protected WingTextField field;
	protected ItemRenderer renderer=new DefaultItemRenderer();
	/**
	 * popup and outside are non-null only while the drop-down is open; openPopup sets both,
	 * closePopup clears both.
	 */
	private Window popup;
	private AWTEventListener outside;

	public WingCombo()
	{
		this(false);
	}

	public WingCombo(boolean editable)
	{
		this.editable=editable;
		if (editable) add(field=new WingTextField());
	}

	protected String getBaseStyleId()
	{
		return "field";
	}

	protected ItemRenderer getRenderer(Object item)
	{
		return item instanceof ItemRenderer ? (ItemRenderer)item : renderer;
	}

	public void addItem(Object item)
	{
		items.addElement(item);
		// Like a choice, a combo that had no items shows its first one.
		if (items.size()==1 && selectedIndex==-1) setSelectedIndex(0);
		invalidate();
		repaint();
	}

	public void removeAllItems()
	{
		items.removeAllElements();
		setSelectedIndex(-1);
		invalidate();
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 * The selected item; in an editable combo the text in its field.
	 */
	public Object getSelectedItem()
	{
		// An editable combo returns its text even when that text matches no item.
		if (editable) return field.getText();
		return (selectedIndex>=0 && selectedIndex<items.size()) ? items.elementAt(selectedIndex) : null;
	}

	public void setSelectedIndex(int index)
	{
		// An out-of-range index clears the selection: setSelectedItem with an unknown item passes
		// -1 from indexOf.
		selectedIndex=(index>=0 && index<items.size()) ? index : -1;
		// Keeps the field's text in step with the pick, empty when nothing is selected.
		if (editable) field.setText(selectedIndex>=0 ? items.elementAt(selectedIndex).toString() : "");
		repaint();
	}

	public void setSelectedItem(Object item)
	{
		setSelectedIndex(items.indexOf(item));
	}

	public Object[] getSelectedObjects()
	{
		Object item=getSelectedItem();
		return item!=null ? new Object[] {item} : null;
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		if (field!=null) field.setEnabled(b);
		repaint();
	}

	// ---- look and size

	private Style itemStyle()
	{
		// Works on a copy so the shared style is not changed.
		Style st=new Style();
		st.copyFrom(getStyle());
		// Items inside the combo get no background or border of their own.
		st.background=null;
		st.border=null;
		st.state=isEnabled() ? Style.NORMAL : Style.DISABLED;
		if (!isEnabled()) st.foreground=Color.gray;
		return st;
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Style st=itemStyle();
		Dimension d=editable ? field.getPreferredSize() : new Dimension(0, st.font.getHeight()+st.margin.top+st.margin.bottom);
		for (int i=0; i<items.size(); i++) {
			Object item=items.elementAt(i);
			Dimension s=getRenderer(item).getItemSize(item, this, st, null);
			if (s.width>d.width) d.width=s.width;
			if (s.height>d.height) d.height=s.height;
		}
		// Adds the arrow strip and a 1-pixel frame on each side: a widest item of 60x18 gives
		// 78x20.
		return new Dimension(d.width+ARROW+2, d.height+2);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void doLayout()
	{
		if (field!=null) field.setBounds(0, 0, getWidth()-ARROW, getHeight());
	}

	public void wingPaint(Graphics g)
	{
		int w=getWidth(), h=getHeight();
		// An editable combo shows its field, so no item is drawn.
		if (!editable && selectedIndex>=0 && selectedIndex<items.size()) {
			Style st=itemStyle();
			Object item=items.elementAt(selectedIndex);
			getRenderer(item).drawItem(g, 1, 1, w-ARROW-2, h-2, item, this, st, st.margin, 0, 2, null);
		}
		// the arrow
		g.setColor(isEnabled() ? getStyle().getForeground(Color.black) : Color.gray);
		int x=w-ARROW+3, y=h/2-2;
		// Five rows, row i running from x+i to x+8-i, give lines of 9, 7, 5, 3 and 1 pixels: a
		// downward triangle.
		for (int i=0; i<5; i++) g.drawLine(x+i, y+i, x+ARROW-8-i, y+i);
	}

	// ---- the drop-down

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		// Only presses count, so a second press on the combo closes an open drop-down.
		if (e.getID()!=MouseEvent.MOUSE_PRESSED || !isEnabled()) return;
		if (popup!=null) closePopup();
		else openPopup();
	}

	protected void openPopup()
	{
		Window owner=SwingUtilities.getWindowAncestor(this);
		// Without a window ancestor or any items, nothing opens.
		if (owner==null || items.size()==0) return;
		final WingList list=new WingList();
		list.setStyleId(styleId);
		for (int i=0; i<items.size(); i++) list.addItem(items.elementAt(i));
		list.setSelectedIndex(selectedIndex);
		list.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				int index=list.locationToIndex(e.getPoint());
				// A press outside every row is ignored.
				if (index==-1) return;
				closePopup();
				// Fires only on a change; an editable combo also fires when its typed text differs
				// from the item, even at the same index.
				if (index!=selectedIndex || editable && !field.getText().equals(items.elementAt(index).toString())) {
					setSelectedIndex(index);
					wingProcessItemEvent(new ItemEvent(WingCombo.this, ItemEvent.ITEM_STATE_CHANGED, items.elementAt(index), ItemEvent.SELECTED));
				}
			}
		});
		WingScrollPane scroll=new WingScrollPane(list);
		popup=new Window(owner);
		popup.add(scroll);
		// Up to 10 rows are shown: with rows 18 pixels high and 25 items the height is
		// 18*10+4=184.
		int h=list.getItemSize().height*Math.min(items.size(), 10)+4;
		Point p=getLocationOnScreen();
		// Opens right below the combo, at least as wide as it.
		popup.setBounds(p.x, p.y+getHeight(), Math.max(getWidth(), scroll.getPreferredSize().width), h);
		popup.setVisible(true);
		// A press anywhere outside the drop-down closes it.
		outside=new AWTEventListener() {
			public void eventDispatched(AWTEvent ev)
			{
				if (ev.getID()!=MouseEvent.MOUSE_PRESSED || popup==null) return;
				Component c=(Component)ev.getSource();
				// Presses on the combo itself are left to wingProcessMouseEvent, which closes the
				// drop-down on its own.
				if (SwingUtilities.getWindowAncestor(c)!=popup && c!=popup && !SwingUtilities.isDescendingFrom(c, WingCombo.this))
					closePopup();
			}
		};
		// This listener sees mouse events of the whole application until closePopup removes it.
		Toolkit.getDefaultToolkit().addAWTEventListener(outside, AWTEvent.MOUSE_EVENT_MASK);
	}

	protected void closePopup()
	{
		// Both checks skip when nothing is open, so repeated calls do nothing more.
		if (outside!=null) Toolkit.getDefaultToolkit().removeAWTEventListener(outside);
		outside=null;
		if (popup!=null) popup.dispose();
		popup=null;
	}

	public void removeNotify()
	{
		// Closing here disposes the popup and drops the global listener when the combo leaves the
		// display.
		closePopup();
		super.removeNotify();
	}
}
