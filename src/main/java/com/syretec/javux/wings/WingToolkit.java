/*
 * Measures and draws labels made of an optional icon and text that may span several lines, and
 * paints a style's background and border. calcLabelSize and drawLabel both go through textSize
 * (widest line by line count times font height) and contentSize (icon and text side by side or
 * stacked, with the gap between them only when both exist). A null font falls back to a 12-point
 * Dialog font. the() gives one shared instance, created on first use.
 */
package com.syretec.javux.wings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.Vector;

/**
 * Drawing helpers shared by the widgets and item renderers.
 * Label layout: alignment 0/1/2 = left/centre/right; textPosition 0/1/2 = text left of the
 * icon, below it, right of it. Text may hold several lines separated by '\n'.
 */
public class WingToolkit
{
	private static WingToolkit instance;

	static final WingFont DEFAULT_FONT=new WingFont("Dialog", 0, 12, false, true);

	/**
	 * Synchronized so that two first calls at once still create only one instance.
	 */
	public static synchronized WingToolkit the()
	{
		if (instance==null) instance=new WingToolkit();
		return instance;
	}

	/**
	 * A colour from 0xaarrggbb; a value with no alpha bits at all is taken as opaque 0xrrggbb.
	 */
	public Color createColor(int argb)
	{
		// For example, 0x336699 becomes opaque, while 0x80336699 keeps 0x80 as its alpha.
		if ((argb & 0xff000000)==0) return new Color(argb);
		return new Color(argb, true);
	}

	/**
	 * For example, "a\nb\n" gives {"a", "b", ""}, so a trailing newline adds an empty line to the
	 * height. An empty string gives one empty line.
	 */
	static String[] splitLines(String text)
	{
		Vector v=new Vector();
		int p=0;
		while (true) {
			int q=text.indexOf('\n', p);
			if (q<0) { v.addElement(text.substring(p)); break; }
			v.addElement(text.substring(p, q));
			p=q+1;
		}
		String[] lines=new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	private static Dimension textSize(String text, WingFont font)
	{
		// A zero size means "no text" to contentSize, so no gap is added.
		if (text==null) return new Dimension(0, 0);
		if (font==null) font=DEFAULT_FONT;
		String[] lines=splitLines(text);
		int w=0;
		for (int i=0; i<lines.length; i++) w=Math.max(w, font.stringWidth(lines[i]));
		return new Dimension(w, lines.length*font.getHeight());
	}

	private static Dimension contentSize(WingImage icon, Dimension ts, int gap, int textPosition)
	{
		int iw=icon!=null ? icon.getWidth() : 0;
		int ih=icon!=null ? icon.getHeight() : 0;
		if (icon==null || ts.width==0 && ts.height==0) return new Dimension(Math.max(iw, ts.width), Math.max(ih, ts.height));
		// Icon 16x16, text 40x14 and gap 4 give 40x34 when stacked, and 60x16 side by side.
		if (textPosition==1) return new Dimension(Math.max(iw, ts.width), ih+gap+ts.height);
		return new Dimension(iw+gap+ts.width, Math.max(ih, ts.height));
	}

	public static Dimension calcLabelSize(WingImage icon, String text, WingFont font, Insets margin, int gap, Component c)
	{
		Dimension ts=textSize(text, font);
		// Always measured with the text to the right of the icon, whatever position drawLabel is
		// later given.
		Dimension d=contentSize(icon, ts, gap, 2);
		if (margin!=null) {
			d.width+=margin.left+margin.right;
			d.height+=margin.top+margin.bottom;
		}
		return d;
	}

	public static void drawLabel(Graphics g, int x, int y, int w, int h, WingImage icon, String text, WingFont font,
		Color fg, Color focus, Insets margin, int gap, int alignment, int textPosition, Component c)
	{
		if (font==null) font=DEFAULT_FONT;
		if (margin!=null) {
			x+=margin.left;
			y+=margin.top;
			w-=margin.left+margin.right;
			h-=margin.top+margin.bottom;
		}
		Dimension ts=textSize(text, font);
		Dimension cs=contentSize(icon, ts, gap, textPosition);
		// For example, w=100, a content width of 60 and alignment 1 give cx=x+20. The content is
		// always centred vertically.
		int cx=alignment==1 ? x+(w-cs.width)/2 : alignment==2 ? x+w-cs.width : x;
		int cy=y+(h-cs.height)/2;
		int tx=cx, ty=cy+(cs.height-ts.height)/2;
		if (icon!=null) {
			int ix=cx, iy=cy+(cs.height-icon.getHeight())/2;
			if (ts.width>0 || ts.height>0) {
				if (textPosition==1) {
					ix=cx+(cs.width-icon.getWidth())/2;
					iy=cy;
					tx=cx+(cs.width-ts.width)/2;
					ty=cy+icon.getHeight()+gap;
				}
				else if (textPosition==0) {
					// The text stays at cx and the icon moves past it.
					ix=cx+ts.width+gap;
				}
				else tx=cx+icon.getWidth()+gap;
			}
			icon.drawImage(g, ix, iy, c);
		}
		if (text!=null) {
			String[] lines=splitLines(text);
			g.setColor(fg!=null ? fg : (c!=null ? c.getForeground() : Color.black));
			int fh=font.getHeight(), asc=font.getAscent();
			for (int i=0; i<lines.length; i++) {
				int lw=font.stringWidth(lines[i]);
				int lx=alignment==1 ? tx+(ts.width-lw)/2 : alignment==2 ? tx+ts.width-lw : tx;
				// The baseline of line i is ty+i*fh plus the ascent.
				font.drawString(g, lines[i], lx, ty+i*fh+asc);
			}
			if (focus!=null && ts.width>0) {
				g.setColor(focus);
				// The focus frame sits one pixel outside the text block.
				g.drawRect(tx-1, ty-1, ts.width+1, ts.height+1);
			}
		}
	}

	public static void drawBackground(Graphics g, int x, int y, int w, int h, Style style, Component c)
	{
		if (style==null) return;
		if (style.background!=null) {
			g.setColor(style.background);
			g.fillRect(x, y, w, h);
		}
		if (style.border!=null) {
			g.setColor(style.border);
			// Uses w-1 and h-1 so the border stays inside the filled area.
			g.drawRect(x, y, w-1, h-1);
		}
	}
}
