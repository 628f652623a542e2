/*
 * Wraps another field between two coloured banner strips whose text and colours come from a
 * ChatMessage style. The GUI path hands the wrapped component to a BannerPanel. The HTML path
 * emits a three-row table whose strips use a background image under the page's resource path, and
 * getHtmlResource then writes that image either as the style's custom bytes or as a bundled GIF
 * whose palette is recoloured. Value updates are passed straight on to the wrapped field.
 */
package com.syretec.server.ui;

import com.syretec.gamesnchat.BannerPanel;
import com.syretec.gamesnchat.ChatMessage;
import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.code.CodeUrl;
import com.syretec.javux.wings.WingComponent;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Wraps a field between two colored banner strips.
 */
public class UixBannerPanel extends UiField {
    private final UiField context;
    /**
     * Becomes part of the banner image path in the HTML, res/page/<page>/banner.top.<n>.gif.
     */
    private final String page;
    private BannerPanel guiPanel;
    private ChatMessage bannerStyle = new ChatMessage();
    /**
     * Recomputed on every HTML render so the image URL changes each time.
     */
    private int cacheBuster;

    public UixBannerPanel (UiField _context, String _page) {
        super(null);
        context = _context;
        page = _page;
    }

    // gui impl.

    public WingComponent getComponent (boolean now) {
        if (guiPanel == null && now) {
            // Builds the wrapped field's component at once, whatever now is, before wrapping it.
            guiPanel = new BannerPanel(context.getComponent(true),15);
            guiPanel.setBanner(bannerStyle);
        }
        return guiPanel;
    }

    // html impl.

    private static String scolor6 (int c) {
        // Keeps only the low 24 bits, so alpha is dropped; for example, 0x80ff0000 becomes
        // #ff0000.
        return "#" +CodeUrl.toHexString(c & 0xffffff,6);
    }

    public String getHtml () {
        // Short text is doubled once, e.g. 20 characters become 40; the default "&nbsp;" counts as
        // 6 characters and becomes 12.
        String bannerText = (bannerStyle.text != null) ? value(bannerStyle.text) :
                        "&nbsp;";
        if (bannerText.length() < 35) {
            bannerText = bannerText +bannerText;
        }
        // Non-breaking spaces keep the strip text on one line.
        bannerText = StringFuns.replaceAll(bannerText, " ", "&nbsp;");
        // The low 20 bits of the clock give values from 0 to 1048575.
        cacheBuster = (int)System.currentTimeMillis() & 0xfffff;
        //
        // generate banner by using a horizontally-repeating image whose colors
        // are modulated to match 'bannerStyle'.
        //
        String style1 =
            "background: url(res/page/"+page+"/banner.top."+cacheBuster+".gif) repeat-x"
            +";color:"
            +scolor6(bannerStyle.foreground)
            +";font-size:16px;font-style:italic;font-weight:bold";
        // Both strips use the same style and text, with the wrapped field's HTML in the middle
        // row.
        return
            "<table border='0' width='100%'>" +
            "<tr><td style='"+style1+"' align='center'>"+bannerText+"</td></tr>"+
            "<tr><td align='center'>"+context.getHtml()+"</td></tr>" +
            "<tr><td style='"+style1+"' align='center'>"+bannerText+"</td></tr>"+
            "</table>";
    }

    public void setHtmlValues (SortMap values, SortMap postData) {
        context.setHtmlValues(values,postData);
    }

    public void setComponentValues () {
        context.setComponentValues();
    }

    /**
     * Updates a live GUI banner at once; the HTML path picks up the new style on its next render.
     */
    public void setBannerStyle (ChatMessage bannerStyle) {
        this.bannerStyle = bannerStyle;
        if (guiPanel != null) {
            guiPanel.setBanner(bannerStyle);
        }
    }

    /**
     * Writes the banner strip image: the custom image of 'bannerStyle' if set,
     * else the bundled shape with its hue & brightness adjusted
     * according to 'bannerStyle'.
     */
    public void getHtmlResource (String path, OutputStream os, Class resClass) {
        URL resHorizShape = resClass.getResource("/res/bannershape_h.gif");
        // Without the bundled shape nothing is written, even when the style carries custom image
        // data.
        if (resHorizShape == null) return;
        try {
            if (bannerStyle.data != null) {
                // use a custom image
                os.write(bannerStyle.data);
            } else {
                // set default image shape to custom color
                InputStream is = resHorizShape.openStream();
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                // The whole GIF is read into memory one byte at a time so its palette can be
                // changed before it is written out.
                for (int c; (c = is.read()) != -1;) ba.write(c);
                is.close();
                byte[] pixels = ba.toByteArray();
                // GIF-specific: the global color table follows the 13-byte header.
                int offset = 13;
                // Each gradient colour replaces palette entry i at 3 bytes per entry, so the
                // palette must have at least pattern.length entries.
                int[] pattern = BannerPanel.GRADIENT_COLORS;
                Color bc = new Color(bannerStyle.color);
                float[] bchsb = Color.RGBtoHSB(bc.getRed(),bc.getGreen(),bc.getBlue(),null);
                for (int i = 0; i < pattern.length; i ++) {
                    Color c = new Color(pattern[i]);
                    float[] hsb = Color.RGBtoHSB(c.getRed(),c.getGreen(),c.getBlue(),null);
                    // Hue and saturation come from the banner colour, while brightness shifts by
                    // the banner's brightness minus 0.5 and is clamped to [0, 1]; for example, 0.6
                    // with a banner of 0.8 becomes 0.9, and with a banner of 0.2 becomes 0.3.
                    hsb[0] = bchsb[0];
                    hsb[1] = bchsb[1];
                    hsb[2] = (float)(hsb[2] + bchsb[2] -0.5);
                    if (hsb[2] < 0) hsb[2] = 0;
                    if (hsb[2] > 1) hsb[2] = 1;
                    c = new Color(Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]));
                    // Each byte cast keeps only the low 8 bits of its colour channel.
                    pixels[offset +(i*3) +0] = (byte)(c.getRGB() >> 16);
                    pixels[offset +(i*3) +1] = (byte)((c.getRGB() >> 8) & 0xff);
                    pixels[offset +(i*3) +2] = (byte)(c.getRGB() & 0xff);
                }
                os.write(pixels);
            }
        } catch (IOException e) {
        }
    }
}
