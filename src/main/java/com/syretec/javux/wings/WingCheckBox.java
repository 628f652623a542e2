/*
 * Draws and toggles a check box, radio button or tool-button toggle, chosen by kind. Clicks and
 * the space key go through toggle, which sets the state and then fires an ItemEvent that bubbles
 * to ancestor widgets. setSelected asks the RadioGroup, if any, to clear the other buttons before
 * setting its own flag.
 */
package com.syretec.javux.wings;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * kind 2: check box, 3: radio button, 4: a toggle shown as a tool button with the image of its
 * style (&lt;styleId&gt;.normal, .checked when selected). A user toggle fires an ItemEvent;
 * setSelected fires none.
 */
public class WingCheckBox extends WingComponent
{
	/**
	 * Side of the drawn box or circle in pixels; the preferred height is at least BOX+4, 17.
	 */
	private static final int BOX=13;

	private int kind;
	private String label;
	private boolean selected;
	private WingImage icon, checkedIcon;
	/**
	 * Set by RadioGroup.add; null when the button is in no group.
	 */
	RadioGroup group;

	public WingCheckBox(String label)
	{
		this(2);
		this.label=label;
	}

	public WingCheckBox(int kind)
	{
		this.kind=kind;
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
	}

	protected String getBaseStyleId()
	{
		// The tool toggle shares the button style.
		return kind==4 ? "button" : "checkbox";
	}

	public void loadSkin()
	{
		super.loadSkin();
		// Cleared first, so kinds 2 and 3, or a missing styleId, keep no images from an earlier
		// skin.
		icon=checkedIcon=null;
		if (kind==4 && styleId!=null) {
			icon=WingSkin.getImage(styleId, "normal", null);
			checkedIcon=WingSkin.getImage(styleId, "checked", icon);
		}
	}

	public void setLabel(String label)
	{
		this.label=label;
		if (isShowing()) revalidateAndRepaint();
		else invalidate();
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean b)
	{
		// The others are cleared before this flag is set; their setSelected(false) does not call
		// the group again.
		if (b && group!=null) group.select(this);
		selected=b;
		repaint();
	}

	public Object[] getSelectedObjects()
	{
		return selected ? new Object[]{label} : null;
	}

	/**
	 * The user's toggle: a radio button only turns on.
	 */
	private void toggle()
	{
		// A radio button that is on ignores the user and fires nothing; only selecting another
		// button in its group turns it off.
		if (kind==3 && selected) return;
		setSelected(!selected);
		// The event reads selected after setSelected, so it reports the new state.
		wingProcessItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, label,
			selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	protected void wingProcessMouseEvent(MouseEvent e)
	{
		if (e.getID()==MouseEvent.MOUSE_CLICKED && isEnabled()) {
			if (isFocusable()) requestFocus();
			toggle();
		}
	}

	protected void processKeyEvent(KeyEvent e)
	{
		// Consumed so the space acts once, then passed on to the key listeners.
		if (e.getID()==KeyEvent.KEY_PRESSED && e.getKeyCode()==KeyEvent.VK_SPACE && isEnabled()) {
			e.consume();
			toggle();
		}
		super.processKeyEvent(e);
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Style st=getStyle();
		Dimension d=WingToolkit.calcLabelSize(icon, label, st.font, st.margin, st.gap, this);
		// Sized like a push button: 8 pixels across and 4 down for the border, at least 16 by 16.
		if (kind==4) return new Dimension(Math.max(d.width+8, 16), Math.max(d.height+4, 16));
		// Takes back the gap added on the next line, so no gap is reserved without text.
		if (label==null || label.length()==0) d.width-=st.gap;
		return new Dimension(d.width+BOX+st.gap, Math.max(d.height, BOX+4));
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	protected void wingPaintBackground(Graphics g)
	{
		// A tool toggle is drawn darker while selected.
		paintBackground(g, kind==4 && selected);
	}

	public void wingPaint(Graphics g)
	{
		Style st=getStyle();
		Dimension d=getSize();
		Color fg=isEnabled() ? st.foreground : Color.gray;
		Color focus=hasFocus() ? (st.focus!=null ? st.focus : Color.gray) : null;
		if (kind==4) {
			WingToolkit.drawLabel(g, 4, 2, d.width-8, d.height-4, selected ? checkedIcon : icon, label, st.font, fg, focus,
				st.margin, st.gap, 1, 2, this);
			return;
		}
		int x=st.margin!=null ? st.margin.left : 0;
		// Centred vertically: a height of 21 gives y=4.
		int y=(d.height-BOX)/2;
		g.setColor(Color.white);
		if (kind==3) g.fillOval(x, y, BOX, BOX);
		else g.fillRect(x, y, BOX, BOX);
		g.setColor(Color.gray);
		// drawRect and drawOval cover width+1 pixels, hence BOX-1, to stay inside the filled area.
		if (kind==3) g.drawOval(x, y, BOX-1, BOX-1);
		else g.drawRect(x, y, BOX-1, BOX-1);
		if (selected) {
			g.setColor(fg);
			// Inset 3 on each side gives a 7-pixel dot.
			if (kind==3) g.fillOval(x+3, y+3, BOX-6, BOX-6);
			else {
				for (int i=0; i<2; i++) {
					// Each pass draws the tick from (x+3,y+5) down to (x+5,y+7) and up to
					// (x+9,y+3); the second pass, one pixel lower, makes it 2 pixels thick.
					g.drawLine(x+3, y+5+i, x+5, y+7+i);
					g.drawLine(x+5, y+7+i, x+9, y+3+i);
				}
			}
		}
		// The text starts after the box and gap; no margin is passed because the left margin
		// already placed the box.
		WingToolkit.drawLabel(g, x+BOX+st.gap, 0, d.width-x-BOX-st.gap, d.height, null, label, st.font, fg, focus,
			null, st.gap, 0, 2, this);
	}
}
