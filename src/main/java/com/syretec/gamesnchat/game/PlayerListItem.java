/*
 * Renders one player row in a list: setContent stores a title, icon and subtitle, builds a
 * multi-line LabelItem and precomputes displayText, which is the title (or player name) shortened
 * to 16 characters by abbreviate. drawItem and getItemSize take their text and icon from these
 * stored fields rather than from the item argument. So setContent must run before the row is
 * measured or drawn, since until then displayText and subtitle are null. The row shows the icon
 * and name on the left and the subtitle on the right, one pixel apart.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingToolkit;
import com.syretec.javux.wings.item.ItemRenderer;
import com.syretec.javux.wings.item.LabelItem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

public class PlayerListItem implements ItemRenderer {
    public final String playerName;
    public WingImage icon;
    private String title, subtitle, displayText;
    public LabelItem label;
    
    public PlayerListItem(String playerName) {
        this.playerName = playerName;
    } // PlayerListItem constructor


    /**
     * A null title keeps the previously set title, while icon and subtitle are always replaced,
     * null included. Example: title "Host", name "bob", subtitle "online" gives label text
     * "Host\nbob\nonline"; with no title ever set it is "bob\nonline".
     */
    public void setContent(String title, WingImage icon, String subtitle) {
        if (title != null)
            this.title = title;
        this.icon = icon;
        this.subtitle = subtitle;
        
        String text = "";
        if (this.title != null)
            text += this.title + "\n";
        text += playerName + "\n" + subtitle;
        label = new LabelItem(text, icon);
        displayText = abbreviateName(16);
    } // setContent()

    
    /**
     * Returns text unchanged when it fits in displaySize characters; otherwise the result is
     * displaySize + 1 characters, or possibly shorter after an '@' cut.
     */
    public static String abbreviate(String text, int displaySize) {
        if (text.length() > displaySize) {
            // With a '~' after the first character and a short enough tail, the part from '~' on is
            // kept and the front is shortened. Example: "abcdefghij~xyz" at size 10 gives
            // "abcd...~xyz", 11 characters, always displaySize + 1.
            int cut = text.indexOf('~', 1);
            if (cut != -1 && cut >= text.length() - displaySize + 2)
                text = text.substring(0, cut - (text.length() - displaySize + 2)) + "..." +
                        text.substring(cut);
            else {
                // Without a usable '~' tail, everything from the first '@' on is dropped, and a
                // remainder still too long keeps displaySize - 2 characters plus "...". Example at
                // size 10: "player@host" becomes "player" and "abcdefghijkl" becomes
                // "abcdefgh...".
                cut = text.indexOf('@');
                if (cut != -1)
                    text = text.substring(0, cut);
                if (text.length() > displaySize)
                    text = text.substring(0, displaySize - 2) + "...";
            } //if
        } //if
        return text;
    } // abbreviate()


    /**
     * A title, once set, takes precedence over playerName for the shown and abbreviated name.
     */
    public String getName() { return (title != null ? title : playerName); }
    
    public String abbreviateName(int displaySize) { return abbreviate(getName(), displaySize); }
    
    
    // ItemRenderer methods

    public void drawItem(Graphics graphics, int x, int y, int width, int height, Object item,
            WingComponent client, Style style, Insets margin, int selectOp,
            int columnWidth, Object hints) {
        WingToolkit.drawBackground(graphics, x, y, width, height, style, client);
        // Both parts are measured with style.margin; the name fits beside the subtitle only if
        // their widths plus a one-pixel gap fit in width, the same sum getItemSize reports.
        Dimension namePart = WingToolkit.calcLabelSize(this.icon, displayText, style.getFont(client.getWingFont()), style.margin, style.gap, client);
        Dimension datePart = WingToolkit.calcLabelSize(null, subtitle, style.getFont(client.getWingFont()), style.margin, style.gap, client);
        // When too narrow, the subtitle is dropped and the name label gets the whole row;
        // otherwise the name gets width minus the subtitle and gap, and the subtitle is drawn at
        // its measured width against the right edge.
        if (namePart.width + datePart.width + 1 > width)
            WingToolkit.drawLabel(graphics, x, y, width, height, this.icon, displayText, style.getFont(client.getWingFont()),
                style.getForeground(client.getForeground()), style.focus, margin, style.gap, 0, 2, client);
        else {
            WingToolkit.drawLabel(graphics, x, y, width - datePart.width - 1, height, this.icon, displayText, style.getFont(client.getWingFont()),
                    style.getForeground(client.getForeground()), style.focus, margin, style.gap, 0, 2, client);
            WingToolkit.drawLabel(graphics, x + width - datePart.width, y, datePart.width, height, null, subtitle, style.getFont(client.getWingFont()),
                    style.getForeground(client.getForeground()), style.focus, margin, style.gap, 2, 2, client);
        } //if
    } // drawItem()


    public Dimension getItemSize(Object item, WingComponent client, Style style, Object hints) {
        Dimension namePart = WingToolkit.calcLabelSize(this.icon, displayText, style.getFont(client.getWingFont()), style.margin, style.gap, client);
        Dimension datePart = WingToolkit.calcLabelSize(null, subtitle, style.getFont(client.getWingFont()), style.margin, style.gap, client);
        // Width is the sum of both parts plus the one-pixel gap and height is the taller part, so
        // a row given this width draws both labels in drawItem.
        namePart.width += datePart.width + 1;
        if (namePart.height < datePart.height)
            namePart.height = datePart.height;
        return namePart;
    } // getItemSize()

    
    public boolean imageUpdate(Image img, int x, int y, int width, int height, int flags, Object item, WingComponent client, Style style, Rectangle dest) {
        return false;
    }
    // ItemRenderer methods
    
} // class PlayerListItem
