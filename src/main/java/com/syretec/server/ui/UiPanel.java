/*
 * Shows a two-dimensional grid of child fields either as a lazily built grid-bag panel or as
 * nested HTML tables, and passes value updates on to every non-null child. The GUI path and the
 * HTML path work out the same layout on their own: the widest row sets the column count, the last
 * cell of a shorter row spans the columns left over, and a cell with no alignment of its own is
 * right-aligned when it is the first of several and left-aligned otherwise. With TITLE_BORDER the
 * grid is wrapped under a label whose text comes from setLabel. Rows must be non-null arrays, but
 * cells may be null.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * A panel with a group of fields arranged in a 2D grid.
 */
public class UiPanel extends UiField {
    /**
     * Border styles pick the GUI style ids and HTML classes; only TITLE_BORDER adds the label
     * strip above the grid.
     */
    public static final int
        NO_BORDER = 0,
        BORDER = 1,
        TITLE_BORDER = 2;

    /**
     * Rows may differ in length; a null cell stays an empty slot in the layout.
     */
    private final UiField[][] fields;
    /**
     * Cached once built; with TITLE_BORDER this is the outer wrapper rather than the grid itself.
     */
    private WingPanel guiPanel;
    /**
     * Only assigned in the TITLE_BORDER case, so setLabel can change live text only for titled
     * panels.
     */
    private WingLabel guiLabel;
    private final int borderStyle;
    private String label;
    private final int gap;
    private final int margin;

    /**
     * Uses no border, a gap of 4 between cells and a margin of 8 around the outer edge.
     */
    public UiPanel (UiField[][] _fields) {
        super(null);
        fields = _fields;
        borderStyle = NO_BORDER;
        gap = 4;
        margin = 8;
    }

    public UiPanel (UiField[][] _fields, int _borderStyle, int _gap, int _margin) {
        super(null);
        fields = _fields;
        borderStyle = _borderStyle;
        gap = _gap;
        margin = _margin;
    }

    /**
     * The stored label is used by later GUI builds and by every HTML render; a GUI label that
     * already exists is also updated.
     */
    public void setLabel (String _label) {
        label = _label;
        if (guiLabel != null) guiLabel.setLabel(_label);
    }

    // gui impl.

    public WingComponent getComponent (boolean now) {
        // The component is built at most once, and only when now is true; until then the method
        // returns null.
        if (guiPanel == null && now) {
            // maxCols is the length of the widest row, which the gridwidth rule below needs.
            int maxCols = 0;
            for (int row = 0; row < fields.length; row ++) {
                if (fields[row].length > maxCols) {
                    maxCols = fields[row].length;
                }
            }
            WingPanel panel = new WingPanel(new GridBagLayout());
            panel.setStyleId((borderStyle == TITLE_BORDER) ? "js.border3" :
                (borderStyle == BORDER) ? "js.border1" :
                null);
            // One constraints object is reused for every cell, so each property is set again per
            // cell and nothing carries over from the previous cell.
            GridBagConstraints c = new GridBagConstraints();
            for (int row = 0; row < fields.length; row ++) {
                int ncols = fields[row].length;
                for (int col = 0; col < ncols; col ++) {
                    UiField field = fields[row][col];
                    // alignment: 1 = left, 2 = right, other = center
                    int align =
                        (col == 0 && ncols > 1) ? 2 : 1;
                          // by default, the first of several cells is right-aligned, others left-aligned
                    if (field != null) {
                        // A non-zero field alignment replaces the default of right for the first
                        // of several cells and left otherwise.
                        if (field.alignment != 0) {
                            align = field.alignment;
                        }
                    }
                    c.anchor = 
                        (align == 1) ? GridBagConstraints.WEST :
                        (align == 2) ? GridBagConstraints.EAST :
                        GridBagConstraints.CENTER;
                    c.gridy = row;
                    c.gridx = col;
                    // The last cell in a row fills out to maxCols; for example, with maxCols 3 a
                    // two-cell row gives its second cell (col 1) a width of 2.
                    c.gridwidth = (col == ncols - 1) ? (maxCols - col) : 1;
                    // Outer edges get the margin, while cells get the gap only on their bottom and
                    // right, so neighbouring cells are separated by a single gap.
                    c.insets = new Insets (
                        (row == 0) ? margin : 0,
                        (col == 0) ? margin : 0,
                        (row == fields.length - 1) ? margin : gap,
                        (col == ncols - 1) ? margin : gap);
                    int fill = (field != null) ? field.fill : GridBagConstraints.NONE;
                    int fillWeight = (field != null) ? field.fillWeight : 0;
                    // Weights come from fillWeight while the stretch mode comes from fill, so a
                    // field can stretch inside its cell without taking any spare room; BOTH gives
                    // a weight of 1.0 in both directions.
                    double wx =
                        (fillWeight == GridBagConstraints.HORIZONTAL ||
                          fillWeight == GridBagConstraints.BOTH) ? 1.0 : 0.0;
                    double wy = 
                        (fillWeight == GridBagConstraints.VERTICAL ||
                          fillWeight == GridBagConstraints.BOTH) ? 1.0 : 0.0;
                    c.fill = fill;
                    c.weightx = wx;
                    c.weighty = wy;

                    // A null field or a null child component leaves its slot empty; gridx and
                    // gridy are set explicitly, so later cells keep their places.
                    WingComponent component =
                        (field != null) ? field.getComponent(now) : null;
                    if (component != null) {
                        panel.add(component, c);
                    }
                }
            }
            // The title label goes to NORTH of a BorderLayout wrapper with the grid in CENTER, and
            // the wrapper becomes the cached component.
            if (borderStyle == TITLE_BORDER) {
                WingLabel label;
                WingPanel outer = new WingPanel(new BorderLayout());
                outer.add((label = new WingLabel(this.label, 1)),
                    BorderLayout.NORTH);
                label.setStyleId("js.border2");
                outer.add(panel, BorderLayout.CENTER);
                panel = outer;
                guiLabel = label;
            }
            guiPanel = panel;
        }
        return guiPanel;
    }

    // html impl.

    public String getHtml () {
        // A hidden panel renders as nothing at all.
        if (!isFixedVisible()) {
            return "";
        }
        int maxCols = 0;
        for (int row = 0; row < fields.length; row ++) {
            if (fields[row].length > maxCols) {
                maxCols = fields[row].length;
            }
        }
        // Returns early for an empty grid or one with only empty rows, which also keeps the
        // divisions by maxCols and fields.length below from dividing by zero.
        if (maxCols == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        final String outerClass = (borderStyle == TITLE_BORDER) ? "ui_panel23out" :
            (borderStyle == BORDER) ? "ui_panel1out" : "";
        // The outer table spans the full width when the panel's own fill or fillWeight is
        // horizontal or both.
        String outerWidth = 
            (fillWeight == GridBagConstraints.HORIZONTAL || fillWeight == GridBagConstraints.BOTH ||
             fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH) ?
            " width='100%' " : "";
        sb.append("<table ");
        sb.append(outerWidth);
        sb.append("border='0' cellspacing='0' cellpadding='");
        // The padding is margin minus gap because the inner table's cellspacing adds the gap back;
        // with the defaults, 4 + 4 reaches the margin of 8.
        sb.append(margin - gap);
        sb.append("' class='");
        sb.append(outerClass);
        sb.append("'>");
        if (borderStyle == TITLE_BORDER) {
            sb.append("<tr><td class='ui_panel2' align='center'>");
            sb.append(html(label));
            sb.append("</td></tr>\n");
            sb.append("<tr><td class='ui_panel3'>\n");
        } else {
            sb.append("<tr><td>\n");
        }
        sb.append("<table width='100%' border='0' cellspacing='");
        sb.append(gap);
        sb.append("' >\n");
        // Whole-number percentages per column and per row; for example, 3 columns give 33.
        int colFill = 100 / maxCols;
        int rowFill = 100 / fields.length;
        for (int row = 0; row < fields.length; row ++) {
            sb.append("<tr>\n");
            int ncols = fields[row].length;
            for (int col = 0; col < ncols; col ++) {
                UiField field = fields[row][col];
                if (field != null && !field.isFixedVisible()) {
                    // hidden fields leave a blank cell
                    field = null;
                }
                int align =
                    (col == 0 && ncols > 1) ? 2 : 1;
                      // by default, the first of several cells is right-aligned, others left-aligned
                if (field != null) {
                    if (field.alignment != 0) {
                        align = field.alignment;
                    }
                }
                String salign =
                    (align == 1) ? "left" :
                    (align == 2) ? "right" :
                    "center";
                // Matches the GUI gridwidth rule: with maxCols 3 and a one-cell row, that cell
                // gets colspan 3.
                int colspan =
                    (ncols < maxCols && col == ncols -1) ?
                    (maxCols -ncols +1):
                    1;
                int fillWeight = (field != null) ? field.fillWeight : 0;
                String fillAttr = "";
                if (fillWeight == GridBagConstraints.HORIZONTAL || fillWeight == GridBagConstraints.BOTH) {
                    // The width grows with the span; for example, colspan 2 in a 3-column grid
                    // gives 66%.
                    fillAttr = " width='" +(colspan * colFill) +"%' ";
                }
                if (fillWeight == GridBagConstraints.VERTICAL || fillWeight == GridBagConstraints.BOTH) {
                    fillAttr += " height='" +rowFill +"%' ";
                }
                if (colspan > 1) {
                    sb.append("<td "+fillAttr+"colspan='" +colspan +"' align='" +salign +"'>");
                } else {
                    sb.append("<td "+fillAttr+"align='" +salign +"'>");
                }
                if (field != null) {
                    // The child's HTML is inserted exactly as the child returns it.
                    sb.append(field.getHtml());
                }
                sb.append("</td>\n");
            }
            sb.append("</tr>\n");
        }
        sb.append("</table></td></tr></table>\n");
        return sb.toString();
    }

    /**
     * Goes row by row over the grid and forwards to every non-null cell, including cells that are
     * currently hidden.
     */
    public void setHtmlValues (SortMap values, SortMap postData) {
        for (int row = 0; row < fields.length; row ++) {
            for (int col = 0; col < fields[row].length; col ++) {
                if (fields[row][col] != null) {
                    fields[row][col].setHtmlValues(values, postData);
                }
            }
        }
    }

    /**
     * Pulls values from each non-null child's GUI component in the same row-by-row order.
     */
    public void setComponentValues () {
        for (int row = 0; row < fields.length; row ++) {
            for (int col = 0; col < fields[row].length; col ++) {
                if (fields[row][col] != null) {
                    fields[row][col].setComponentValues();
                }
            }
        }
    }
}
