/*
 * Wraps an AWT font with an underline flag and a text-antialias flag. It measures text through one
 * shared off-screen Graphics, so sizes can be computed before any component is shown. drawString
 * applies the font and the antialias hint to the caller's Graphics, then draws the underline
 * itself.
 */
package com.syretec.javux.wings;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * An AWT font plus an underline and an antialias flag. Metrics need no component.
 */
public class WingFont
{
	/**
	 * Created on the first getFontMetrics call and kept for every later measurement of any
	 * WingFont.
	 */
	private static Graphics measure;

	protected Font font;
	protected boolean underline;
	protected boolean antialias;

	public WingFont(String name, int awtStyle, int size, boolean underline, boolean antialias)
	{
		this(new Font(name, awtStyle, size), underline, antialias);
	}

	public WingFont(Font font, boolean underline, boolean antialias)
	{
		this.font=font;
		this.underline=underline;
		this.antialias=antialias;
	}

	public Font getFont()
	{
		return font;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public boolean isAntialias()
	{
		return antialias;
	}

	/**
	 * The 1x1 ARGB image serves only as a source of a Graphics; its pixels are never used.
	 */
	public synchronized FontMetrics getFontMetrics()
	{
		if (measure==null) measure=new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics();
		return measure.getFontMetrics(font);
	}

	public int getHeight()
	{
		return getFontMetrics().getHeight();
	}

	public int getAscent()
	{
		return getFontMetrics().getAscent();
	}

	public int stringWidth(String s)
	{
		return getFontMetrics().stringWidth(s);
	}

	/**
	 * Draws s with its baseline at y.
	 */
	public void drawString(Graphics g, String s, int x, int y)
	{
		g.setFont(font);
		// Only a Graphics2D takes the hint. The hint is left set on g after the call.
		if (g instanceof Graphics2D)
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.drawString(s, x, y);
		// The underline sits one pixel below the baseline and spans the measured width. For
		// example, x=10 and a width of 40 draw from 10 to 49.
		if (underline) g.drawLine(x, y+1, x+stringWidth(s)-1, y+1);
	}
}
