package com.syretec.javux.wings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A progress bar (orientation 0 = horizontal, 1 = vertical) with a text on it. Its styles are
 * h.progress and h.progress.bar (v. when vertical), their images &lt;style&gt;.normal; the style
 * id "noimage" draws it from colours only.
 */
public class WingProgress extends WingComponent
{
	private int orientation;
	private String text;
	private int value;
	private Style barStyle;
	private WingImage image, barImage;

	public WingProgress(int orientation)
	{
		this.orientation=orientation;
		setFocusable(false);
	}

	protected String getBaseStyleId()
	{
		return orientation==0 ? "h.progress" : "v.progress";
	}

	public void loadSkin()
	{
		super.loadSkin();
		String base=getBaseStyleId();
		barStyle=WingSkin.getStyle(styleId!=null ? styleId+".bar" : null, base+".bar");
		if (barStyle.background==null) barStyle.background=Color.blue.darker();
		image=barImage=null;
		if (!"noimage".equals(styleId)) {
			image=WingSkin.getImage(base, "normal", null);
			barImage=WingSkin.getImage(base+".bar", "normal", null);
		}
	}

	public void setText(String text)
	{
		this.text=text;
		repaint();
	}

	/**
	 * value: 0..100
	 */
	public void setValue(int value)
	{
		this.value=value;
		repaint();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet()) return super.getPreferredSize();
		Style st=getStyle();
		Dimension d=WingToolkit.calcLabelSize(null, "100%", st.font, st.margin, st.gap, this);
		return orientation==0 ? new Dimension(200, d.height+4) : new Dimension(d.width+4, 200);
	}

	public void wingPaint(Graphics g)
	{
		Style st=getStyle();
		Dimension d=getSize();
		if (image!=null) image.drawImage(g, 0, 0, d.width, d.height, this);
		int v=Math.max(0, Math.min(100, value));
		int x=0, y=0, w=d.width, h=d.height;
		if (orientation==0) w=w*v/100;
		else {
			h=h*v/100;
			y=d.height-h;
		}
		if (text!=null)
			WingToolkit.drawLabel(g, 0, 0, d.width, d.height, null, text, st.font, st.foreground, null,
				st.margin, st.gap, 1, 2, this);
		if (w>0 && h>0) {
			// the bar, and the part of the text on it in the bar's colour
			Graphics g2=g.create();
			g2.clipRect(x, y, w, h);
			WingToolkit.drawBackground(g2, 0, 0, d.width, d.height, barStyle, this);
			if (barImage!=null) barImage.drawImage(g2, 0, 0, d.width, d.height, this);
			if (text!=null)
				WingToolkit.drawLabel(g2, 0, 0, d.width, d.height, null, text, st.font, barStyle.foreground, null,
					st.margin, st.gap, 1, 2, this);
			g2.dispose();
		}
	}
}
