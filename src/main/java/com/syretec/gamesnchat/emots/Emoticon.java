/*
 * Holds one emoticon's image and its display text, which EmoticonSet fills in.
 */
package com.syretec.gamesnchat.emots;

import com.syretec.javux.wings.WingImage;

public class Emoticon {
	String		text;
	WingImage	image;
	
	public WingImage getImage() {
		return	image;
	}
	
	public String getText() {
		return	text;
	}
}
