/*
 * Wraps one content component in a panel whose borders show the current chat banner as strips 24
 * pixels thick. setBanner stores the message and starts a background thread (run) that builds a
 * top strip, a bottom strip rotated 180 degrees and two rotated side strips. That thread swaps the
 * strips in under the panel lock and repaints. doLayout picks which edges get a strip from the
 * space around the content and the caller's edge flags, recording them in edgeMask, which
 * wingPaint reads. A press within one margin of any edge, on a banner that has a link, becomes an
 * ActionEvent carrying the link, and the same link is the tooltip.
 */
package com.syretec.gamesnchat;

import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingFont;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingToolkit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class BannerPanel extends WingPanel implements Runnable {
    /**
     * Row colours for the 24-pixel-high text strip, one entry per row (24 entries). run() takes
     * each entry's brightness, shifts it by the banner colour's brightness minus 0.5, and replaces
     * its hue and saturation with the banner colour's.
     */
    public static final int[] GRADIENT_COLORS = new int[] { 6710886, 9013641, 11316396, 13619151, 15000804, 14540253, 14079702, 13553358, 13092807, 12632256, 12105912, 11645361, 11184810, 10658466, 10197915, 9671571, 9211020, 8684676, 8224125, 7697781, 7237230, 6710886, 6184542, 6184542 };
    private static final int BORDER_SIZE = 24;
    private final WingComponent content;
    /**
     * Strip thickness: zero until the first doLayout, which sets it to 24. Painting and mouse hit
     * testing both use it.
     */
    private int margin;
    private ChatMessage banner;
    private WingImage leftImage;
    private WingImage rightImage;
    private WingImage topImage;
    private WingImage bottomImage;
    /**
     * Edges that currently get a strip, as bits: 8 top, 4 bottom, 2 left, 1 right, as wingPaint
     * reads them. Only doLayout sets it.
     */
    private int edgeMask;
    /**
     * Caller's allowed edges, in the same bit layout; doLayout uses all four edges only when all
     * four bits are set.
     */
    private final int edgeFlags;
    /**
     * True while a render thread is running. Reads and writes happen under the panel lock, so
     * setBanner and the end of run() start at most one thread at a time.
     */
    private boolean rendering;

    /**
     * The content is added as a child that doLayout positions by hand, and it gets the default
     * cursor of its own, separate from the cursor run() sets on the panel.
     */
    public BannerPanel(WingComponent content, int edgeFlags) {
        super(null);
        this.content = content;
        this.edgeFlags = edgeFlags;
        this.add(content);
        this.content.setCursor(Cursor.getDefaultCursor());
    }

    // 按可用空间决定在哪几条边上画 banner
    public void doLayout() {
        // spareWidth and spareHeight are the room left after the content's preferred size and a
        // strip on both sides. For example, a 300x200 panel with 200x100 content gives 300-200-48
        // = 52 and 200-100-48 = 52, so with all flags set every edge gets a strip.
        Dimension size = this.getSize();
        Dimension preferred = this.content.getPreferredSize();
        this.margin = 24;
        int spareWidth = size.width - preferred.width - 2 * this.margin;
        int spareHeight = size.height - preferred.height - 2 * this.margin;
        int minEdges = 4;
        int fullEdges = 6;
        if (spareWidth >= 0 && spareHeight >= 0 && (this.edgeFlags & 15) == 15) {
            this.content.setBounds(this.margin, this.margin, size.width - 2 * this.margin, size.height - 2 * this.margin);
            this.edgeMask = 15;
        } else if ((spareWidth >= spareHeight || (this.edgeFlags & 12) != 12) && (this.edgeFlags & 3) != 0) {
            // Left/right pair, chosen when spare width is at least spare height or the top/bottom
            // bits aren't both set, provided a left or right bit is set. Both strips need a width
            // of six margins (144); four margins (96) fit only the left strip, which shifts the
            // content right by one margin; anything narrower gets no strips.
            if (size.width >= fullEdges * this.margin) {
                this.content.setBounds(this.margin, 0, size.width - 2 * this.margin, size.height);
                this.edgeMask = 3;
            } else if (size.width >= minEdges * this.margin) {
                this.content.setBounds(this.margin, 0, size.width - this.margin, size.height);
                this.edgeMask = 2;
            } else {
                this.content.setBounds(0, 0, size.width, size.height);
                this.edgeMask = 0;
            }
        } else if (size.height >= fullEdges * this.margin) {
            // Top/bottom pair, reached whenever the left/right test fails, including when no edge
            // bit is set at all. The same 144 and 96 thresholds apply to the height, and only the
            // top strip (8) is kept in the middle case.
            this.content.setBounds(0, this.margin, size.width, size.height - 2 * this.margin);
            this.edgeMask = 12;
        } else if (size.height >= minEdges * this.margin) {
            this.content.setBounds(0, this.margin, size.width, size.height - this.margin);
            this.edgeMask = 8;
        } else {
            this.content.setBounds(0, 0, size.width, size.height);
            this.edgeMask = 0;
        }

    }

    public Dimension getPreferredSize() {
        // Asks for room for a strip on all four sides, whatever edgeFlags allows.
        Dimension preferred = this.content.getPreferredSize();
        return new Dimension(preferred.width + 48, preferred.height + 48);
    }

    public synchronized void wingPaint(Graphics graphics) {
        // Nothing is drawn until run() publishes images. All four are assigned together under this
        // lock, so a non-null topImage means every strip is set.
        if (this.topImage != null) {
            Dimension size = this.getSize();
            // With all four edges, each strip is one margin short at one end, so the strips take
            // turns covering the corners. The top strip covers the top-left corner, the right
            // strip the top-right, the bottom strip the bottom-right, and the left strip the
            // bottom-left.
            if (this.edgeMask == 15) {
                this.leftImage.drawImage(graphics, 0, this.margin, this.margin, size.height - this.margin, null);
                this.rightImage.drawImage(graphics, size.width - this.margin, 0, this.margin, size.height - this.margin, null);
                this.topImage.drawImage(graphics, 0, 0, size.width - this.margin, this.margin, null);
                this.bottomImage.drawImage(graphics, this.margin, size.height - this.margin, size.width - this.margin, this.margin, null);
            } else {
                // Otherwise each strip whose bit is in edgeMask spans its full side.
                if ((this.edgeMask & 8) != 0) {
                    this.topImage.drawImage(graphics, 0, 0, size.width, this.margin, null);
                }

                if ((this.edgeMask & 4) != 0) {
                    this.bottomImage.drawImage(graphics, 0, size.height - this.margin, size.width, this.margin, null);
                }

                if ((this.edgeMask & 2) != 0) {
                    this.leftImage.drawImage(graphics, 0, 0, this.margin, size.height, null);
                }

                if ((this.edgeMask & 1) != 0) {
                    this.rightImage.drawImage(graphics, size.width - this.margin, 0, this.margin, size.height, null);
                }
            }
        }

        super.wingPaint(graphics);
    }

    public synchronized void setBanner(ChatMessage banner) {
        // Null and the same object again are ignored. A new message that arrives while a thread
        // runs doesn't start a second thread; that thread's loop condition or final check picks it
        // up.
        if (banner != null && banner != this.banner) {
            this.banner = banner;
            if (!this.rendering) {
                this.rendering = true;
                (new Thread(this)).start();
            }

        }
    }

    // 在后台线程中生成四条边的图片, banner 在生成过程中变了就重新生成
    public void run() {
        // Each pass works on a snapshot in current. A break (no text and no data, an image that
        // won't load, or createImage returning null) leaves the previous strips in place and goes
        // to the final block.
        ChatMessage current;
        do {
            current = this.banner;
            if (current == null) {
                break;
            }

            // The strip thickness matches margin and the 24 rows of GRADIENT_COLORS.
            int height = 24;
            int width;
            Image image;
            if (current.text != null) {
                WingFont font = new WingFont("Dialog", 3, 16, false, true);
                Insets insets = new Insets(0, 0, 0, 0);
                // The text's width in this font sets the strip length; a zero width becomes 1 so
                // createImage gets a positive size.
                Dimension labelSize = WingToolkit.calcLabelSize(null, current.text, font, insets, 0, this);
                width = labelSize.width;
                if (width <= 0) {
                    width = 1;
                }

                // If no image can be created, the pass ends without new strips.
                image = this.createImage(width, height);
                if (image == null) {
                    break;
                }

                Graphics graphics = image.getGraphics();
                Color baseColor = new Color(current.color);
                // The alpha byte of the banner colour is kept apart here and put back on every
                // gradient row, because the HSB conversion drops it.
                int alpha = current.color & -16777216;
                float[] baseHsb = Color.RGBtoHSB(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), null);
                graphics.setColor(this.getBackground());
                graphics.fillRect(0, 0, width, height);

                // 按 banner 的颜色给渐变着色
                for(int row = 0; row < GRADIENT_COLORS.length; ++row) {
                    Color gradientColor = new Color(GRADIENT_COLORS[row]);
                    float[] hsb = Color.RGBtoHSB(gradientColor.getRed(), gradientColor.getGreen(), gradientColor.getBlue(), null);
                    hsb[0] = baseHsb[0];
                    hsb[1] = baseHsb[1];
                    // Worked example: a banner brightness of 0.8 adds 0.3 to every row, so a row
                    // at 0.6 becomes 0.9; the result is then clamped to 0..1.
                    hsb[2] = (float)((double)hsb[2] + (double)baseHsb[2] - 0.5D);
                    if (hsb[2] < 0.0F) {
                        hsb[2] = 0.0F;
                    }

                    if (hsb[2] > 1.0F) {
                        hsb[2] = 1.0F;
                    }

                    // HSBtoRGB returns full alpha, so that byte is masked off before the banner's
                    // alpha is ORed in.
                    graphics.setColor(WingToolkit.the().createColor(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 16777215 | alpha));
                    graphics.fillRect(0, row, width, 1);
                }

                // style is drawn one pixel down-right and fontSize one pixel up-left, each only
                // when non-zero. handleBannerPacket stores the shadow and hilight colours in these
                // two fields.
                if (current.style != 0) {
                    WingToolkit.drawLabel(graphics, 1, 1, width, height, null, current.text, font, WingToolkit.the().createColor(current.style), null, insets, 0, 1, 0, this);
                }

                if (current.fontSize != 0) {
                    WingToolkit.drawLabel(graphics, -1, -1, width, height, null, current.text, font, WingToolkit.the().createColor(current.fontSize), null, insets, 0, 1, 0, this);
                }

                // The foreground text goes on last, on top of both offset passes.
                WingToolkit.drawLabel(graphics, 0, 0, width, height, null, current.text, font, WingToolkit.the().createColor(current.foreground), null, insets, 0, 1, 0, this);
                graphics.dispose();
                new WingImage(image);
            } else {
                // Image banners use the loaded image itself as the top strip; its width sets the
                // strip length and the height stays 24.
                if (current.data == null) {
                    break;
                }

                image = WingImage.loadImage(current.data);
                if (image == null) {
                    break;
                }

                width = image.getWidth(null);
            }

            // flipped becomes the bottom strip.
            Image flipped = this.createImage(width, height);
            if (flipped == null) {
                break;
            }

            Graphics flippedGraphics = flipped.getGraphics();
            Image leftRotated = this.createImage(height, width);
            Graphics leftGraphics = leftRotated.getGraphics();
            Image rightRotated = this.createImage(height, width);
            Graphics rightGraphics = rightRotated.getGraphics();

            // 逐像素生成旋转 180 度, 左边和右边用的图片
            for(int y = 0; y < height; ++y) {
                for(int x = 0; x < width; ++x) {
                    // Each destination pixel is copied from one source pixel. Bottom (x,y) takes
                    // (width-1-x, height-1-y); left column y, row x takes (width-1-x, y); right
                    // column y, row x takes (x, height-1-y). For example, with width 100, the left
                    // strip's top row shows source column 99.
                    flippedGraphics.drawImage(image, x, y, x + 1, y + 1, width - x - 1, height - y - 1, width - x, height - y, null);
                    leftGraphics.drawImage(image, y, x, y + 1, x + 1, width - x - 1, y, width - x, y + 1, null);
                    rightGraphics.drawImage(image, y, x, y + 1, x + 1, x, height - y - 1, x + 1, height - y, null);
                }
            }

            flippedGraphics.dispose();
            leftGraphics.dispose();
            rightGraphics.dispose();
            WingImage top = new WingImage(image);
            WingImage bottom = new WingImage(flipped);
            WingImage left = new WingImage(leftRotated);
            WingImage right = new WingImage(rightRotated);
            left.setTile(WingImage.TILE_END | WingImage.TILE_VERT);
            right.setTile(WingImage.TILE_VERT);
            top.setTile(WingImage.TILE_HORZ);
            bottom.setTile(WingImage.TILE_HORZ);
            // All four strips are swapped in under the same lock that wingPaint holds, so a paint
            // never mixes strips from two banners.
            synchronized (this) {
                this.leftImage = left;
                this.rightImage = right;
                this.bottomImage = bottom;
                this.topImage = top;
            }
            // Cursor type 12 is Cursor.HAND_CURSOR, shown when the current banner has a link.
            if (this.getLinkUrl() != null) {
                this.setCursor(Cursor.getPredefinedCursor(12));
            } else {
                this.setCursor(Cursor.getDefaultCursor());
            }

            this.repaint();
        } while(current != this.banner);

        // rendering is cleared and rechecked under the lock. If setBanner stored a newer message
        // after the loop's last check, while it still saw rendering as true, it started no thread,
        // so one is started here; otherwise that banner would never be rendered.
        synchronized (this) {
            this.rendering = false;
            if (this.banner != null && this.banner != current) {
                this.rendering = true;
                (new Thread(this)).start();
            }
        }
    }

    private String getLinkUrl() {
        ChatMessage current = this.banner;
        // The link travels in the message's sender field, where handleBannerPacket puts the
        // packet's link; null means no link.
        return current != null ? current.sender : null;
    }

    // 在边上按下鼠标时, 以链接发出 ActionEvent
    public void wingProcessMouseEvent(MouseEvent event) {
        // 501 is MouseEvent.MOUSE_PRESSED. The edge test uses margin on all four sides, whichever
        // strips edgeMask shows, and the event goes on to the superclass either way.
        if (event.getID() == 501) {
            String link = this.getLinkUrl();
            if (link != null) {
                Point point = event.getPoint();
                Dimension size = this.getSize();
                if (point.x < this.margin || point.y < this.margin || point.x > size.width - this.margin || point.y > size.height - this.margin) {
                    // 1001 is ActionEvent.ACTION_PERFORMED, with the link as the action command.
                    this.wingProcessActionEvent(new ActionEvent(this, 1001, link));
                }
            }
        }

        super.wingProcessMouseEvent(event);
    }

    public Object getTooltipAt(int x, int y) {
        return this.getLinkUrl();
    }
}
