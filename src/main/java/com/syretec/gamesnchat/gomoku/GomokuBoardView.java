/*
 * Draws a gomoku board, square or hex, inside a GameBoardComponent and turns mouse input into
 * moves. measure counts the grid in cells, including extra wrap-around cells when a dimension
 * loops. layoutCells then turns the component size into a pixel pitch, margins and the origin of
 * cell (0, 0), and it must run after measure because it reads the sideOffset that measure sets.
 * wingPaint and toBoardPoint both map between board and pixel coordinates through those fields,
 * with screen y shrinking as board y grows. Mouse moves store a hover cell that wingPaint shows as
 * a preview stone, and presses pass playable cells to the game.
 */
package com.syretec.gamesnchat.gomoku;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingSkin;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * The game board for the gomoku.
 */
public class GomokuBoardView extends GameBoardComponent {

  /**
   * Vertical pitch of one row in pixels and the drawn stone size; in hex mode it is 32/40 of the
   * horizontal pitch kept in marginLeft, otherwise equal to it.
   */
  int cellSize;
  /**
   * Cell under the mouse, already wrapped into the real board, or (-1, -1) when off the grid; null
   * when no hover is shown.
   */
  private Point hoverPoint;
  private GomokuGame game;
  private Cursor crosshairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  private Cursor defaultCursor = Cursor.getDefaultCursor();
  /**
   * Number of cell widths column 0 is moved left in hex layouts; set by measure, read by
   * layoutCells.
   */
  private int sideOffset;
  private int originX;
  private int originY;
  private WingImage player1Image;
  private WingImage player2Image;
  private WingImage newMove1Image;
  private WingImage newMove2Image;
  private WingImage winner1Image;
  private WingImage winner2Image;
  private Color fieldColor;
  private Color loopColor;
  private WingImage hoverImage1;
  private WingImage hoverImage2;

  public GomokuBoardView(GomokuGame game) {
    super("gomoku.javugame.board",20);
    this.game = game;
  };

  public void loadSkin() {
    super.loadSkin();
    // Player images load first because the new-move and winner lookups take them as an argument.
    player1Image    = WingSkin.getImage("gomoku", "player1");
    player2Image    = WingSkin.getImage("gomoku", "player2");
    newMove1Image   = WingSkin.getImage("gomoku", "new1", player1Image);
    newMove2Image   = WingSkin.getImage("gomoku", "new2", player2Image);
    winner1Image    = WingSkin.getImage("gomoku", "win1", player1Image);
    winner2Image    = WingSkin.getImage("gomoku", "win2", player2Image);
    hoverImage1     = WingSkin.getImage("gomoku", "add1");
    hoverImage2     = WingSkin.getImage("gomoku", "add2");
    
    fieldColor      = WingSkin.getColor("gomoku", "field", Color.white);
    loopColor       = WingSkin.getColor("gomoku", "loop", Color.lightGray);
  }

  protected void measure() {
    // A looping dimension gets winLen - 1 extra cells, which wingPaint fills with loopColor.
    GomokuGame2 state = game.getGameSettings();
    columns = state.width;
    rows = state.height;
    GomokuSettings settings = state.settings;
    if (settings.isLoopFirst()) {
      columns += settings.winLen - 1;
    }
    if (settings.isLoopSecond()) {
      rows += settings.winLen - 1;
    }
    sideOffset = 0;
    // Hex rows shift half a cell per row, so each shape changes the column count. For boardY 15:
    // shape 1 gives sideOffset 3 and shift -3, leaving columns unchanged but moving the origin
    // three cells left; shape 2 without a vertical loop adds 7; shape 3 gives sideOffset 7 and
    // shift -14, removing 7 columns.
    if (settings.hex) {
      int shift = 0;
      if (state.settings.hexShape == 1) {
        sideOffset = settings.boardY / 4;
        shift = -settings.boardY / 4;
      }
      else if (settings.hexShape == 2) {
        shift = settings.boardY / 2;
        if (settings.isLoopSecond()) {
          // With winLen 5 and boardY 15 this gives sideOffset -2 and shift 7 + 4 = 11, so columns
          // grow by 9.
          sideOffset = -(settings.winLen - 1) / 2;
          shift -= sideOffset * 2;
        }
      }
      else if (settings.hexShape == 3) {
        sideOffset = settings.boardY / 2 - 1 + settings.boardY % 2;
        shift = -2 * sideOffset;
      }
      columns += sideOffset + shift;
      // The extra row matches the extraHeight that layoutCells reserves for the hex overhang.
      ++rows;
    }
  }

  /**
   * Layout the board.
   */
  protected void layoutCells() {
    GomokuGame2 state = game.getGameSettings();
    Dimension size = getSize();
    int hexOffset = 0;
    int extraHeight = 0;
    // marginLeft becomes the horizontal pitch, the smaller of width per column and height per row,
    // so the whole grid fits; 640x480 with 16 columns and 16 rows gives 30.
    marginLeft = size.width / columns;
    if (marginLeft > size.height / rows) {
      marginLeft = size.height / rows;
    }
    if (state.settings.hex) {
      // Rounding down to a multiple of 4 makes marginLeft / 4, used as cellPadding, exact; a pitch
      // of 42 becomes 40 with rows of 32.
      marginLeft -= marginLeft % 4;
      cellSize = marginLeft * 32 / 40;
      if ((state.settings.hexShape == 1 && state.settings.boardY % 4 >= 2) ||
          (state.settings.hexShape == 3 && state.settings.boardY % 2 == 0)) {
        hexOffset = marginLeft / 2;
      }
      extraHeight = cellSize;
    } else {
      cellSize = marginLeft;
    }
    
    // toBoardPoint divides by both values, so a tiny component must not leave them at zero.
    if (marginLeft <= 0) marginLeft = 1;
    if (cellSize <= 0) cellSize = 1;
    
    //if board is smaller than allocated size
    marginTop = 0;
    // marginTop centres the grid vertically and marginBottom horizontally; marginRight and gap
    // then hold the bottom and right pixel edges that toBoardPoint uses as its hit box.
    if (cellSize * rows < size.height) {
      marginTop = (size.height - (cellSize * rows)) / 2;
    }
    marginBottom = 0;
    if (marginLeft * columns < size.width) {
      marginBottom = (size.width - (marginLeft * columns)) / 2;
    }
    marginRight = marginTop + (rows * cellSize);
    gap = marginBottom + (columns * marginLeft);
    // layoutCells reads sideOffset here, so it depends on measure having run first.
    originX = marginBottom - sideOffset * marginLeft - hexOffset;
    // Rows with negative y from a vertical loop sit below row 0, so the origin moves up by their
    // height.
    originY = marginRight - extraHeight;
    if (state.settings.isLoopSecond()) {
      originY -= (state.settings.winLen - 1) * cellSize;
    }
  }

  public void wingPaint(Graphics graphics) {
    int x, y, i, cell, skipField, x_adj, y_adj, imageWidth, imageHeight, centerY, startY;
    boolean tooltipSquare, winner, pastSecondStone;
    GomokuGame2 state = game.getGameSettings();
    // Height of the tapered top and bottom of a hex cell; a pitch of 40 gives 10.
    int cellPadding = marginLeft / 4;
    startY = 0;
    int width = state.width;
    int height = state.height;
    if (state.settings.isLoopFirst()) {
      width += state.settings.winLen - 1;
    }
    if (state.settings.isLoopSecond()) {
      height += state.settings.winLen - 1;
      // A vertical loop adds rows with negative y below row 0, a horizontal loop adds columns past
      // state.width on the right.
      startY -= state.settings.winLen - 1;
    }
    x_adj = !state.settings.hex ? 0 : (marginLeft - cellSize) / 2;
    // y2 is the bottom edge of a cell, so stones are drawn cellSize above it.
    y_adj = !state.settings.hex ? -cellSize : (cellPadding / 2) - cellSize;
    imageWidth = !state.settings.hex ? cellSize - 1 : cellSize - 1;
    imageHeight = !state.settings.hex ? (int) (cellSize - 1) : (cellSize - 1);
    centerY = state.settings.boardY / 2;
    // While a move is possible, the second turn leaves the 5 by 5 block around the centre
    // unpainted and the first turn paints only the centre cell; loop cells are painted either way.
    pastSecondStone = state.isSecondTurn() && game.canMakeMove();
    tooltipSquare = state.isFirstTurn() && game.canMakeMove();
    for (x = 0; x < width; x++) {
      for (y = startY; y < state.height; y++) {
        skipField = 0;
        winner = false;
        int x2 = originX + x * marginLeft;
        int y2 = originY - y * cellSize;
        if (state.settings.hex)
          x2 += y * marginLeft / 2;
        boolean inBounds = (x < state.width && y >= 0);
        graphics.setColor(inBounds ? fieldColor : loopColor);
        if (pastSecondStone && inBounds) { //board tooltip for pastSecondStone
          if (x >= state.centerX - 2 && x <= state.centerX + 2
              && y >= centerY - 2 && y <= centerY + 2) {
            skipField = 1;
          } //end second stone
        } else if (tooltipSquare && inBounds) { //board tooltip for tooltipSquare
          if (x != state.centerX || y != centerY) skipField = 1;
        } //end tooltipSquare
        cell = state.getCell(x, y, true);
        // Values above 4 mark winning stones and, after subtracting 4, select the player like a
        // normal stone; a value of 3 skips both background and stone.
        if (cell > 4) {
          winner = true;
          cell -= 4;
        }
        if (cell != 3) {
          if (skipField == 0) { //paint cell and borders
            if (state.settings.hex) {
              graphics.fillRect(x2, y2 - cellSize + cellPadding, marginLeft - 1, cellSize - cellPadding);
              // Each step shortens the line by 2 pixels at both ends, forming tapered caps above
              // and below the rectangle; cellPadding 10 gives 9 lines per side.
              for (i = 1; i < cellPadding; i++) {
                graphics.drawLine(x2 + i * 2, y2 - cellSize + cellPadding - i, x2 + marginLeft - 1 - i * 2,
                    y2 - cellSize + cellPadding - i);
                graphics.drawLine(x2 + i * 2, y2 + i - 1, x2 + marginLeft - 1 - i * 2, y2 + i - 1);
              }
            } else {
              graphics.fillRect(x2, y2 - cellSize, marginLeft - 1, cellSize - 1);
            }
          } //end paint cell and borders
          //examine the state of current cell
          int wrappedX = state.wrapX(x);
          int wrappedY = state.wrapY(y);
          WingImage image = null;

          //decide which image it's being used
          if (hoverPoint != null && wrappedX == hoverPoint.x && wrappedY == hoverPoint.y && 
              state.isPlayable(hoverPoint.x, hoverPoint.y) && !state.isSwapPhase()) {
            // hover with suggestion
            if (state.isOpeningPhase()) {
              // opening rules - color of stone depends on total move count
              image = ((state.moveCount % 2) + 1 == 1) ? hoverImage1 : hoverImage2;
            } else {
              image = (state.getCurrentPlayer() == 1) ? hoverImage1 : hoverImage2;
            }
          } else if (cell != 0) {
            if (winner) {
              image = (cell == 1) ? winner1Image : winner2Image;
            } else if (wrappedX == state.lastX && wrappedY == state.lastY) {
              image = (cell == 1) ? newMove1Image : newMove2Image;
            } else {
              image = (cell == 1) ? player1Image : player2Image;
            }
            
          }
          
          //paint the stone in cell
          if (image != null) {
            image.drawSmoothImage(graphics, x2 + x_adj, y2 + y_adj, imageWidth, imageHeight, null);
          }
        }
      }
    }
  }

  protected void wingProcessMouseEvent(MouseEvent event) {
    int id = event.getID();
    if (id == MouseEvent.MOUSE_EXITED) {
      if (game.canMakeMove()) {
        setCursor(defaultCursor);
        hoverPoint = null;
        repaint();
      }
    } else if (id == MouseEvent.MOUSE_PRESSED) {
      if (game.canMakeMove()) {
        Point point = toBoardPoint(event.getPoint());
        // An off-grid press reaches isPlayable as (-1, -1).
        if (game.getGameSettings().isPlayable(point.x, point.y)) {
          // placeStones receives wrapped coordinates, so a press on a loop copy plays the real
          // cell.
          game.placeStones(point.x, point.y);
          setCursor(defaultCursor);
        }
      }
    } else if (id == MouseEvent.MOUSE_MOVED) {
      if (game.canMakeMove()) {
        Point point = toBoardPoint(event.getPoint());
        // Repaints only when the cell under the mouse changes, not on every pixel of motion.
        if (!point.equals(hoverPoint)) {
          hoverPoint = point;
          if (game.getGameSettings().isPlayable(point.x, point.y)) {
            setCursor(crosshairCursor);
          } else {
            setCursor(defaultCursor);
          }
          repaint();
        }
      } else {
        // Without a move to make, the hover is dropped without a repaint.
        setCursor(defaultCursor);
        hoverPoint = null;
      }
    }
  }

  /**
   * Converts a mouse position to board cell coordinates, or (-1, -1) when it is outside the board.
   */
  private Point toBoardPoint(Point point) {
    GomokuGame2 state = game.getGameSettings();
    Point cellPos = new Point();
    if (point.y > marginTop && point.y < marginRight && point.x > marginBottom && point.x < gap) {
      // Integer division truncates toward zero, so pixels below originY would land on row 0; with
      // cellSize 32, a point 10 pixels below gives 0, then -1 after the decrement.
      cellPos.y = (originY - point.y) / cellSize;
      if (point.y > originY) {
        --cellPos.y;
      }
      if (!state.settings.hex) {
        cellPos.x = (point.x - originX) / marginLeft;
      } else {
        // The row's half-pitch shift is removed first; negative offsets get one subtracted, so -10
        // with pitch 40 becomes -1 and the range check rejects it.
        cellPos.x = point.x - originX - ((cellPos.y * marginLeft) / 2);
        cellPos.x = (cellPos.x / marginLeft) - (cellPos.x < 0 ? 1 : 0);
        int cellPadding = marginLeft / 4;
        // Points within cellPadding of a row boundary, measured from marginTop, fall in the
        // tapered caps and count as off-board.
        if (((point.y - marginTop) % cellSize) < cellPadding) {
          return new Point(-1, -1);
        }
      }
      int width = state.width;
      int startY = 0;
      if (state.settings.isLoopFirst()) {
        width += state.settings.winLen - 1;
      }
      if (state.settings.isLoopSecond()) {
        startY -= state.settings.winLen - 1;
      }
      // The range includes loop cells, which wrapX and wrapY fold into the real board.
      if (cellPos.x >= 0 && cellPos.y >= startY && cellPos.x < width && cellPos.y < state.height) {
        cellPos.x = state.wrapX(cellPos.x);
        cellPos.y = state.wrapY(cellPos.y);
        return cellPos;
      }
    }
    return new Point(-1, -1);
  }

}
