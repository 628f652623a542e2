package com.syretec.javux.wings.item;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingComponent;

/**
 * Draws items of a list, combo, tab or table. An item that implements it draws itself.
 * alignment 0/1/2 = left/centre/right, textPosition as in WingToolkit.drawLabel; context is
 * what the owner passes (a table passes the cell as Point(column,row)).
 */
public interface ItemRenderer
{
	public void drawItem(Graphics g, int x, int y, int w, int h, Object item, WingComponent owner, Style style,
		Insets margin, int alignment, int textPosition, Object context);

	public Dimension getItemSize(Object item, WingComponent owner, Style style, Object context);
}
