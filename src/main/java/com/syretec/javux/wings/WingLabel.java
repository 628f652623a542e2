/*
 * A non-focusable label whose size and drawing both come from WingToolkit helpers, using the font,
 * margin and gap of its "label" style. Any change to the text or icon goes through changed(),
 * which refreshes the layout.
 */
package com.syretec.javux.wings;

import java.awt.Dimension;
import java.awt.Graphics;

import com.syretec.javux.wings.item.LabelItem;

/**
 * Text (may hold '\n') and/or an icon; alignment 0/1/2 = left/centre/right.
 */
public class WingLabel extends WingComponent
{
	private String text;
	private WingImage icon;
	private int alignment;
	/**
	 * This is passed to drawLabel with the alignment. Only a LabelItem with a non-negative
	 * textPosition replaces it.
	 */
	private int textPosition=2;

	public WingLabel()
	{
		this(null, 0);
	}

	public WingLabel(String text)
	{
		this(text, 0);
	}

	public WingLabel(String text, int alignment)
	{
		this.text=text;
		this.alignment=alignment;
		setFocusable(false);
	}

	protected String getBaseStyleId()
	{
		return "label";
	}

	/**
	 * A plain-text label drops any icon set earlier by a LabelItem.
	 */
	public void setLabel(String text)
	{
		this.text=text;
		icon=null;
		changed();
	}

	public void setLabel(LabelItem item)
	{
		text=item!=null ? item.text : null;
		icon=item!=null ? item.icon : null;
		// A negative textPosition on the item keeps the current position.
		if (item!=null && item.textPosition>=0) textPosition=item.textPosition;
		changed();
	}

	private void changed()
	{
		// An unshown label is only invalidated, so its new size takes effect at the next layout.
		if (isShowing()) revalidateAndRepaint();
		else invalidate();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Style st=getStyle();
		return WingToolkit.calcLabelSize(icon, text, st.font, st.margin, st.gap, this);
	}

	/**
	 * Minimum and preferred sizes are equal, so a layout never squeezes the label below its
	 * content.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void wingPaint(Graphics g)
	{
		Style st=getStyle();
		Dimension d=getSize();
		WingToolkit.drawLabel(g, 0, 0, d.width, d.height, icon, text, st.font, st.foreground, null,
			st.margin, st.gap, alignment, textPosition, this);
	}
}
