package com.syretec.javux.wings;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * A fully loaded image. With a tile mode set, drawImage repeats the image instead of stretching
 * it: TILE_VERT repeats it down, TILE_HORZ across, and TILE_END starts the repeat at the bottom or
 * right end (BannerPanel: 6 = left strip, 2 = right strip, 8 = top and bottom strips).
 */
public class WingImage
{
	public static final int TILE_VERT=2;
	public static final int TILE_END=4;
	public static final int TILE_HORZ=8;

	private static final Container tracker=new Container();

	protected Image image;
	protected int width;
	protected int height;
	protected int tile;

	public WingImage(Image image)
	{
		this.image=image;
		waitFor(image);
		width=image.getWidth(null);
		height=image.getHeight(null);
	}

	/**
	 * The part (x,y,w,h) of src as an image of its own.
	 */
	public WingImage(WingImage src, int x, int y, int w, int h)
	{
		BufferedImage bi=new BufferedImage(w>0 ? w : 1, h>0 ? h : 1, BufferedImage.TYPE_INT_ARGB);
		Graphics g=bi.getGraphics();
		g.drawImage(src.image, 0, 0, w, h, x, y, x+w, y+h, null);
		g.dispose();
		image=bi;
		width=w;
		height=h;
		tile=src.tile;
	}

	public Image getImage()
	{
		return image;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setTile(int mode)
	{
		tile=mode;
	}

	public void drawImage(Graphics g, int x, int y, ImageObserver obs)
	{
		g.drawImage(image, x, y, obs);
	}

	public void drawImage(Graphics g, int x, int y, int w, int h, ImageObserver obs)
	{
		if (tile==0 || width<=0 || height<=0) {
			g.drawImage(image, x, y, w, h, obs);
			return;
		}
		int tw=(tile & TILE_HORZ)!=0 ? width : w;
		int th=(tile & TILE_VERT)!=0 ? height : h;
		if (tw<=0 || th<=0) return;
		Shape clip=g.getClip();
		g.clipRect(x, y, w, h);
		// With TILE_END the last tile ends flush with the right/bottom edge.
		int x0=(tile & TILE_END)!=0 && (tile & TILE_HORZ)!=0 ? x+w-((w+tw-1)/tw)*tw : x;
		int y0=(tile & TILE_END)!=0 && (tile & TILE_VERT)!=0 ? y+h-((h+th-1)/th)*th : y;
		for (int ty=y0; ty<y+h; ty+=th)
			for (int tx=x0; tx<x+w; tx+=tw)
				g.drawImage(image, tx, ty, tw, th, obs);
		g.setClip(clip);
	}

	/**
	 * Draws the image scaled to (w,h) with smooth interpolation.
	 */
	public void drawSmoothImage(Graphics g, int x, int y, int w, int h, ImageObserver obs)
	{
		if (g instanceof Graphics2D) {
			Graphics2D g2=(Graphics2D)g;
			Object old=g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(image, x, y, w, h, obs);
			if (old!=null) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, old);
		}
		else g.drawImage(image, x, y, w, h, obs);
	}

	/**
	 * Decodes an image (GIF, JPEG, PNG) and waits until it is loaded; null if it can't be read.
	 */
	public static Image loadImage(byte[] data)
	{
		if (data==null || data.length==0) return null;
		Image img=Toolkit.getDefaultToolkit().createImage(data);
		if (!waitFor(img)) return null;
		return img;
	}

	static boolean waitFor(Image img)
	{
		if (img instanceof BufferedImage) return true;
		MediaTracker mt=new MediaTracker(tracker);
		mt.addImage(img, 0);
		try {
			mt.waitForID(0);
		}
		catch (InterruptedException e) {
		}
		boolean ok=!mt.isErrorID(0) && img.getWidth(null)>=0;
		mt.removeImage(img);
		return ok;
	}
}
