/*
 * Shows the server instance's log either as a single-column Wing table or as paged HTML. The
 * table's model reads the line count and each line from the instance's log on every call, so
 * refreshLog only has to repaint and scroll to the last row. The HTML view prints 100 lines
 * starting at startLine, which setHtmlValues takes from the start_line request parameter, below a
 * row of page links built by pageLink.
 */
package com.syretec.server.ui;

import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.log.JavuRandomAccessLog;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingTable;
import com.syretec.javux.wings.table.DefaultTableModel;
import com.syretec.server.instance.JavuServerInstance;

import java.awt.Rectangle;

/**
 * server log wrapper
 *
 */
public class UixServerLog extends UiField {

    /**
     * Request parameter naming the first line of the page; the generated page links carry it too.
     */
    private static final String START_LINE = "start_line";
    
    /**
     * Lines per HTML page.
     */
    private static final int PAGE_LINES = 100;

    WingTable table;
    
    WingScrollPane scroll;

    private final JavuServerInstance instance;

    private String label;
    
    /**
     * First line shown by getHtml; every setHtmlValues call resets it to 0 unless the request
     * carries a number.
     */
    private int startLine;

    public UixServerLog(JavuServerInstance instance) {
        super(null);
        this.instance = instance;
    }

    @Override
    public WingComponent getComponent(boolean forModify) {
        if (table == null) {
            WingTable table = new WingTable(new LogTableModel());
            table.setStyleId("js.log");
            table.setColumnCount(1);
            table.setSelectionMode(1);
            table.setRowHeight(-1);
            // A label set through setLabel before the table existed is applied here as the column
            // title.
            table.setColumnTitle(label, 0);
            this.table = table;
            scroll = new WingScrollPane(this.table);
            scroll.setVerticalScrollBarPolicy(2);
            refreshLog();
        }
        return scroll;
    }

    private String pageLink(int page) {
        // Only the page beginning exactly at startLine counts as current and is shown bold. The
        // other links carry their page's first line plus a timestamp, so each URL differs.
        if (page*PAGE_LINES == startLine) {
            return "<b>["+(page+1)+"]</b>";
        }
        return "<a href='?"+START_LINE+"="+(page*PAGE_LINES)+"&hash="+System.currentTimeMillis()+"'>" + (page+1) + "</a> \n";
    }
    
    @Override
    public String getHtml() {
        
        int count = instance.getServerLog().getLineCount();
        
        StringBuffer sb = new StringBuffer();

        int maxpages = 10;

        int page = 0; 
        
        int activeBlockSize = 5;

        // FIRST LINKS ...
        int cnt = (count + (PAGE_LINES - 1)) / PAGE_LINES;
        // Links come in up to three runs: the first ten pages, the current page with five on
        // either side, and the last ten, with ' ... ' wherever a run skips pages; cnt is the page
        // count rounded up. With 5000 lines and startLine 2500 this gives shown pages 1-10, 21-31
        // and 41-50.
        for (int i = 0; i < maxpages && i < cnt; i++) {
            sb.append(pageLink(page));
            page++;
        }
        if (page < ((startLine/PAGE_LINES)-activeBlockSize)) {
            sb.append(" ... \n");
            page = ((startLine/PAGE_LINES)-activeBlockSize);
        }
        
        // ACTIVE PAGE BLOCK...
        while (page < ((startLine/PAGE_LINES) + activeBlockSize + 1) && page < cnt) {
            sb.append(pageLink(page));
            page++;
        }

        // The runs never repeat a page because page only moves forward; with few pages the three
        // loops simply continue one after another.
        if (page < (cnt-maxpages)) {
            sb.append(" ... \n");
            page = (cnt-maxpages);
        }
        
        // LAST PAGE LINKS ...
        for (int i = 0; i < maxpages && page < cnt; i++) {
            sb.append(pageLink(page));
            page++;
        }

        sb.append('\n');
        sb.append("<br>\n");

        // The range ends at the page's last line or at the log's last line, whichever comes first:
        // with 250 lines and startLine 200 it reads 200 - 249.
        sb.append(instance.getUi().getLang().get("lines:??1 - ??2", ""+this.startLine, ""+((this.startLine + PAGE_LINES < count) ? this.startLine + PAGE_LINES - 1 : count - 1))+"<br>\n");

        sb.append("<table width='100%' height='100%'><tr><td class='ui_log' align='left' valign='top'>");

        for (int i = this.startLine; i < count && i < this.startLine+PAGE_LINES; i++) {
            sb.append(html(instance.getServerLog().getLine(i)));
            sb.append("<br>\n");
        }

        sb.append("</td></tr></table>");
        
        return sb.toString();
    }

    @Override
    public void setComponentValues() {
    }

    public void setLabel(String label) {
        if (table != null) {
            table.setColumnTitle(label, 0);
        }
        this.label = label;
    }
    
    
    @Override
    public void setHtmlValues(SortMap requestValues, SortMap filesValues) {
        
        this.startLine = 0;
        
        String start_line = (String) requestValues.get(START_LINE);
        if (start_line != null) {
            this.startLine = IntegerFuns.parseInt(start_line, 0);
        }

    }
    
    public void refreshLog() {
        if (table != null) {
            table.revalidateAndRepaint();
            // The last row's cell is scrolled into view so that the newest lines stay visible.
            Rectangle visibleRect = table.getCellRect(table.getRowCount()-1, 0);
            table.scrollRectToVisible(visibleRect);
        }
    }
    
    /**
     * Reports no rows and null values while the instance has no log.
     */
    private class LogTableModel extends DefaultTableModel {
        
        @Override
        public int getRowCount() {
            JavuRandomAccessLog log = instance.getServerLog();
            return (log != null) ? log.getLineCount() : 0;
        }

        @Override
        public Object getValueAt(int row, int col) {
            JavuRandomAccessLog log = instance.getServerLog();
            return (log != null) ? log.getLine(row) : null;
        }
    }
}
