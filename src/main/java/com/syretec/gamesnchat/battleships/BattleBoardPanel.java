/*
 * Renders a Battleships grid with row and column labels, and handles mouse input for both the
 * ship-placement phase and the shooting phase. measure picks the grid size in cells for the
 * current phase, and layoutCells turns the panel size into a square cell size and centring offsets
 * that wingPaint, cellParity and the point-to-cell conversions all read. During placement, one
 * board is drawn above a tray of ships and a mine stack that can be dragged onto it. Press, drag
 * and release events share the drag fields: press starts a drag, drag updates the target cell and
 * its validity, and release places the piece or rotates it on a plain click. During play, two
 * boards are stacked, with the non-current seat's board on top, and mouse positions are mapped to
 * a board, a cell and a cell quadrant before being checked or fired through the controller. Every
 * image and color field is null until loadSkin runs.
 */
package com.syretec.gamesnchat.battleships;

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
 * Board panel for a Battleships game.
 */
public class BattleBoardPanel extends GameBoardComponent {
  // Game controller
  private BattleshipsGame controller;

  // Cursors
  private Cursor targetCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
  /**
   * Shown while the pointer is over something that can be picked up: a tray column, the mine stack
   * or a placed ship.
   */
  private Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  /**
   * Restored whenever the pointer is over nothing actionable or leaves the panel.
   */
  private Cursor defaultCursor = Cursor.getDefaultCursor();

  // Drag and drop state
  private int[] trayHeights = new int[7];
  /**
   * Tray origin and the mine stack cell, in grid cells; wingPaint sets them each placement repaint
   * and the mouse handler hit-tests against them, so hit tests use the last painted layout.
   */
  private int trayX, trayY, extraX, extraY;
  /**
   * dragType is -1 when nothing is dragged, 0 for a mine, otherwise the dragged ship's length;
   * grabIndex is which piece of the ship is under the pointer, counted from the bow.
   */
  private int dragType = -1, grabOffsetX, grabOffsetY, grabIndex, dragDirection;
  /**
   * Stays false between a press and the first change of target cell, so release can tell a click
   * (rotate) from a drag (place).
   */
  private boolean dragMoved;
  /**
   * lastCell is the grid cell, including the label column and row, last handled by a mouse event;
   * mousePoint is the raw pointer position used to draw the floating piece.
   */
  private Point  lastCell, mousePoint;
  /**
   * Quadrant last evaluated in play, so hover checks rerun when the pointer crosses into another
   * quarter of the same cell.
   */
  private int lastHitFlags;
  /**
   * Result of the last placement or move preview; wingPaint only draws the selection color while
   * it is true.
   */
  private boolean dragValid;

  // Graphics
  private WingImage[] letterImages, digitImages;
  /**
   * lightColor2 and darkColor2 have no fallback and may stay null, in which case the inner bevel
   * is skipped.
   */
  private Color openColor, closedColor, lightColor, darkColor, lightColor2, darkColor2, selectColor;

  /**
   * Each array has four entries indexed by ship direction 0..3.
   */
  private WingImage[] bowImages, hullImages, sternImages, hitBowImages, hitHullImages, hitSternImages;
  private WingImage[] cannonLeftImages, cannonRightImages, torpedoImages, torpedo1Images, torpedo2Images;
  private WingImage singleImage, boxImage, dirHorzImage, dirVertImage, mineImage, hitMineImage;
  private WingImage miss1Image, miss2Image, borderImage, hitSingleImage;

  /**
   * Creates a new board panel.
   * 创建一个新的棋盘面板
   * 
   * @param controller	the game controller
   */
  public BattleBoardPanel(BattleshipsGame controller) {
    // this.controller is assigned after super returns, so any code the superclass constructor runs
    // cannot use it yet.
    super("battleships.javugame.board", 21);
    this.controller = controller;
  }

  /**
   * Loads the board images and colors from the skin.
   */
  @Override
  public void loadSkin() {
    // The superclass skin is loaded first, then the game-specific images and colors are fetched
    // under the "battleships" group.
    super.loadSkin();

    // Load images
    bowImages = new WingImage[4];
    hullImages = new WingImage[4];
    sternImages = new WingImage[4];
    hitBowImages = new WingImage[4];
    hitHullImages = new WingImage[4];
    hitSternImages = new WingImage[4];
    cannonLeftImages = new WingImage[4];
    cannonRightImages = new WingImage[4];
    torpedoImages = new WingImage[4];
    torpedo1Images = new WingImage[4];
    torpedo2Images = new WingImage[4];

    // Skin keys are numbered from 1, so array index i loads the key ending in i+1.
    for(int i = 0; i < bowImages.length; i++) {
      bowImages[i] = WingSkin.getImage("battleships", "bow" + (i+1));
      hullImages[i] = WingSkin.getImage("battleships", "hull" + (i+1));
      sternImages[i] = WingSkin.getImage("battleships", "stern" + (i+1));

      hitBowImages[i] = WingSkin.getImage("battleships", "hitBow" + (i+1));
      hitHullImages[i] = WingSkin.getImage("battleships", "hitHull" + (i+1));
      hitSternImages[i] = WingSkin.getImage("battleships", "hitStern" + (i+1));

      cannonLeftImages[i] = WingSkin.getImage("battleships", "cannonLeft" + (i+1));
      cannonRightImages[i] = WingSkin.getImage("battleships", "cannonRight" + (i+1));

      torpedoImages[i] = WingSkin.getImage("battleships", "torpedo" + (i+1));
      torpedo1Images[i] = WingSkin.getImage("battleships", "torpedo1" + (i+1));
      torpedo2Images[i] = WingSkin.getImage("battleships", "torpedo2" + (i+1));
    }

    singleImage = WingSkin.getImage("battleships", "single");
    hitSingleImage = WingSkin.getImage("battleships", "hitSingle");
    boxImage = WingSkin.getImage("battleships", "box");
    dirHorzImage = WingSkin.getImage("battleships", "dirHorz");
    dirVertImage = WingSkin.getImage("battleships", "dirVert");
    mineImage = WingSkin.getImage("battleships", "mine");
    hitMineImage = WingSkin.getImage("battleships", "hitMine");
    miss1Image = WingSkin.getImage("battleships", "miss1");
    miss2Image = WingSkin.getImage("battleships", "miss2");
    borderImage = WingSkin.getImage("battleships", "border");

    // Twenty glyphs under keys "texta" onward label the columns; only as many as the board is wide
    // are drawn.
    letterImages = new WingImage[20];

    for(int i = 0; i < letterImages.length; i++)
      letterImages[i] = WingSkin.getImage("battleships", "text" + (char)('a' + i));

    // Digit glyphs under keys "text1" to "text20" label the rows; drawNumber draws the glyph for n
    // at index n-1.
    digitImages = new WingImage[20];

    for(int i = 0; i < digitImages.length; i++)
      digitImages[i] = WingSkin.getImage("battleships", "text" + (i + 1));

    // Load colors
    openColor = WingSkin.getColor("battleships", "open", Color.white);
    // Each color falls back to the given default when the skin lacks the key.
    closedColor = WingSkin.getColor("battleships", "closed", new Color(0xb6d1ea));
    lightColor = WingSkin.getColor("battleships", "light", new Color(0xe5f2fd));
    darkColor = WingSkin.getColor("battleships", "dark", new Color(0x808080));
    lightColor2 = WingSkin.getColor("battleships", "light2");
    darkColor2 = WingSkin.getColor("battleships", "dark2");
    selectColor = WingSkin.getColor("battleships", "select", new Color(0x727fa0));
  }

  /**
   * Computes the number of columns and rows of the board grid.
   */
  protected void measure() {
    // Two extra columns hold the row labels on both sides of the board.
    columns = controller.getRules().board.boardWidth + 2;

    // Placement layout: label row, board, label row, one blank row, then the tray. The tallest
    // tray column is the largest ship plus a count row beneath it, e.g. height 10 with ships up to
    // size 5 gives 10+5+4 = 19 rows.
    if(!controller.getRules().isPlayPhase() && !controller.getRules().isResult()) {
      rows = controller.getRules().board.boardHeight + 5;

      // Counts the tray columns (the mine stack plus one per ship size in use) so the grid is
      // widened when the tray is wider than the board.
      int nOfShips = 0;  // Number of tray entries
      int lastFleet = 0;

      if(controller.getRules().board.mines > 0)
        nOfShips++;

      for(int i = 0; i < 7; i++) {
        if(controller.getRules().board.shipCounts[i] > 0) {
          nOfShips++;
          lastFleet = i;
        }
      }

      if(nOfShips > columns)
        columns = nOfShips;

      // lastFleet is the index of the largest ship size in use, i.e. its length minus one.
      rows += lastFleet;
    } else
      rows = 2 * controller.getRules().board.boardHeight + 3;
  }

  /**
   * Computes the cell size and the board offsets for the current panel size.
   */
  protected void layoutCells() {
    // marginLeft is used as the square cell size, marginTop and marginBottom as the vertical and
    // horizontal offsets, and marginRight and gap as the grid's bottom and right edges.
    Dimension size = getSize();

    // Takes the smaller of the width and height per cell so square cells fit both ways, e.g.
    // 400x300 with 12 columns and 23 rows gives min(33, 13) = 13.
    marginLeft = size.width / columns;

    if(marginLeft > size.height / rows)
      marginLeft = size.height / rows;

    // Kept at least 1 because the coordinate conversions divide by it.
    if(marginLeft <= 0)
      marginLeft = 1;

    marginTop = 0;

    // Leftover height is split evenly above and below; with the example, (300 - 299) / 2 = 0.
    if(marginLeft * rows < size.height)
      marginTop = (size.height - marginLeft * rows) / 2;

    marginBottom = 0;

    // Leftover width is split evenly to the sides; with the example, (400 - 156) / 2 = 122.
    if(marginLeft * columns < size.width)
      marginBottom = (size.width - marginLeft * columns) / 2;

    marginRight = marginTop + rows * marginLeft;
    gap = marginBottom + columns * marginLeft;
  }

  /**
   * Draws a piece of a ship.
   *
   * @param g			the graphics context
   * @param x,y		top-left position of piece
   * @param direction	direction of ship (0..3)
   * @param size		size of ship
   * @param type		type of piece
   * @param shot		whether piece has been hit
   * @param hasTorpedo	whether to draw torpedo on bow piece
   * @param hasCannonRight whether to draw right canon piece
   * @param hasCannonLeft	whether to draw left canon piece
   */
  private void drawShipCell(Graphics g, int x, int y, int direction, int size, int type,
                            boolean shot, boolean hasTorpedo, boolean hasCannonRight, boolean hasCannonLeft) {
    // Draw graphics
    if(type == 16)
      boxImage.drawSmoothImage(g, x, y, marginLeft, marginLeft, null);
    else if(type == 48)
      (direction != 0 && direction != 2 ? dirHorzImage : dirVertImage).drawSmoothImage(g, x, y, marginLeft, marginLeft, null);
    else {
      (type == 49 ? (shot ? hitBowImages[direction] : bowImages[direction]) :
    	  type == 50 ? (shot ? hitHullImages[direction] : hullImages[direction]) :
    	         type == 51 ? (shot ? hitSternImages[direction] : sternImages[direction]) :
     	        	 (shot ? hitSingleImage : singleImage)).drawSmoothImage(g, x, y, marginLeft, marginLeft, null);

      // The torpedo overlay is only drawn on a bow piece.
      if(hasTorpedo && type == 49)
        torpedoImages[direction].drawSmoothImage(g, x, y, marginLeft, marginLeft, null);

      // Cannons are drawn only on unhit pieces of ships longer than two cells.
      if(hasCannonRight && !shot && size > 2)
        cannonRightImages[direction].drawSmoothImage(g, x, y, marginLeft, marginLeft, null);

      if(hasCannonLeft && !shot && size > 2)
        cannonLeftImages[direction].drawSmoothImage(g, x, y, marginLeft, marginLeft, null);
    }
  }

  /**
   * Draws a ship preview image.
   *
   * @param g			the graphics context
   * @param x,y		top-left position of preview
   * @param size		size of ship
   * @param direction	direction of ship (0..3)
   */
  private void drawShipPreview(Graphics g, int x, int y, int size, int direction) {
    // Piece i is drawn i steps back along the direction vector from the bow: type 49 for the bow,
    // 51 for the last piece, 50 in between, and 52 for a one-cell ship. Type 52 falls through to
    // the single-ship image in drawShipCell.
    for(int i = 0; i < size; i++)
      drawShipCell(g, x - BattleshipsGame2.DIR_DX[direction] * marginLeft * i,
                   y - BattleshipsGame2.DIR_DY[direction] * marginLeft * i,
                   direction, size, (size == 1 ? 52 :
                                     (i == 0 ? 49 :
                                      (size == i + 1 ? 51 : 50))),
                   false, (controller.getRules().board.torpedoes != 0),
                   controller.getRules().board.volleys, controller.getRules().board.volleys);
  }

  /**
   * Draws a number.
   *
   * @param g			the graphics context
   * @param x,y		position of number
   * @param n			number to display
   */
  private void drawNumber(Graphics g, int x, int y, int n) {
    // Values outside 1..999 draw nothing, so a zero tray count shows no number.
    if(n <= 0)
      return;

    if(n > 999)
      return;

    // Three-digit values use three glyphs of a third of the cell width each; a zero digit uses
    // letterImages[14], e.g. 105 draws digit 1, letterImages[14], digit 5.
    if(n > 99) {
      int width = (marginLeft - 1) / 3, height = marginLeft - 1;

      digitImages[n / 100 - 1].drawSmoothImage(g, x, y, width, height, null);
      x += width;

      int n2 = n % 100 / 10;

      if(n2 == 0)
        letterImages[14].drawSmoothImage(g, x, y, width, height, null);
      else
        digitImages[n2 - 1].drawSmoothImage(g, x, y, width, height, null);

      x += width;
      n = n % 10;

      if(n == 0)
        letterImages[14].drawSmoothImage(g, x, y, width, height, null);
      else
        digitImages[n - 1].drawSmoothImage(g, x, y, width, height, null);
    } else if(n > 20) {
      // Values 21..99 use two half-width glyphs, e.g. 47 draws digitImages[3] and digitImages[6];
      // 1..20 use a single full glyph because digit glyphs exist up to 20.
      int width = (marginLeft - 1) / 2, height = marginLeft - 1;

      digitImages[n / 10 - 1].drawSmoothImage(g, x, y, width, height, null);
      x += width;
      n = n % 10;

      if(n == 0)
        letterImages[14].drawSmoothImage(g, x, y, width, height, null);
      else
        digitImages[n - 1].drawSmoothImage(g, x, y, width, height, null);
    } else
      digitImages[n - 1].drawSmoothImage(g, x, y, marginLeft - 1, marginLeft - 1, null);
  }

  /**
   * Paints the boards, the labels and, during placement, the ship tray.
   */
  public void wingPaint(Graphics g) {
    // left and right are the x and y of the first board cell, one label cell in from the grid
    // offsets.
    BattleshipsGame2 rules = controller.getRules();
    int x, y, x2, y2;
    int cellType, cellDirection, shipLength, left = marginBottom + marginLeft, right = marginTop + marginLeft;
    // placement means neither the play phase nor state 5; only one board and the tray are drawn
    // then.
    boolean cellShot, placement = !rules.isPlayPhase() && rules.state != 5;
    // During placement this selects the current seat's board, e.g. seat 1 gives 1. Otherwise it
    // selects the other seat, e.g. seat 1 gives 2, and the second pass toggles to the current
    // seat.
    int player = (rules.currentSeat != 1) != placement ? 1 : 2;
    // Fills leave one pixel per cell uncovered, which forms the grid lines.
    int boardSize = marginLeft - 1;

    // Pass k draws board k, shifted down by boardHeight + 1 rows so a label row sits between the
    // boards.
    for(int k = 0; k < 2; k++) {
      for(int i = 0; i < rules.board.boardWidth; i++) {
        for(int j = 0; j < rules.board.boardHeight; j++) {
          // Determine cell properties
          x = left + i * marginLeft;
          y = right + (j + k * (rules.board.boardHeight + 1)) * marginLeft;
          cellType = rules.getCellType(i, j, player);
          cellDirection = rules.getCellDirection(i, j, player);
          shipLength = rules.getShipLength(i, j, player);
          cellShot = rules.isCellShot(i, j, player);

          // Determine background color
          g.setColor(openColor);

          // Unshot cells of a board not owned by the current seat are drawn closed and raised.
          if(!cellShot && rules.currentSeat != player)
            g.setColor(closedColor);

          // Highlights the cells of the current preview only while that preview is valid.
          if(dragValid && rules.isCellSelected(i, j, player))
            g.setColor(selectColor);

          g.fillRect(x, y, boardSize, boardSize);

          // Draw raised border on closed cells
          if(!cellShot && rules.currentSeat != player) {
            g.setColor(lightColor);
            g.drawLine(x, y, x + marginLeft - 3, y);
            g.drawLine(x, y, x, y + marginLeft - 3);

            g.setColor(darkColor);
            g.drawLine(x + marginLeft - 2, y + marginLeft - 2, x + marginLeft - 2, y + 1);
            g.drawLine(x + marginLeft - 2, y + marginLeft - 2, x + 1, y + marginLeft - 2);

            // The inner bevel line is only drawn when the skin defines the second pair of colors.
            if(lightColor2 != null) {
              g.setColor(lightColor2);
              g.drawLine(x + 1, y + 1, x + marginLeft - 4, y + 1);
              g.drawLine(x + 1, y + 1, x + 1, y + marginLeft - 4);
            }

            if(darkColor2 != null) {
              g.setColor(darkColor2);
              g.drawLine(x + marginLeft - 3, y + marginLeft - 3, x + marginLeft - 3, y + 2);
              g.drawLine(x + marginLeft - 3, y + marginLeft - 3, x + 2, y + marginLeft - 3);
            }
          }

          // Draw piece of ship
          if(cellType >= 16)
            drawShipCell(g, x, y, cellDirection, shipLength, cellType, cellShot, false,
                         rules.board.volleys && rules.canShiftShip(i, j, player, 1),
                         rules.board.volleys && rules.canShiftShip(i, j, player, 3));
          else if(cellType == 2)
            (cellShot ? hitMineImage : mineImage).drawSmoothImage(g, x, y, marginLeft, marginLeft, null);
          else if(cellShot)
            (player == 1 ? miss2Image : miss1Image).drawSmoothImage(g, x, y, marginLeft, marginLeft, null);
          else if((placement && rules.hasAdjacentShip(i, j, player, false)) ||
                  (!placement && rules.hasAdjacentShip(i, j, player, true)))
            borderImage.drawSmoothImage(g, x, y, marginLeft, marginLeft, null);
        }
      }

      // Placement shows a single board; the toggle is skipped, so player still names that board
      // for the torpedo pass.
      if(placement)
        break;

      // XOR with 3 swaps seat 1 and seat 2.
      player ^= 3;
    }

    // Draw torpedoes
    for(int s = 0; s < 2; s++) {
      // Runs over the same boards in the same order as the cell pass, because the two toggles
      // there left player at its starting value.
      for(int i = 0; i < rules.board.boardWidth; i++) {
        for(int j = 0; j < rules.board.boardHeight; j++) {
          int type = rules.getCellTurn(i, j, player);

          cellDirection = rules.getCellDirection(i, j, player);

          // A turn marker is drawn on an unshot cell when it is nonzero, and on any cell when it
          // is above 1.
          if((!rules.isCellShot(i, j, player) && type != 0) || type > 1) {
            // The image is chosen before type 31 is reset, so a 31 keeps the per-seat torpedo
            // image but is drawn on its own cell.
            WingImage image = (type == 1 ? torpedoImages[cellDirection] :
                               (player == 1 ? torpedo1Images[cellDirection] : torpedo2Images[cellDirection]));

            if(type == 31)
              type = 1;

            x = left + i * marginLeft;

            // Markers above 1 are drawn on the other board block and shifted type-1 cells along
            // the cell direction, e.g. type 3 lands two cells away.
            if(type > 1)
              y = right + (j + (s ^ 1) * (rules.board.boardHeight + 1)) * marginLeft;
            else
              y = right + (j + s * (rules.board.boardHeight + 1)) * marginLeft;

            image.drawSmoothImage(g, x + BattleshipsGame2.DIR_DX[cellDirection] * (type - 1) * marginLeft,
                                  y + BattleshipsGame2.DIR_DY[cellDirection] * (type - 1) * marginLeft, marginLeft, marginLeft, null);
          }
        }
      }

      if(placement)
        break;

      player ^= 3;
    }

    // Draw column text
    y = right;
    boardSize = marginLeft - 1;

    for(int i = 0; i < rules.board.boardWidth; i++) {
      x = left + i * marginLeft;

      // Column letters go in the top label row and the row between boards, plus the bottom row
      // when two boards are shown.
      letterImages[i].drawSmoothImage(g, x, marginTop, boardSize, boardSize, null);
      letterImages[i].drawSmoothImage(g, x, marginTop + (rules.board.boardHeight + 1) * marginLeft, boardSize, boardSize, null);

      if(!placement)
        letterImages[i].drawSmoothImage(g, x, marginTop + (rules.board.boardHeight * 2 + 2) * marginLeft, boardSize, boardSize, null);
    }

    // Draw row text
    x2 = left + rules.board.boardWidth * marginLeft;

    for(int j = 0; j < rules.board.boardHeight; j++) {
      // Rows are labeled bottom-up: row 0 of the data is the lowest row drawn, labeled with the
      // first digit.
      y2 = right + (rules.board.boardHeight - j - 1) * marginLeft;

      digitImages[j].drawSmoothImage(g, marginBottom, y2, boardSize, boardSize, null);
      digitImages[j].drawSmoothImage(g, x2, y2, boardSize, boardSize, null);

      if(!placement) {
        digitImages[j].drawSmoothImage(g, marginBottom, y2 + (rules.board.boardHeight + 1) * marginLeft, boardSize, boardSize, null);
        digitImages[j].drawSmoothImage(g, x2, y2 + (rules.board.boardHeight + 1) * marginLeft, boardSize, boardSize, null);
      }
    }

    // The tray occupies rows from trayY down, one column per ship size with ships left, each
    // previewed upright with its remaining count below.
    if(placement) {
      // Display ships
      int ychoice = 0;

      trayX = 0;
      trayY = rules.board.boardHeight + 3;

      for(int i = 0; i < 7; i++) {
        if(rules.fleetCounts[i] != 0) {
          x2 = marginBottom + (trayX + ychoice) * marginLeft;

          // Records the ship length shown in tray column ychoice so a press there knows which ship
          // and how many rows it spans.
          trayHeights[ychoice] = i + 1;
          y2 = marginTop + trayY * marginLeft;

          drawShipPreview(g, x2, y2, i + 1, 0);
          drawNumber(g, x2, y2 + i * marginLeft + marginLeft, rules.fleetCounts[i]);
          ychoice++;
        }
      }

      // Clearing unused columns gives them zero height, so the hit tests never match them.
      for(int i = ychoice; i < trayHeights.length; i++)
        trayHeights[i] = 0;

      // The mine stack sits in the first column after the last ship.
      extraX = trayX + ychoice;
      extraY = trayY;

      if(rules.remainingMines > 0) {
        x2 = marginBottom + extraX * marginLeft;
        y2 = marginTop + extraY * marginLeft;
        mineImage.drawSmoothImage(g, x2, y2, marginLeft, marginLeft, null);
        drawNumber(g, x2, y2 + marginLeft, rules.remainingMines);
      }

      // The dragged piece follows the pointer at the offset where it was grabbed; a ship is
      // shifted grabIndex cells so the grabbed piece, not the bow, stays under the pointer.
      if(dragType == 0)
        mineImage.drawSmoothImage(g, mousePoint.x - grabOffsetX, mousePoint.y - grabOffsetY, marginLeft, marginLeft, null);
      else if(dragType > 0)
        drawShipPreview(g, mousePoint.x - grabOffsetX + BattleshipsGame2.DIR_DX[dragDirection] * (grabIndex) * marginLeft,
                        mousePoint.y - grabOffsetY + BattleshipsGame2.DIR_DY[dragDirection] * (grabIndex) * marginLeft,
                        dragType, dragDirection);
    }
  }

  /**
   * Handles ship placement by drag and drop and shooting at the boards.
   */
  protected void wingProcessMouseEvent(MouseEvent e) {
    int id = e.getID();
    BattleshipsGame2 rules = controller.getRules();

    // Forgetting lastCell makes the next move event re-evaluate the cursor even if it re-enters on
    // the same cell.
    if(id == MouseEvent.MOUSE_EXITED) {
      if(controller.canMakeMove()) {
    	  //鼠标移出棋盘
        setCursor(defaultCursor);
        lastCell = null;
      }
    } else if(id == MouseEvent.MOUSE_PRESSED) {
      // Placement input is only handled while the current seat is still unready.
      if(rules.isCurrentPlayerUnready()) {
        // A non-left press only rotates a ship being dragged and then always returns; it relies on
        // lastCell having been set by an earlier move or drag.
        if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
          // Rotate the dragged ship
          if(dragType > 0) {
            dragDirection = (dragDirection + 1) % 4;
            // The anchor is the bow: the grabbed piece is at lastCell, and the bow is grabIndex
            // steps along the direction from it, minus 1 for the label column and row.
            dragValid = rules.tryPlaceShip(lastCell.x - 1 + BattleshipsGame2.DIR_DX[dragDirection] * grabIndex,
                                           lastCell.y - 1 + BattleshipsGame2.DIR_DY[dragDirection] * grabIndex,
                                           rules.currentSeat, dragType, dragDirection, true);
            repaint();
          }

          return;
        }

        Point point = e.getPoint();
        Point point2 = pointToCell(point);

        // A tray column matches from trayY down through as many rows as the ship in that column is
        // long.
        if(point2.y >= trayY && (point2.x < trayX + 7 &&
                                 point2.x >= trayX && point2.y < trayY + trayHeights[point2.x - trayX])) {
          // Grab offsets are the pointer's position inside its cell, measured from the grid
          // origin, so the floating piece stays aligned with the pointer.
          dragType = trayHeights[point2.x - trayX];
          grabOffsetX = (point.x - marginBottom) % marginLeft;
          grabOffsetY = (point.y - marginTop) % marginLeft;
          grabIndex = point2.y - trayY;
          dragDirection = 0;
          // Repaints within 50 ms instead of immediately.
          repaint(50);
        } else if(point2.x == extraX && point2.y == extraY) {
          dragType = 0;
          grabOffsetX = (point.x - marginBottom) % marginLeft;
          grabOffsetY = (point.y - marginTop) % marginLeft;
          grabIndex = 0;
          repaint();
        } else {
          // Grid cells are shifted by one for the label column and row; the ship's length, grabbed
          // piece and direction are read before removeShipAt clears it.
          if(rules.hasShipOrMiss(point2.x - 1, point2.y - 1)) {
            int j2 = point2.y - 1, i2 = point2.x - 1;

            grabOffsetX = (point.x - marginBottom) % marginLeft;
            grabOffsetY = (point.y - marginTop) % marginLeft;
            dragType = rules.getShipLength(i2, j2, rules.currentSeat);
            grabIndex = rules.getShipOffset(i2, j2, rules.currentSeat);
            dragDirection = rules.getCellDirection(i2, j2, rules.currentSeat);
            controller.removeShipAt(i2, j2);
            dragMoved = false;
            dragValid = false;
            repaint();
          }
        }
      } else {
        if(controller.canMakeMove() && rules.isPlayPhase()) {
          Point point = e.getPoint();
          // The quadrant is taken from the raw point before it is replaced by its cell.
          int flags = cellParity(point), player;

          point = pointToCell(point);

          int fx = point.x - 1, fy = point.y - 1;

          player = (rules.currentSeat != 1 ? 1 : 2);

          // Rows below the first board and its label row belong to the second board, e.g. with
          // height 10 a row of 12 becomes row 1 of the other seat's board. Row index 10, the label
          // row, fails the range check.
          if(fy > rules.board.boardHeight) {
            player ^= 3;
            fy -= rules.board.boardHeight + 1;
          }

          if(fx >= 0 && fx < rules.board.boardWidth && fy >= 0 && fy < rules.board.boardHeight) {
            controller.fireAt(fx, fy, player, flags);
            repaint();
          }
        }
      }
    } else if(id == MouseEvent.MOUSE_RELEASED) {
      if(rules.isCurrentPlayerUnready()) {
        boolean done = false;

        // A non-left release over a placed ship while nothing is dragged picks the ship up as an
        // unmoved drag, so the code below rotates it in place.
        if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
          int fx, fy;

          fx = lastCell.x - 1;
          fy = lastCell.y - 1;

          if(dragType == -1 && rules.hasShipOrMiss(fx, fy)) {
            dragType = rules.getShipLength(fx, fy, rules.currentSeat);
            grabIndex = rules.getShipOffset(fx, fy, rules.currentSeat);
            dragDirection = rules.getCellDirection(fx, fy, rules.currentSeat);
            dragMoved = false;
            controller.removeShipAt(fx, fy);
            done = true;
          }
        } else
          done = true;

        if(done && dragType != -1) {
          // A click without movement tries the next directions in turn and stops at the first that
          // fits; if none fits, four steps bring it back to the starting direction.
          if(!dragMoved) {
        	  //遍历每个方向，尝试是否可行
            for(int dir = 0; dir < 4; dir++) {
              dragDirection = (dragDirection + 1) % 4;

              if(rules.tryPlaceShip(lastCell.x - 1 + BattleshipsGame2.DIR_DX[dragDirection] * grabIndex,
                                    lastCell.y - 1 + BattleshipsGame2.DIR_DY[dragDirection] * grabIndex,
                                    rules.currentSeat, dragType, dragDirection, false))
                break;
            }
          }

          // Placement is rechecked with the last argument false and only committed when it fits;
          // either way the drag ends and the highlight is cleared.
          if(rules.tryPlaceShip(lastCell.x - 1 + BattleshipsGame2.DIR_DX[dragDirection] * grabIndex,
                                lastCell.y - 1 + BattleshipsGame2.DIR_DY[dragDirection] * grabIndex,
                                rules.currentSeat, dragType, dragDirection, false))
          	//执行放置方法
            controller.placeShip(lastCell.x - 1 + BattleshipsGame2.DIR_DX[dragDirection] * grabIndex,
                                  lastCell.y - 1 + BattleshipsGame2.DIR_DY[dragDirection] * grabIndex,
                                  dragDirection, dragType);

          dragType = -1;
          dragValid = false;
          repaint();
        }
      }
    } else if(id == MouseEvent.MOUSE_DRAGGED) {
      if(rules.isCurrentPlayerUnready()) {
        mousePoint = e.getPoint();

        // The target cell is the one under the centre of the grabbed piece, not under the pointer.
        Point point = dragPointToCell(mousePoint);

        if(!point.equals(lastCell)) {
          lastCell = point;
          dragMoved = true;

          // Revalidates only when the target cell changes; the result drives the selection
          // highlight.
          if(dragType != -1)
        	  //移动-检查是否可以放置该船只
            dragValid = rules.tryPlaceShip(lastCell.x - 1 + BattleshipsGame2.DIR_DX[dragDirection] * grabIndex,
                                           lastCell.y - 1 + BattleshipsGame2.DIR_DY[dragDirection] * grabIndex,
                                           rules.currentSeat, dragType, dragDirection, true);
        }

        // Repaints on every drag event so the floating piece follows the pointer between cell
        // changes.
        if(dragType != -1)
          repaint();
      }
    } else if(id == MouseEvent.MOUSE_MOVED) {
      if(rules.isCurrentPlayerUnready()) {
        mousePoint = e.getPoint();

        Point point = pointToCell(mousePoint);

        // Hover handling only runs when the pointer enters a new cell.
        if(point.equals(lastCell))
          return;

        lastCell = point;

        //鼠标悬停在可拖动位置时显示手型
        if(point.y >= trayY && (point.x < trayX + 7 &&
                                point.x >= trayX && point.y < trayY + trayHeights[point.x - trayX]))
          setCursor(handCursor);
        else if(point.x == extraX && point.y == extraY)
          setCursor(handCursor);
        else if(rules.hasShipOrMiss(point.x - 1, point.y - 1))
          setCursor(handCursor);
        else {
          setCursor(defaultCursor);
          //鼠标恢复正常
        }
      } else if(controller.canMakeMove() && rules.isPlayPhase()) {
    	  //移动鼠标-可以移动到游戏的棋盘区域，攻击区域
        Point point = e.getPoint();
        // In play the hover check reruns when either the cell or its quadrant changes.
        int flags = cellParity(point), nx, ny, player;

        point = pointToCell(point);

        if(point.equals(lastCell) && flags == lastHitFlags)
          return;

        lastCell = point;
        lastHitFlags = flags;
        nx = point.x - 1;
        ny = point.y - 1;
        // Same board and row mapping as a press, so the hover check matches what a click would
        // fire at.
        player = (rules.currentSeat != 1 ? 1 : 2);

        if(ny > rules.board.boardHeight) {
          player ^= 3;
          ny -= rules.board.boardHeight + 1;
        }

        // A move that would be legal sets dragValid for the highlight and shows the crosshair.
        if((nx >= 0 && nx < rules.board.boardWidth && ny >= 0 && ny < rules.board.boardHeight) &&
           rules.tryApplyMove(nx, ny, player, flags, true)) {
          dragValid = true;
          setCursor(targetCursor);
        } else {
          dragValid = false;
          setCursor(defaultCursor);
        }

        repaint();
      } else {
        setCursor(defaultCursor);
        lastCell = null;
        dragValid = false;
      }
    }
  }

  /**
   * Determine on which 1/4 of the cell the mouse was clicked.
   *
   * @param point		the mouse location
   * @return			the cell part (bits 0-1)
   */
  private int cellParity(Point point) {
    // Bit 1 is set in the lower half of the cell and bit 0 in the right half, e.g. with 20-pixel
    // cells an offset of (35, 12) gives (70/20 & 1) = 1 and (24/20 & 1) = 1, so 3.
    return 2 * (((point.y - marginTop) * 2 / marginLeft) & 1) | (((point.x - marginBottom) * 2 / marginLeft) & 1);
  }

  /**
   * Convert a panel position to cell coordinates.
   *
   * @param point		the panel position
   * @return			cell coordinates
   */
  private Point pointToCell(Point point) {
    // Integer division truncates toward zero, so points up to one cell left of or above the grid
    // origin also map to cell 0.
    return new Point((point.x - marginBottom) / marginLeft, (point.y - marginTop) / marginLeft);
  }

  /**
   * Convert a drag point to the target cell location.
   *
   * @param point		the panel position
   * @return			cell coordinates
   */
  private Point dragPointToCell(Point point) {
    // Works on a copy so mousePoint itself is not moved.
    point = new Point(point);
    // Moves to the grabbed cell's top-left, then half a cell in to its centre, e.g. 20-pixel
    // cells, grab offset (5, 15) and pointer (105, 115) give (110, 110), which is cell (5, 5) from
    // the grid origin.
    point.translate(-grabOffsetX + marginLeft / 2, -grabOffsetY + marginLeft / 2);
    return pointToCell(point);
  }
}
