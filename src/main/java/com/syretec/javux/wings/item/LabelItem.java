package com.syretec.javux.wings.item;

import com.syretec.javux.wings.WingImage;

/**
 * Text (may hold '\n') with an optional icon. alignment and textPosition of -1 leave them to
 * whoever draws the item.
 */
public class LabelItem
{
	public String text;
	public WingImage icon;
	public Object userData;
	public int alignment=-1;
	public int textPosition=-1;

	public LabelItem(String text, WingImage icon)
	{
		this.text=text;
		this.icon=icon;
	}

	public LabelItem(String text, WingImage icon, Object userData)
	{
		this(text, icon);
		this.userData=userData;
	}

	public LabelItem(String text, WingImage icon, int alignment, int textPosition)
	{
		this(text, icon);
		this.alignment=alignment;
		this.textPosition=textPosition;
	}

	public String toString()
	{
		return text!=null ? text : "";
	}
}
