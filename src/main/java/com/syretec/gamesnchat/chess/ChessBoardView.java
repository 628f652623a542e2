/*
 * Draws a chess-variant board with piece lists above and below it, and turns mouse input into
 * selections, moves and laying-mode edits. measure counts grid rows and columns from the board
 * size and the selectable lists, and layoutCells turns those counts into pixel positions.
 * wingPaint and pointToSquare both read those positions, so layout has to run before painting or
 * hit testing gives sensible results. The orientation flag set in measure mirrors drawing and hit
 * testing together when seat 2 views outside laying mode. Mouse handling keeps a selected piece
 * value for laying mode and a drag position with an in-cell offset for normal moves, and hands the
 * results to the controller.
 */
package com.syretec.gamesnchat.chess;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Inherited fields are used here as follows: marginLeft is the cell size, marginTop and
 * marginRight are the board's top and bottom y, and marginBottom and gap are its left and right x.
 */
public class ChessBoardView extends GameBoardComponent {
    // Square coordinates: y < 100 is a board rank, 100 + n is piece list n, 200 is no square
    private static final int ROW_OFFSET = 100;
    /**
     * List 10, the palette, in square coordinates; laying mode gives it no spare slot, unlike the
     * other lists.
     */
    private static final int HAND_ROW = 110;
    private static final int NO_SQUARE = 200;

    /**
     * Top-to-bottom order of the blocks laid out around the board; 0 stands for the board itself,
     * so lists 9, 6, 8, 4 and 2 sit above it and 1, 3, 7, 5 and 10 below it.
     */
    private static final int[] PIECE_ORDER = { 9, 6, 8, 4, 2, 0, 1, 3, 7, 5, 10 };
    /**
     * Used when the view is flipped: it swaps lists 1 and 2, 3 and 4, 5 and 6, and 7 and 8, and
     * leaves 9, 0 and 10 in place.
     */
    private static final int[] FLIPPED_PIECE_ORDER = { 9, 5, 7, 3, 1, 0, 2, 4, 8, 6, 10 };

    private Color selectionColor;
    private Color lightSquareColor;
    private Cursor selectCursor;
    private Cursor moveCursor;
    private Cursor defaultCursor;
    private ChessGame controller;
    private int boardX;
    private int boardRight;
    private boolean flipped;
    private Point hoverPoint;
    /**
     * Top and bottom pixel y of each list's cell block, indexed by list number; entry 0 is unused,
     * and lists that cannot be selected hold 0 and 0, which no point can fall strictly between.
     */
    private int[][] rowBounds;
    /**
     * Piece value that laying mode places, inserts or toggles; palette clicks build it up.
     */
    private int selectedPiece;
    private boolean hasSelection;
    /**
     * Current pointer position while a piece is dragged, null otherwise; dragOffsetX and
     * dragOffsetY keep where inside its cell the press landed.
     */
    private Point dragStart;
    private int dragOffsetX;
    private int dragOffsetY;
    private WingImage chameleonImage;
    private WingImage enPassantImage;
    private WingImage deleteImage;
    private WingImage[][] pieceImages;
    private WingImage[][] leftHalfImages;
    private WingImage[][] rightHalfImages;
    private WingImage[] topKingImages;
    private WingImage[] splitImages;
    private WingImage[] fileLabelImages;
    private WingImage[] rankLabelImages;

    public ChessBoardView(ChessGame controller) {
        super("chess.javugame.board", 52);
        selectionColor = new Color(7503776);
        lightSquareColor = Color.white;
        selectCursor = Cursor.getPredefinedCursor(12);
        moveCursor = Cursor.getPredefinedCursor(1);
        defaultCursor = Cursor.getDefaultCursor();
        // One bound pair for the board slot and one for each of lists 1 to 10.
        rowBounds = new int[11][2];
        selectedPiece = 0;
        this.controller = controller;
    }

    public void loadSkin() {
        super.loadSkin();
        selectionColor = WingSkin.getColor("chess", "selection", Color.blue);
        lightSquareColor = WingSkin.getColor("chess", "white", Color.white);
        // Twenty labels of each kind are loaded, so wingPaint can label boards of up to 20 files
        // and 20 ranks; file labels use letters from a and rank labels use numbers from 1.
        fileLabelImages = new WingImage[20];
        for (int i = 0; i < fileLabelImages.length; i++)
            fileLabelImages[i] = WingSkin.getImage("chess", (new StringBuffer()).append("text").append((char)(97 + i)).toString());

        rankLabelImages = new WingImage[20];
        for (int j = 0; j < rankLabelImages.length; j++)
            rankLabelImages[j] = WingSkin.getImage("chess", (new StringBuffer()).append("text").append(j + 1).toString());

        // Indexed by owner minus one, then piece code; codes 0 and 7 get no image, and index 6
        // holds the pawn2 image that drawPiece uses for a pawn when doubleStep is set.
        pieceImages = new WingImage[2][9];
        topKingImages = new WingImage[2];
        splitImages = new WingImage[2];
        for (int k = 0; k < 2; k++) {
            String s = (new StringBuffer()).append("chess").append(k != 0 ? ".black" : ".white").toString();
            pieceImages[k][1] = WingSkin.getImage(s, "pawn");
            pieceImages[k][6] = WingSkin.getImage(s, "pawn2");
            pieceImages[k][2] = WingSkin.getImage(s, "knight");
            pieceImages[k][3] = WingSkin.getImage(s, "bishop");
            pieceImages[k][4] = WingSkin.getImage(s, "rook");
            pieceImages[k][5] = WingSkin.getImage(s, "queen");
            pieceImages[k][8] = WingSkin.getImage(s, "king");
            topKingImages[k] = WingSkin.getImage(s, "topking");
            splitImages[k] = WingSkin.getImage(s, "split");
        }

        chameleonImage = WingSkin.getImage("chess", "chameleon");
        enPassantImage = WingSkin.getImage("chess", "enpassant");
        deleteImage = WingSkin.getImage("chess", "delete");
        leftHalfImages = new WingImage[2][9];
        rightHalfImages = new WingImage[2][9];
        // Split each piece image into overlapping left and right parts for stacked pieces
        for (int l = 0; l < 2; l++) {
            for (int i1 = 0; i1 < 9; i1++) {
                WingImage image = pieceImages[l][i1];
                if (image != null) {
                    int j1 = image.getWidth();
                    // Each part is three fifths of the width, so the parts overlap; for a 50 pixel
                    // image k1 is 30 and l1 is 20, giving a left part over 0 to 30 and a right
                    // part over 20 to 50.
                    int k1 = j1 * 3 / 5;
                    int l1 = j1 - k1;
                    int i2 = image.getHeight();
                    leftHalfImages[l][i1] = new WingImage(image, 0, 0, k1, i2);
                    rightHalfImages[l][i1] = new WingImage(image, l1, 0, k1, i2);
                }
            }

        }

    }

    public boolean isInteractive() {
        // True when the orientation stored by the last measure differs from the one the current
        // seat and laying mode would give now.
        return flipped != (controller.getState().currentSeat == 2 && !controller.isLaying());
    }

    protected void measure() {
        ChessBoard chessboard = controller.getState();
        // The extra column leaves room for the half-cell rank labels on each side of the board.
        columns = chessboard.settings.boardWidth + 1;
        int i = 0;
        boolean flag = controller.isLaying();
        flipped = chessboard.currentSeat == 2 && !flag;
        for (int j = 0; j < PIECE_ORDER.length; j++) {
            int k = flipped ? FLIPPED_PIECE_ORDER[j] : PIECE_ORDER[j];
            // Entry 0 is the board, whose rows come from settings.boardHeight in the next line.
            if (k != 0 && chessboard.canSelectList(k)) {
                int l = chessboard.getList(k).size();
                // Laying mode shows one spare slot after every list except the palette;
                // layoutCells, wingPaint and pointToSquare add the same slot.
                if (flag && k != 10)
                    l++;
                // This counts in half rows. Each list gets one half row for its caption gap, two
                // per full row, and two more for a partial or empty row. With 9 columns and 10
                // items this adds 1 + 2 + 2 = 5. It must stay in step with the pixel steps in
                // layoutCells.
                i += l / columns * 2 + 1;
                if (l % columns > 0 || l == 0)
                    i += 2;
            }
        }

        // Half rows are rounded up, and the 1 covers the half-cell file labels above and below the
        // board: an 8-rank board with 5 half rows gets 8 + 1 + 2 + 1 = 12 rows.
        rows = chessboard.settings.boardHeight + 1 + i / 2 + i % 2;
    }

    protected void layoutCells() {
        Dimension dimension = getSize();
        boolean flag = controller.isLaying();
        // marginLeft becomes the square cell size: the smaller of width per column and height per
        // row, and at least 1 so that later divisions by it cannot be by zero.
        marginLeft = dimension.width / columns;
        int i = dimension.height / rows;
        if (marginLeft > i)
            marginLeft = i;
        if (marginLeft <= 0)
            marginLeft = 1;
        int j = 0;
        // Leftover height is split evenly above and below the stack of blocks.
        if (marginLeft * rows < dimension.height)
            j = (dimension.height - marginLeft * rows) / 2;
        for (int k = 0; k < PIECE_ORDER.length; k++) {
            int l = flipped ? FLIPPED_PIECE_ORDER[k] : PIECE_ORDER[k];
            if (l != 0) {
                if (controller.getState().canSelectList(l)) {
                    // Each list starts half a cell below the previous block, which leaves room for
                    // its caption; with j at 0, a cell of 100, 10 slots and 9 columns, the top is
                    // 50 and the bottom is 50 + 100 + 100 = 250.
                    rowBounds[l][0] = j += marginLeft / 2;
                    int i1 = controller.getState().getList(l).size();
                    if (flag && l != 10)
                        i1++;
                    j += i1 / columns * marginLeft;
                    if (i1 % columns > 0 || i1 == 0)
                        j += marginLeft;
                    rowBounds[l][1] = j;
                } else {
                    rowBounds[l][0] = rowBounds[l][1] = 0;
                }
            } else {
                // Entry 0 in the order stands for the board itself
                marginTop = j += marginLeft / 2;
                // marginRight ends up as the board's bottom y, boardHeight cells below marginTop,
                // and another half cell follows for the lower file labels.
                marginRight = j += controller.getState().settings.boardHeight * marginLeft;
                j += marginLeft / 2;
            }
        }

        // Horizontal centring: for a width of 1000, 9 columns of 100 leave 100, so boardX is 50,
        // boardRight is 950, the board's left edge marginBottom is 100 and its right edge gap is
        // 900.
        boardX = 0;
        if (marginLeft * columns < dimension.width)
            boardX = (dimension.width - marginLeft * columns) / 2;
        boardRight = boardX + columns * marginLeft;
        marginBottom = boardX + marginLeft / 2;
        gap = marginBottom + controller.getState().settings.boardWidth * marginLeft;
    }

    public void relayout() {
        // A new layout is triggered only when the grid size changes, but measure refreshes the
        // orientation flag either way.
        int i = columns;
        int j = rows;
        measure();
        if (i != columns || j != rows) {
            invalidate();
            validate();
            repaint();
        }
    }

    /**
     * Draws one cell value inside a one-pixel inset of the cell at px, py. Piece codes index the
     * image arrays filled in loadSkin, so only codes with a loaded image can be drawn. A king mark
     * alone draws the king and a single piece draws whole. Two pieces draw as left and right parts
     * under the split overlay, and a king mark together with pieces adds the top king overlay.
     */
    private void drawPiece(Graphics g, int px, int py, int cell, boolean doubleStep) {
        int owner = ChessBoard.getOwner(cell);
        int i1 = 1;
        int j1 = marginLeft - 2;
        int k1 = j1 / 2;
        // Piece images are drawn only for owners 1 and 2; the castlable and en passant overlays
        // below do not depend on the owner.
        if (owner > 0 && owner <= 2) {
            int piece1 = ChessBoard.getPrimaryPiece(cell);
            int piece2 = ChessBoard.getSecondaryPiece(cell);
            boolean flag1 = ChessBoard.hasKingMark(cell);
            if (piece1 == 1 && doubleStep)
                piece1 = 6;
            if (piece2 == 1 && doubleStep)
                piece2 = 6;
            if (flag1 && piece1 == 0 && piece2 == 0)
                pieceImages[owner - 1][8].drawSmoothImage(g, px + i1, py + i1, j1, j1, null);
            else
            if (piece1 != 0 && piece2 == 0)
                pieceImages[owner - 1][piece1].drawSmoothImage(g, px + i1, py + i1, j1, j1, null);
            else
            if (piece1 != 0 && piece2 != 0) {
                leftHalfImages[owner - 1][piece1].drawSmoothImage(g, px + i1, py + i1, k1, j1, null);
                rightHalfImages[owner - 1][piece2].drawSmoothImage(g, px + i1 + k1, py + i1, k1, j1, null);
                splitImages[owner - 1].drawSmoothImage(g, px + i1, py + i1, j1, j1, null);
            }
            if (flag1 && (piece1 != 0 || piece2 != 0))
                topKingImages[owner - 1].drawSmoothImage(g, px + i1, py + i1, j1, j1, null);
        }
        if (ChessBoard.isCastlable(cell))
            chameleonImage.drawSmoothImage(g, px + i1, py + i1, j1, j1, null);
        if (ChessBoard.isEnPassantMarked(cell))
            enPassantImage.drawSmoothImage(g, px + i1, py + i1, j1, j1, null);
    }

    public void wingPaint(Graphics g) {
        Lang lang = controller.getLang();
        ChessBoard chessboard = controller.getState();
        // Squares are one pixel smaller than the cell, which leaves a grid line. For a 100 pixel
        // cell, i is 99, the frame insets j and l are 9 and 19 with sizes k of 81 and i1 of 61,
        // and captions start j1 = 29 pixels in.
        int i = marginLeft - 1;
        int j = i / 10;
        int k = i - 2 * j;
        int l = i / 5;
        int i1 = i - 2 * l;
        int j1 = 3 * i / 10;
        int k1 = 0;
        int l1 = marginRight;
        int i2 = marginTop - marginLeft / 2;
        for (int j2 = 0; j2 < chessboard.settings.boardWidth; j2++) {
            int i4 = marginBottom + j2 * marginLeft;
            int i6 = flipped ? (chessboard.settings.boardWidth - j2) - 1 : j2;
            // Each file label is drawn twice: in the half cell below the board's bottom edge and
            // in the half cell above its top.
            fileLabelImages[i6].drawSmoothImage(g, i4, l1, marginLeft, marginLeft / 2, null);
            fileLabelImages[i6].drawSmoothImage(g, i4, i2, marginLeft, marginLeft / 2, null);
        }

        int k2 = marginBottom - marginLeft / 2;
        int l2 = gap;
        for (int i3 = 0; i3 < chessboard.settings.boardHeight; i3++) {
            // Ranks count up from the bottom edge, so rank 0 occupies the cell just above
            // marginRight.
            int j4 = marginRight - i3 * marginLeft - marginLeft;
            int j6 = flipped ? chessboard.settings.boardHeight - i3 : i3 + 1;
            rankLabelImages[j6 - 1].drawSmoothImage(g, k2, j4, marginLeft / 2, marginLeft, null);
            rankLabelImages[j6 - 1].drawSmoothImage(g, l2, j4, marginLeft / 2, marginLeft, null);
        }

        Point point = null;
        // The square under the centre of the dragged piece is highlighted as the drop target.
        if (dragStart != null)
            point = dragToSquare(dragStart);
        for (int j3 = 0; j3 < chessboard.settings.boardWidth; j3++) {
            for (int k4 = 0; k4 < chessboard.settings.boardHeight; k4++) {
                int x;
                int y;
                // j3 and k4 are board coordinates; the flipped branch mirrors both axes, the same
                // mapping that pointToSquare undoes.
                if (flipped) {
                    x = marginBottom + (chessboard.settings.boardWidth - j3 - 1) * marginLeft;
                    y = (marginRight - marginLeft) - (chessboard.settings.boardHeight - k4 - 1) * marginLeft;
                } else {
                    x = marginBottom + j3 * marginLeft;
                    y = (marginRight - marginLeft) - k4 * marginLeft;
                }
                // Only squares whose coordinate sum is odd are filled; the others keep the
                // background.
                if (((j3 ^ k4) & 1) != 0) {
                    g.setColor(lightSquareColor);
                    g.fillRect(x, y, i, i);
                }
                g.setColor(selectionColor);
                if (point != null && point.x == j3 && point.y == k4)
                    g.fillRect(x, y, i, i);
                // Move targets get two nested frames, and jump or chain targets get a third frame
                // between them.
                if (chessboard.isMoveTarget(j3, k4)) {
                    g.drawRect(x, y, i - 1, i - 1);
                    g.drawRect(x + l, y + l, i1 - 1, i1 - 1);
                    if (chessboard.isJumpTarget(j3, k4) || chessboard.isChainTarget(j3, k4))
                        g.drawRect(x + j, y + j, k - 1, k - 1);
                }
                drawPiece(g, x, y, chessboard.getCell(j3, k4), chessboard.canPawnDoubleStep(j3, k4, chessboard.getOwnerAt(j3, k4)));
            }

        }

        for (int k3 = 1; k3 <= 10; k3++) {
            if (!chessboard.canSelectList(k3))
                continue;
            Vector vector = chessboard.getList(k3);
            int l4 = rowBounds[k3][0];
            String s = "";
            if (k3 == 10)
                s = lang.get("Piece palette");
            else
            if (k3 == 1 || k3 == 2)
                s = lang.get("Pieces to lay");
            else
            if (k3 == 3 || k3 == 4 || k3 == 7 || k3 == 8)
                s = lang.get("Loop pieces");
            else
            if (k3 == 5 || k3 == 6)
                s = lang.get("Captured pieces");
            else
            if (k3 == 9)
                s = lang.get("Promotion pieces");
            g.setColor(getForeground());
            // The caption sits in the half row above the list, l pixels above its first cell.
            getWingFont().drawString(g, s, boardX + j1, l4 - l);
            int l6 = vector.size();
            int j5 = boardX;
            for (int k5 = 0; k5 < l6; k5++) {
                // A slot is lit in laying mode, or when the player may move and the state allows
                // this slot for the current seat.
                if (controller.isLaying() || controller.canMakeMove() && chessboard.canSelectForSeat(k5, k3, chessboard.currentSeat)) {
                    g.setColor(lightSquareColor);
                    g.fillRect(j5, l4, i, i);
                }
                int j7 = ((Integer)vector.elementAt(k5)).intValue();
                if (k3 == 10) {
                    int k7 = ChessBoard.getOwner(selectedPiece);
                    // These combine each part of the selection with its owner shifted left ten
                    // bits, so palette entries that match either part of a stack are highlighted
                    // too.
                    int l7 = ChessBoard.getPrimaryPiece(selectedPiece) | k7 << 10;
                    int i8 = ChessBoard.getSecondaryPiece(selectedPiece) | k7 << 10;
                    // An entry is highlighted if it equals the selection, is one of its parts, is
                    // 128 while the selection is castlable, or carries a king mark with the same
                    // owner as a king-marked selection.
                    if (j7 == selectedPiece || j7 == 128 && ChessBoard.isCastlable(selectedPiece) || (j7 == l7 || j7 == i8) && j7 != 0 || ChessBoard.hasKingMark(j7) && ChessBoard.hasKingMark(selectedPiece) && ChessBoard.getOwner(j7) == k7) {
                        g.setColor(selectionColor);
                        g.fillRect(j5, l4, i, i);
                    }
                    // Palette entry 0 shows the delete image in place of a piece.
                    if (j7 == 0)
                        deleteImage.drawSmoothImage(g, j5 + 1, l4 + 1, marginLeft - 2, marginLeft - 2, null);
                }
                drawPiece(g, j5, l4, j7, false);
                // Wraps to the next row at boardRight, the same columns-per-row rule that measure
                // and pointToSquare use.
                if ((j5 += marginLeft) >= boardRight) {
                    j5 = boardX;
                    l4 += marginLeft;
                }
            }

            // The spare laying slot is drawn after the last item, at the position where wrapping
            // left j5 and l4.
            if (controller.isLaying() && k3 != 10) {
                g.setColor(lightSquareColor);
                g.fillRect(j5, l4, i, i);
            }
        }

        // Drawn last so the dragged piece stays on top, placed so that the press point keeps its
        // offset within the piece.
        if (dragStart != null)
            drawPiece(g, dragStart.x - dragOffsetX, dragStart.y - dragOffsetY, chessboard.movingPiece, false);
    }

    protected void wingProcessMouseEvent(MouseEvent mouseevent) {
        ChessBoard chessboard = controller.getState();
        int i = mouseevent.getID();
        // 505 is the AWT mouse-exited id; the other branches handle pressed (501), released (502),
        // dragged (506) and moved (503).
        if (i == 505) {
            if (controller.canMakeMove()) {
                setCursor(defaultCursor);
                hoverPoint = null;
            }
        } else
        if (i == 501) {
            Point point = mouseevent.getPoint();
            Point point1 = pointToSquare(point);
            hoverPoint = point1;
            if (controller.isLaying()) {
                // Palette clicks change only the selection and leave the board untouched.
                if (point1.y == HAND_ROW) {
                    // Picking from the palette combines pieces into a stack where allowed
                    int j = chessboard.getListItem(point1.x, 10);
                    // Without an existing selection, or on entry 0, the clicked entry simply
                    // replaces the selection.
                    if (hasSelection && j != 0) {
                        // A castlable entry is added unless the selection is already castlable or,
                        // under chameleon 1, holds a king mark; in those cases it replaces the
                        // selection.
                        if (ChessBoard.isCastlable(j)) {
                            if (!ChessBoard.isCastlable(selectedPiece) && (chessboard.settings.chameleon != 1 || !ChessBoard.hasKingMark(selectedPiece)))
                                selectedPiece |= j;
                            else
                                selectedPiece = j;
                        } else
                        if ((chessboard.settings.hybrid && ChessBoard.getOwner(j) == ChessBoard.getOwner(selectedPiece)) || selectedPiece == 128) {
                            if (ChessBoard.hasKingMark(j)) {
                                // This is the same exclusion in reverse: under chameleon 1, a king
                                // mark is not added to a castlable selection.
                                if (!ChessBoard.hasKingMark(selectedPiece) && (chessboard.settings.chameleon != 1 || !ChessBoard.isCastlable(selectedPiece)))
                                    selectedPiece |= j;
                                else
                                    selectedPiece = j;
                            } else
                            if (ChessBoard.getPrimaryPiece(selectedPiece) == 0)
                                selectedPiece |= j;
                            else
                            if (ChessBoard.getSecondaryPiece(selectedPiece) == 0 && ChessBoard.getPrimaryPiece(selectedPiece) != ChessBoard.getPrimaryPiece(j))
                                selectedPiece |= j << 4;
                            else
                                selectedPiece = j;
                        } else {
                            selectedPiece = j;
                        }
                    } else {
                        selectedPiece = j;
                    }
                    hasSelection = true;
                    repaint();
                } else
                if (point1.y < ROW_OFFSET && chessboard.canEnterCell(point1.x, point1.y, selectedPiece)) {
                    controller.dragPiece(point1.x, point1.y, selectedPiece);
                    hasSelection = false;
                    repaint();
                } else
                if (point1.y >= ROW_OFFSET && point1.y != NO_SQUARE && chessboard.canInsertItem(point1.x, point1.y - ROW_OFFSET, selectedPiece)) {
                    controller.dropPieceAt(point1.x, point1.y - ROW_OFFSET, selectedPiece);
                    relayout();
                    repaint();
                    hasSelection = false;
                } else {
                    hasSelection = false;
                }
            } else
            if (controller.canMakeMove() && canSelectSquare(point1.x, point1.y))
                if (chessboard.isChainPending()) {
                    controller.choosePromotion(point1.x);
                } else {
                    if (point1.y < ROW_OFFSET) {
                        chessboard.selectPiece(point1.x, point1.y);
                        // Offset inside the pressed cell: with a cell of 100 and the board's left
                        // edge at 100, a press at x 345 gives 45.
                        dragOffsetX = (point.x - marginBottom) % marginLeft;
                        dragOffsetY = (point.y - marginTop) % marginLeft;
                    } else {
                        chessboard.selectFromList(point1.x, point1.y - ROW_OFFSET);
                        dragOffsetX = (point.x - boardX) % marginLeft;
                        // List cells are measured from boardX and the list's top bound rather than
                        // from the board origin.
                        dragOffsetY = (point.y - rowBounds[point1.y - ROW_OFFSET][0]) % marginLeft;
                    }
                    dragStart = point;
                    repaint();
                }
        } else
        if (i == 502) {
            if (dragStart != null) {
                // Cleared first, so the drag ends whatever tryMove does with the square.
                dragStart = null;
                Point point2 = dragToSquare(mouseevent.getPoint());
                controller.tryMove(point2.x, point2.y);
                repaint();
            }
        } else
        if (i == 506) {
            Point point3 = mouseevent.getPoint();
            Point point4 = pointToSquare(point3);
            // The laying toggle acts only when the pointer enters a new square, so a laying drag toggles
            // each square once per entry.
            if (!point4.equals(hoverPoint)) {
                hoverPoint = point4;
                if (controller.isLaying()) {
                    if (point4.y < ROW_OFFSET && chessboard.canEnterCell(point4.x, point4.y, selectedPiece)) {
                        chessboard.toggleCell(point4.x, point4.y, selectedPiece);
                        repaint();
                        setCursor(moveCursor);
                    } else {
                        setCursor(defaultCursor);
                    }
                }
            }
            // Dragging also moves the floating piece that wingPaint draws.
            if (dragStart != null) {
                dragStart = point3;
                repaint();
            }
        } else
        if (i == 503) {
            Point point5 = pointToSquare(mouseevent.getPoint());
            // Cursor feedback uses the same tests as a press on this square, and refreshes only
            // when the pointer enters a new square.
            if (!point5.equals(hoverPoint)) {
                hoverPoint = point5;
                if (controller.isLaying()) {
                    if (point5.y != NO_SQUARE && (point5.y < ROW_OFFSET && chessboard.canEnterCell(point5.x, point5.y, selectedPiece) || point5.y >= ROW_OFFSET && chessboard.canInsertItem(point5.x, point5.y - ROW_OFFSET, selectedPiece)))
                        setCursor(moveCursor);
                    else
                        setCursor(defaultCursor);
                } else
                if (controller.canMakeMove() && canSelectSquare(point5.x, point5.y))
                    setCursor(selectCursor);
                else
                    setCursor(defaultCursor);
            }
        }
    }

    /**
     * Board squares are selectable when they hold one of the player's own pieces; list slots are
     * selectable when the state allows the slot for the current seat.
     */
    private boolean canSelectSquare(int i, int j) {
        if (j == NO_SQUARE)
            return false;
        if (j < ROW_OFFSET)
            return controller.getState().isOwnPieceAt(i, j);
        else
            return controller.getState().canSelectForSeat(i, j - ROW_OFFSET, controller.getState().currentSeat);
    }

    /**
     * Shifts the point by half a cell minus the press offset, so the test uses the centre of the
     * dragged piece: with offset 45 and a board edge at 100, a release at x 560 gives 565, which
     * is column (565 - 100) / 100 = 4.
     */
    private Point dragToSquare(Point point) {
        Point point1 = new Point(point);
        point1.translate(-dragOffsetX + marginLeft / 2, -dragOffsetY + marginLeft / 2);
        return pointToSquare(point1);
    }

    // Maps a pixel position to a board square, a piece list slot (y = 100 + list) or 200 for none
    private Point pointToSquare(Point point) {
        int i = 0;
        int j = NO_SQUARE;
        // The bounds are strict, so pixels lying exactly on the board's edge are not board
        // squares.
        if (point.y > marginTop && point.y < marginRight && point.x > marginBottom && point.x < gap) {
            // Ranks count upward from the bottom edge: with marginRight at 850 and a cell of 100,
            // y 800 gives rank 0.
            j = (marginRight - point.y) / marginLeft;
            i = (point.x - marginBottom) / marginLeft;
        } else
        if (point.x > boardX && point.x < boardRight) {
            for (int k = 1; k < rowBounds.length; k++) {
                if (point.y <= rowBounds[k][0] || point.y >= rowBounds[k][1])
                    continue;
                j = ROW_OFFSET + k;
                // Slots wrap at columns per row: with 9 columns, a cell of 100, boardX at 50 and a
                // top bound of 900, the point 270, 1030 gives slot 2 + 9 * 1 = 11.
                i = (point.x - boardX) / marginLeft + columns * ((point.y - rowBounds[k][0]) / marginLeft);
                int l = controller.getState().getList(k).size();
                if (controller.isLaying() && j != HAND_ROW)
                    l++;
                // A slot past the end of the list, counting the spare laying slot, maps to no
                // square.
                if (i >= l) {
                    j = NO_SQUARE;
                    i = 0;
                    break;
                }
            }

        }
        // Only board squares are mirrored; list slots and NO_SQUARE keep their values.
        if (flipped && j < ROW_OFFSET) {
            i = (controller.getState().settings.boardWidth - i) - 1;
            j = (controller.getState().settings.boardHeight - j) - 1;
        }
        return new Point(i, j);
    }
}
