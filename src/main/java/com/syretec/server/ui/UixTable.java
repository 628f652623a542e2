/*
 * Shows rows of string values under column titles, either as a Wing table or as an HTML table.
 * setValues stores the titles and a Vector of String[] rows and, once the Wing table exists,
 * rebuilds its columns and rows. getComponent creates the table on first use and replays the
 * stored values into it, so setValues may be called before or after the component is built.
 */
package com.syretec.server.ui;

import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingTable;

import java.util.Vector;

/**
 * table of values wrapper
 *
 */
public class UixTable extends UiField {

    private String[] columns;
    private WingTable table;
    private WingScrollPane scroll;
    private Vector values;

    public UixTable() {
        super(null);
    }

    @Override
    public WingComponent getComponent(boolean forModify) {
        if (table == null) {
            WingTable table = new WingTable();
            table.setStyleId("js.sql");
            table.setRowHeight(-2);
            this.table = table;
            scroll = new WingScrollPane(this.table);
            scroll.setVerticalScrollBarPolicy(2);
            setValues(columns, values);
        }
        return scroll;
    }

    @Override
    public String getHtml() {

        // Nothing is rendered unless both titles and rows are set.
        if (this.columns == null || this.values == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        sb.append("<table width='100%' cellspacing='1'>");

        // nazvy sloupcu ...
        sb.append("<tr>");
        for (int c = 0; c < this.columns.length; c++) {
            sb.append("<td class='ui_table'>");
            sb.append(html(this.columns[c]));
            sb.append("</td>\n");
        }
        sb.append("</tr>");

        // rows ...
        for (int r = 0; r < values.size(); r++) {
            // Each row prints its own cells, so a row shorter or longer than the title list still
            // renders all of its values.
            String vals[] = (String[]) values.elementAt(r);
            sb.append("<tr>");
            for (int c = 0; c < vals.length; c++) {
                sb.append("<td class='ui_table'>");
                sb.append(html(vals[c]));
                sb.append("</td>\n");
            }
            sb.append("</tr>");
        }

        sb.append("</table>");
        
        return sb.toString();
        
    }

    @Override
    public void setComponentValues() {
    }
    
    public void setValues(String columns[], Vector values) {
        
        this.columns = columns;
        this.values = values;

        // Null arguments are still stored, so getHtml renders nothing, but an existing Wing table
        // keeps its previous columns and rows.
        if(columns == null || values == null) return;
        
        if (table != null) {
            table.setColumnCount(columns.length);
            for (int i = 0; i < columns.length; i++) {
                table.setColumnTitle(columns[i], i);
                table.setColumnWidth(0, i);
            }
            // Old rows are removed before the new ones are added, so repeated calls replace the
            // contents rather than append to them.
            table.removeAllRows();
            for (int i = 0; i < values.size(); i++) {
                table.addRow(values.elementAt(i));
            }
        }
    }

}
