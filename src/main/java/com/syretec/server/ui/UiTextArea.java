/*
 * Holds multi-line text and shows it either as a text pane inside a scroll pane or as an HTML
 * textarea. The value may stay null until set; setValue keeps a GUI pane that already exists in
 * sync.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingFont;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingTextPane;

import java.awt.Dimension;

/**
 * Multi-line text field inside a scroll pane.
 */
public class UiTextArea extends UiField {
    private final int cols;
    private final int rows;
    private String value;
    private WingTextPane guiField;
    private WingScrollPane guiScroll;

    public UiTextArea (String formName, int _cols, int _rows) {
        super(formName);
        cols = _cols;
        rows = _rows;
    }

    public WingComponent getComponent (boolean now) {
        if (guiField == null && now) {
            WingTextPane field = new WingTextPane();
            WingScrollPane scroll = new WingScrollPane(field);
            // The font is read after loadSkin; if no font is available, the scroll pane keeps its
            // default size.
            field.loadSkin();
            WingFont font = field.getWingFont();
            if (font != null) {
                // The size is in font units; for example, an 8-pixel "0" and 40 columns give 8 *
                // 42 = 336 pixels wide, and a 16-pixel line height with 5 rows gives 96 high.
                Dimension scroller =
                    new Dimension(
                        font.stringWidth("0") * (cols +2),
                        font.getHeight() * (rows +1));
                scroll.setPreferredSize(scroller);
            }
            field.setText(value);
            guiField = field;
            guiScroll = scroll;
            field.setEnabled(initialEnable);
            field.setVisible(fixedVisible);
        }
        // Returns the scroll pane, not the text pane; guiField only serves as the built-once flag.
        return guiScroll;
    }

    public String getHtml () {
        // The value is escaped by value(), which keeps its newlines, before it goes between the tags.
        return "<textarea class='ui_textfield' name='" +formName +"' cols='" +cols +
               "' rows='" +rows +"'>" +value(value) +"</textarea>";
    }

    public String getValue () {
        return ne(value);
    }

    public void setValue (String newValue) {
        value = newValue;
        if (guiField != null) {
            guiField.setText(value);
        }
    }

    public void setComponentValues () {
        // Reads guiField without a null check, so the area must already have been built by
        // getComponent(true).
        value = guiField.getText();
    }
}
