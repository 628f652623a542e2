package com.syretec.javux.wings.text;

import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingImage;

/**
 * An image in a WingTextPane. It stands for its text (e.g. the emoticon's ":-)") in getText and
 * takes that many positions; without text it takes one position, a space.
 */
public class ImageNode
{
	public WingImage image;
	public String text;
	public Style style;

	public ImageNode(WingImage image, String text, Style style)
	{
		this.image=image;
		this.text=text;
		this.style=style;
	}

	public String getText()
	{
		return (text!=null && text.length()>0) ? text : " ";
	}
}
