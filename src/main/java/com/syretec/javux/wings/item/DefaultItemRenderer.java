/*
 * Splits an item into an icon and text, then hands them to WingToolkit to measure and draw. A
 * LabelItem gives both, a WingImage gives only an icon, any other object gives its toString()
 * text, and null gives nothing.
 */
package com.syretec.javux.wings.item;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingToolkit;

/**
 * Draws String, LabelItem, WingImage and any other item by its toString(), over the style's
 * background.
 */
public class DefaultItemRenderer implements ItemRenderer
{
	public void drawItem(Graphics g, int x, int y, int w, int h, Object item, WingComponent owner, Style style,
		Insets margin, int alignment, int textPosition, Object context)
	{
		WingToolkit.drawBackground(g, x, y, w, h, style, owner);
		WingImage icon=null;
		String text=null;
		if (item instanceof LabelItem) {
			LabelItem li=(LabelItem)item;
			icon=li.icon;
			text=li.text;
			// A value of -1 keeps the alignment and text position passed in by the caller.
			if (li.alignment>=0) alignment=li.alignment;
			if (li.textPosition>=0) textPosition=li.textPosition;
		}
		else if (item instanceof WingImage) icon=(WingImage)item;
		else if (item!=null) text=item.toString();
		// The focus colour is passed only when the FOCUS bit is set, so the focus frame is drawn
		// only then. A null margin falls back to the style's margin.
		WingToolkit.drawLabel(g, x, y, w, h, icon, text, style.getFont(owner.getWingFont()),
			style.getForeground(owner.getForeground()), (style.state & Style.FOCUS)!=0 ? style.focus : null,
			margin!=null ? margin : style.margin, style.gap, alignment, textPosition, owner);
	}

	public Dimension getItemSize(Object item, WingComponent owner, Style style, Object context)
	{
		WingImage icon=null;
		String text=null;
		if (item instanceof LabelItem) {
			icon=((LabelItem)item).icon;
			text=((LabelItem)item).text;
		}
		else if (item instanceof WingImage) icon=(WingImage)item;
		else if (item!=null) text=item.toString();
		// Measures with the style's margin and with the text to the right of the icon, so a
		// LabelItem's text position does not change the size.
		return WingToolkit.calcLabelSize(icon, text, style.getFont(owner.getWingFont()), style.margin, style.gap, owner);
	}
}
