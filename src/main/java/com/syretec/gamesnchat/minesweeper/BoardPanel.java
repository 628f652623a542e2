/*
 * Draws a minesweeper grid and turns mouse input into moves on the shared MinesweeperGame
 * controller. measure sets the column and row count, and layoutCells turns the component size into
 * a square cell size and pixel offsets, kept in the inherited fields and in baseX/baseY. wingPaint
 * and cellAt both read those results, so they rely on layout having run first. loadSkin caches the
 * images and colors that wingPaint reads on every repaint. Row 0 is drawn at the bottom, and
 * cellAt inverts that same mapping, so a clicked index matches the cell drawn there.
 */
package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Board panel of the minesweeper game.
 */
public class BoardPanel extends GameBoardComponent {

    /**
     * Last cell returned by cellAt during move or drag handling; a repeat event over the same cell
     * returns early, and it is reset to null on exit or when no move can be made, so the next
     * event recomputes the cursor.
     */
    private Point lastPoint;
    
    /**
     * Controller that supplies the board model and receives moves; its canMakeMove decides whether
     * mouse events do anything beyond resetting the cursor.
     */
    private MinesweeperGame game;

    /**
     * Crosshair marks cells that isPlaceable accepts for the current seat; the default cursor is
     * used everywhere else.
     */
    private Cursor crosshairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR),
                   defaultCursor = Cursor.getDefaultCursor();
    
    // Variables calculated in layoutCells() method, used in wingPaint()
    private int baseX, baseY;

    // Images and colors loaded from the skin
    private WingImage digitImages[], flag1Image, flag2Image, flag3Image, flag4Image, mineImage,
                        blownImage;
    /**
     * open1Color to open4Color serve both as cell highlight colors for values 1 to 4 and as the
     * corner strip colors of advanced boards.
     */
    private Color closedColor, lightColor, darkColor, light2Color, dark2Color, selectColor,
                   openColor, open1Color, open2Color, open3Color, open4Color;
    
    /**
     * Constructor of the class.
     */
    public BoardPanel(MinesweeperGame game) {
        super("minesweeper.javugame.board",16);
        this.game = game;
    }
    
    /**
     * Fills the cached fields that wingPaint reads; until this runs they are null, and each call
     * replaces them with the current skin values.
     */
    @Override
    public void loadSkin() {
        super.loadSkin();
        
        // We store images and colors in fields to speed the reading process.
        flag1Image = WingSkin.getImage("minesweeper","flag1");
        flag2Image = WingSkin.getImage("minesweeper","flag2");
        flag3Image = WingSkin.getImage("minesweeper","flag3");
        flag4Image = WingSkin.getImage("minesweeper","flag4");
        // Eight digit images indexed by value - 1, so a cell showing 3 uses digitImages[2], loaded
        // from "digit3".
        digitImages = new WingImage[8];
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = WingSkin.getImage("minesweeper","digit" + (i+1));
        }
        mineImage = WingSkin.getImage("minesweeper","mine");
        blownImage = WingSkin.getImage("minesweeper","blow");
        openColor = WingSkin.getColor("minesweeper","open",Color.white);
        open1Color = WingSkin.getColor("minesweeper","open1",new Color(229, 242, 253));
        open2Color = WingSkin.getColor("minesweeper","open2",new Color(253, 252, 207));
        open3Color = WingSkin.getColor("minesweeper","open3",new Color(251, 238, 222));
        open4Color = WingSkin.getColor("minesweeper","open4",new Color(228, 247, 222));
        closedColor = WingSkin.getColor("minesweeper","closed",new Color(203, 209, 203));
        lightColor = WingSkin.getColor("minesweeper","light",Color.white);
        darkColor = WingSkin.getColor("minesweeper","dark",new Color(128, 128, 128));
        // Loaded without a fallback color; wingPaint null-checks both and skips the matching inner
        // bevel line when one is null.
        light2Color = WingSkin.getColor("minesweeper","light2");
        dark2Color = WingSkin.getColor("minesweeper","dark2");
        selectColor = WingSkin.getColor("minesweeper","select",new Color(114, 127, 160));
    }

    /**
     * Calculate columns and rows.
     */
    @Override
    protected void measure() {
        // Advanced boards get one extra column and row, which layoutCells spends as a half-cell
        // strip on every side.
        columns = game.getBoard().settings.boardX;
        rows = game.getBoard().settings.boardY;
        if (game.getBoard().isAdvanced()) {
            ++columns;
            ++rows;
        }
    }

    /**
     * Calculate board position and size.
     */
    @Override
    protected void layoutCells() {
        Dimension dim = getSize();

        // marginLeft holds the side length of one square cell: the smaller of width/columns and
        // height/rows, forced to at least 1 so the divisions in cellAt never divide by zero.
        marginLeft = dim.width / columns;
        if (marginLeft > dim.height / rows) {
            marginLeft = dim.height / rows; // Calculate cell size.
        }
        if (marginLeft <= 0) {
            marginLeft = 1;
        }

        marginTop = 0;
        if (marginLeft * rows < dim.height) {
            marginTop = (dim.height - marginLeft * rows) / 2; // Center board vertically.
        }

        marginBottom = 0;
        if (marginLeft * columns < dim.width) {
            marginBottom = (dim.width - marginLeft * columns) / 2; // Center board horizontally.
        }

        // Calculate corner points based on board size and position.
        baseX = marginBottom;
        baseY = marginTop;
        if (game.getBoard().isAdvanced()) {
            marginBottom += marginLeft / 2; // Add margin for advanced game.
            marginTop += marginLeft / 2;
        }
        // marginRight is the pixel y of the grid's bottom edge and gap the x of its right edge;
        // the example gives 15 + 9*30 = 285 and 15 + 10*30 = 315. Both use the real board size,
        // not the widened column and row counts.
        marginRight = marginTop + game.getBoard().settings.boardY * marginLeft;
        gap = marginBottom + game.getBoard().settings.boardX * marginLeft;
    }

    /**
     * Paints the board. This is called when the board is redrawn.
     */
    @Override
    public void wingPaint(Graphics g) {
        // Each cell is painted in layers: background fill, a bevel for closed cells, then a flag,
        // then a mine or digit, so a mine or digit covers any flag on the same cell.
        MinesweeperBoardGame board = game.getBoard();
        int x, y, w, h, gapTop, gapMiddle, gapBottom, b, mark, value, lastState;
        WingImage image;
        Color color;
        boolean allRevealed, place, plant;

        // Images are one pixel smaller than the cell, matching the background fill and leaving a
        // one-pixel line between cells.
        w = marginLeft - 1;
        h = marginLeft - 1;
        // Advanced boards paint colored runs in the half-cell border, one color per corner: open1
        // top-left, open2 top-right, open3 bottom-left, open4 bottom-right. Each run reaches rx
        // cells along the top and bottom edges and ry cells along the sides, measured from its
        // corner.
        if (board.isAdvanced()) {
            gapTop = marginLeft / 2;
            gapMiddle = marginLeft / 2 - 1;
            gapBottom = marginLeft / 2 - 1;
            // b is reused here as the run length along the edge; the cell loop below overwrites it
            // with an owner or state value.
            b = marginLeft - 1;
            final int bx = board.settings.boardX;
            final int by = board.settings.boardY;
            final int rx;
            final int ry;
            // Step 5, or a board under 4 cells in both directions, limits each run to one cell;
            // otherwise a run covers half the side minus one. Example: boardX 10 gives rx 4, so
            // columns 0-3 and 6-9 are painted and columns 4 and 5 stay bare.
            if (board.settings.step == 5 || bx < 4 && by < 4) {
                rx = ry = 1;
            } else {
                rx = bx / 2 - 1;
                ry = by / 2 - 1;
            }
            for (int col = 0; col < rx; col++) {
                color = open1Color;
                g.setColor(color);
                // baseX + gapTop equals marginBottom, so each run lines up with grid column col;
                // the y value baseY places it in the strip above the grid.
                g.fillRect(baseX + col * marginLeft + gapTop, marginTop - gapTop, b, gapMiddle);

                color = open2Color;
                g.setColor(color);
                // bx - col - 1 mirrors the column from the right end, so col 0 paints column bx -
                // 1.
                g.fillRect(baseX + (bx - col - 1) * marginLeft + gapTop, marginTop - gapTop, b, gapMiddle);

                color = open3Color;
                g.setColor(color);
                g.fillRect(baseX + col * marginLeft + gapTop, marginRight, b, gapBottom);

                color = open4Color;
                g.setColor(color);
                g.fillRect(baseX + (bx - col - 1) * marginLeft + gapTop, marginRight, b, gapBottom);
            }
            for (int row = 0; row < ry; row++) {
                color = open1Color;
                g.setColor(color);
                // Side runs count rows down from the top edge (baseY), unlike the cell loop, which
                // counts j up from the bottom.
                g.fillRect(marginBottom - gapTop, baseY + row * marginLeft + gapTop, gapMiddle, b);

                color = open3Color;
                g.setColor(color);
                g.fillRect(marginBottom - gapTop, baseY + (by - row - 1) * marginLeft + gapTop, gapMiddle, b);

                color = open2Color;
                g.setColor(color);
                g.fillRect(gap, baseY + row * marginLeft + gapTop, gapBottom, b);

                color = open4Color;
                g.setColor(color);
                g.fillRect(gap, baseY + (by - row - 1) * marginLeft + gapTop, gapBottom, b);
            }
            // Corner squares fill the four spots where the top or bottom strip meets a side strip.
            g.setColor(open1Color);
            g.fillRect(marginBottom - gapTop, marginTop - gapTop, gapMiddle, gapMiddle);
            g.setColor(open3Color);
            g.fillRect(marginBottom - gapTop, marginRight, gapMiddle, gapBottom);
            g.setColor(open2Color);
            g.fillRect(gap, marginTop - gapTop, gapBottom, gapMiddle);
            g.setColor(open4Color);
            g.fillRect(gap, marginRight, gapBottom, gapBottom);
        }
        // lastState is refreshed only where the cell's state is read below; the border test uses
        // it only when place is true, and in that case it holds the current cell's state.
        lastState = 0;
        // allRevealed holds isAcceptingInput(); together with plant it makes every cell paint as
        // open and colored by its state.
        allRevealed = board.isAcceptingInput();
        // place is true in replay mode unless lastMove is 102; it takes cell colors from the state
        // instead of the owner and shows mines without a reveal.
        place = board.isReplayMode() && board.lastMove != 102;
        plant = board.settings.start == 1 && board.settings.divType != 0;
        for (int i = 0; i < board.settings.boardX; i++) {
            for (int j = 0; j < board.settings.boardY; j++) {
                // Column i runs left to right and row j upward: j = 0 is the bottom row, at y =
                // marginRight - marginLeft.
                x = marginBottom + i * marginLeft;
                y = marginRight - j * marginLeft - marginLeft;

                boolean revealed;

                revealed = board.isRevealed(i, j);

                // Default color for closed cells is gray.
                color = closedColor;
                if (revealed || allRevealed && plant) {
                    // Default color for open cells is white.
                    color = openColor;
                }

                // A nonzero value picks the highlight: 1 to 3 map to open1Color to open3Color, and
                // any other nonzero value maps to open4Color.
                b = board.getOwner(i, j);
                if (place || allRevealed && plant) {
                    b = lastState = board.getState(i, j); // Show the cell's state instead of its highlight.
                }
                if (b != 0) {
                    // Change color if cell is highlighted.
                    color = b == 1 ? open1Color : b == 2 ? open2Color : b == 3 ? open3Color : open4Color;
                }
                // Closed cells that the current seat cannot use are shaded selectColor, except
                // outside place mode and except the cell where (i, j) equals (pendingRow,
                // pendingCol).
                if (game.canMakeMove() && !revealed && !place && !board.isPlaceable(i, j, game.getBoard().currentSeat)
                        && (board.pendingRow != i || board.pendingCol != j)) {
                    // Mark closed cells that the current player cannot reveal.
                    color = selectColor;
                }

                g.setColor(color);
                g.fillRect(x, y, marginLeft - 1, marginLeft - 1); // Draw background.

                mark = board.getMark(i, j);

                // The bevel shows only on closed cells, and in place mode only where the state is
                // 0; it is never drawn when allRevealed and plant both hold.
                if (!revealed && (!place || lastState == 0) && (!allRevealed || !plant)) {
                    // Paint border around closed cells.
                    g.setColor(lightColor);
                    // Light edges go on top and left and dark edges on bottom and right, each
                    // inset so the two sets meet at opposite corners.
                    g.drawLine(x, y, x + marginLeft - 3, y);
                    g.drawLine(x, y, x, y + marginLeft - 3);
                    g.setColor(darkColor);
                    g.drawLine(x + marginLeft - 2, y + marginLeft - 2, x + marginLeft - 2, y + 1);
                    g.drawLine(x + marginLeft - 2, y + marginLeft - 2, x + 1, y + marginLeft - 2);
                    if (light2Color != null) {
                        g.setColor(light2Color);
                        g.drawLine(x + 1, y + 1, x + marginLeft - 4, y + 1);
                        g.drawLine(x + 1, y + 1, x + 1, y + marginLeft - 4);
                    }
                    if (dark2Color != null) {
                        g.setColor(dark2Color);
                        g.drawLine(x + marginLeft - 3, y + marginLeft - 3, x + marginLeft - 3, y + 2);
                        g.drawLine(x + marginLeft - 3, y + marginLeft - 3, x + 2, y + marginLeft - 3);
                    }
                }

                value = board.getValue(i, j);

                // Marks 1 to 3 pick flag1 to flag3; any other nonzero mark picks flag4.
                if (mark != 0) {
                    image = mark == 1 ? flag1Image : mark == 2 ? flag2Image :
                            mark == 3 ? flag3Image : flag4Image;
                    image.drawSmoothImage(g,x, y, w, h, null); // Paint flag.
                }

                if (revealed || allRevealed || place) {

                    // Value 9 draws a mine; values 1 to 8 draw the matching digit only on cells
                    // that are actually revealed, and 0 draws nothing.
                    if (value == 9) {

                        // The exploded image is used only in normal play on a cell with a nonzero
                        // owner; in allRevealed or place mode every mine shows the plain image.
                        if (!allRevealed && !place && b != 0) {

                            blownImage.drawSmoothImage(g,x, y, w, h, null); // Paint exploded mine.
                        } else {

                            mineImage.drawSmoothImage(g,x, y, w, h, null); // Paint mine.
                        }

                    } else if (revealed && value > 0 && value <= 8) {
                        image = digitImages[value - 1];
                        image.drawSmoothImage(g,x, y, w, h, null); // Paint digit.
                    }

                }
            }
        }
    }

    /**
     * Turns mouse events into cursor feedback and moves; lastPoint makes move and drag handling
     * run once per entered cell rather than once per pixel.
     */
    @Override
    protected void wingProcessMouseEvent(MouseEvent e) {
        Point p;
        int n = e.getID();

        if (n == MouseEvent.MOUSE_EXITED) {
            if (game.canMakeMove()) {
                setCursor(defaultCursor);

                lastPoint = null;
            }
        } else if (n == MouseEvent.MOUSE_PRESSED) {

            if (game.canMakeMove()) {

                p = cellAt(e.getPoint());
                // The left button is read from the modifier mask, and any other button passes
                // false, which playMove handles as a different action. p.x is the column and p.y
                // the row, as cellAt returns them.
                game.playMove(p.x, p.y, (e.getModifiers()&InputEvent.BUTTON1_MASK) != 0);
                repaint();

            }
        } else if (n == MouseEvent.MOUSE_DRAGGED) {

            // Dragging plays moves only in replay mode, sweeping across cells; each newly entered
            // placeable cell gets one playMove.
            if (game.getBoard().isReplayMode() && game.canMakeMove()) {

                p = cellAt(e.getPoint());
                if (p.equals(lastPoint)) {
                    return; // Ignore if same as previous point.
                }
                lastPoint = p;

                if (game.getBoard().isPlaceable(p.x, p.y, game.getBoard().currentSeat)) {
                    setCursor(crosshairCursor);

                    game.playMove(p.x, p.y, (e.getModifiers()&InputEvent.BUTTON1_MASK) != 0);
                    repaint();
                } else {
                    setCursor(defaultCursor);
                }
            }

        } else if (n == MouseEvent.MOUSE_MOVED) {

            if (game.canMakeMove()) {

                p = cellAt(e.getPoint());
                if (p.equals(lastPoint)) {
                    return; // Ignore if same as previous point.
                }
                lastPoint = p;

                if (game.getBoard().isPlaceable(p.x, p.y, game.getBoard().currentSeat)) {
                    setCursor(crosshairCursor);
                } else {
                    setCursor(defaultCursor);
                }
            } else {
                // lastPoint is cleared so the cursor is recomputed as soon as moves become
                // possible again.
                setCursor(defaultCursor);

                lastPoint = null;
            }
        }
    }

    /**
     * Get the board cell at a point given in pixels.
     */
    private Point cellAt(Point p) {
        // Inverts the paint mapping. y is measured up from marginRight and divided by the cell
        // size, minus one when negative, so points below the grid give a negative row; x uses
        // floorDiv for the same reason. Example: marginRight 285, marginBottom 15, cell 30: point
        // (50, 280) gives column 1, row 0, and (50, 290) gives row -1. Results are not clamped to
        // the board.
        Point cell = new Point();
        cell.y = marginRight - p.y;
        cell.y = cell.y / marginLeft - (cell.y < 0 ? 1 : 0);
        cell.x = Math.floorDiv(p.x - marginBottom, marginLeft);
        return cell;
    }

}
