package com.syretec.javux.wings;

import java.awt.Color;
import java.awt.Insets;

/**
 * Look of a widget or an item: font, colours, margin and gap, all optional. The skin gives every
 * widget its effective style (WingSkin.getStyle). state holds state bits: in the style passed to
 * a renderer the states of the item drawn, in an overlay ("top") style the states it applies to.
 */
public class Style
{
	public static final int NORMAL=0x01;
	public static final int DISABLED=0x02;
	public static final int FOCUS=0x10;
	public static final int SELECTED=0x40;

	public WingFont font;
	public Color foreground;
	public Color background;
	public Color border;
	public Color focus;
	public Insets margin;
	public int gap;
	public int state;

	public Style()
	{
	}

	public void copyFrom(Style s)
	{
		font=s.font;
		foreground=s.foreground;
		background=s.background;
		border=s.border;
		focus=s.focus;
		margin=s.margin;
		gap=s.gap;
		state=s.state;
	}

	/**
	 * Takes over what s sets (its non-null fields and a non-zero gap); the rest stays.
	 */
	public void mergeFrom(Style s)
	{
		if (s.font!=null) font=s.font;
		if (s.foreground!=null) foreground=s.foreground;
		if (s.background!=null) background=s.background;
		if (s.border!=null) border=s.border;
		if (s.focus!=null) focus=s.focus;
		if (s.margin!=null) margin=s.margin;
		if (s.gap!=0) gap=s.gap;
	}

	public WingFont getFont(WingFont fallback)
	{
		return font!=null ? font : fallback;
	}

	public Color getForeground(Color fallback)
	{
		return foreground!=null ? foreground : fallback;
	}
}
