/*
 * Draws a colour as an item: the style's background and border first, then the colour filling the
 * area inside the margin. Its size is two font heights wide and one high, plus the margins.
 */
package com.syretec.javux.wings.extra;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingToolkit;
import com.syretec.javux.wings.item.ItemRenderer;

/**
 * A colour as an item (of a WingCombo): draws itself as a swatch.
 */
public class ColorItemBox implements ItemRenderer
{
	public Color color;

	public ColorItemBox(Color color)
	{
		this.color=color;
	}

	public void drawItem(Graphics g, int x, int y, int w, int h, Object item, WingComponent owner, Style style,
		Insets margin, int alignment, int textPosition, Object context)
	{
		WingToolkit.drawBackground(g, x, y, w, h, style, owner);
		g.setColor(color);
		// Here margin must not be null.
		g.fillRect(x+margin.left, y+margin.top, w-margin.left-margin.right, h-margin.top-margin.bottom);
	}

	public Dimension getItemSize(Object item, WingComponent owner, Style style, Object context)
	{
		// A font height of 14 and margins of 2 give 32x18.
		int fh=style.getFont(owner.getWingFont()).getHeight();
		Insets m=style.margin;
		return new Dimension(2*fh+m.left+m.right, fh+m.top+m.bottom);
	}
}
