/*
 * Holds the outcome of a UI action: either a page and an operation type with a progress message,
 * or an error with type NONE and no page. When run, it hands itself to the page's ui.runLop;
 * without a page, run does nothing.
 */
package com.syretec.server.ui;

public class ActionResult implements Runnable {

    public static final int NONE = 0;
    public static final int LOP = 1;
    public static final int START = 2;
    public static final int RESTART = 3;
    public static final int SHUTDOWN = 4;

    private final int type;
    private final PageAbstract page;
    public final String lopMessage;
    public String error;

    public ActionResult(PageAbstract page, int type, String lopMessage) {
        this.type = type;
        this.page = page;
        this.lopMessage = lopMessage;
    }

    public ActionResult(String error) {
        this.type = NONE;
        this.page = null;
        this.lopMessage = null;
        this.error = error;
    }

    public int getType() {
        return type;
    }

    /**
     * True for every type except NONE.
     */
    public boolean isLop() {
        return type != NONE;
    }

    public PageAbstract getPage() {
        return page;
    }

    public void run() {
        if (page != null) {
            page.ui.runLop(this);
        }
    }

    public void runLop() {
    }
}
