package com.syretec.gamesnchat.game;

import com.syretec.javux.wings.WingComponent;

import java.awt.Dimension;

/**
 * measure() must set columns and rows. The preferred size is cellSize times those counts, so
 * margins and gap do not enlarge it: cellSize 30 on 8 by 8 gives 240 by 240.
 */
public abstract class GameBoardComponent extends WingComponent {

    /** Size of a single board cell; scales the preferred size. */
    private int cellSize;

    protected int marginLeft;

    protected int marginTop;

    protected int marginRight;

    protected int marginBottom;

    protected int gap;

    protected int columns;

    protected int rows;

    public GameBoardComponent(String styleId, int cellSize) {
        this.cellSize = cellSize;
        setStyleId(styleId);
    }

    public boolean isInteractive() {
        // Boards are not interactive unless a subclass overrides this.
        return false;
    }

    /**
     * Initializes the board measurements.
     */
    protected abstract void measure();

    /**
     * Layout the cells of the board.
     */
    protected abstract void layoutCells();

    public Dimension getPreferredSize() {
        // Measure first so columns and rows match the current board.
        measure();
        return new Dimension(cellSize * columns, cellSize * rows);
    }

    public void doLayout() {
        // layoutCells relies on the measurements just taken.
        measure();
        layoutCells();
    }

}
