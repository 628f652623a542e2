/*
 * Implements Ludo as a TableGame. The board is an int grid: each cell packs its type, direction,
 * stack, group, owner and blocked bits, and notifyChanged builds it from the LudoOptions by laying
 * one quarter and rotating it into the other three. Piece positions are kept per seat in
 * pieceLocations, and the owner and blocked bits of the cells they stand on are recounted after
 * every change so that the two agree. A turn runs like this: a die value arrives through
 * beginPlay, receiveMove or parseDice; computeMovable then marks which pieces of seat lastMove may
 * move; movePiece applies the chosen move and any capture, and checkDiceRoll passes the turn on
 * unless the repeat mask keeps it. A move travels as text: either "p" or the origin cell index,
 * with the die after ';' on one side. loadBoard restores the die and every piece position from the
 * same kind of cell index.
 */
package com.syretec.gamesnchat.ludo;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

import java.awt.Point;
import java.util.StringTokenizer;

/**
 * State machine for Ludo.
 */
public class LudoEngine extends TableGame {
  /**
   * Seat numbers start at 1, so the constructor's FIRST_SEAT + 3 gives four seats, numbered 1 to
   * 4. Per-seat arrays are indexed by seat - 1.
   */
  public static final int FIRST_SEAT = 1;

  // Movement directions
  static final int DIR_SOUTH = 0;
  static final int DIR_EAST = 1;
  static final int DIR_NORTH = 2;
  static final int DIR_WEST = 3;
  
  /**
   * These tables are indexed by the 2-bit direction code, and y grows toward south. Adding 1 to a
   * direction turns it a quarter in the same sense as rotatePoint: SOUTH (0,1) maps to (1,0),
   * which is EAST. This is why placeRotatedCell can add 1 per quarter.
   */
  static final int[] DIR_DX = {  0,  1,  0, -1 };
  static final int[] DIR_DY = {  1,  0, -1,  0 };

  /**
   * Type 0 means no track. getCell also returns 0 off the board, so walkPath fails there. Types 5
   * and 10 are used below only as literals.
   */
  static final int CELL_HOME = 1;
  static final int CELL_START = 2;
  static final int CELL_HOME_PATH = 3;
  static final int CELL_GOAL_PATH = 6;
  static final int CELL_BONUS_A = 7;
  static final int CELL_FINISH = 4;
  static final int CELL_TARGET = 11;
  static final int CELL_BONUS_B = 8;
  static final int CELL_BRANCH = 9;
  static final int CELL_EXIT = 12;
  static final int CELL_CENTER = 13;
  static final int CELL_RESERVED = 14;

  /**
   * Layout of a cell word: bits 0-7 type, 8-9 direction, 10-11 stack, bit 12 blocked, 24-25 group
   * (the quarter the cell was laid in) and 28-30 owner seat. MASK_STACK_FLAGS covers both
   * direction and stack.
   */
  public static final int MASK_TYPE = 0x000000FF;
  public static final int MASK_DIRECTION = 0x00000300;
  public static final int SHIFT_DIRECTION = 8;
  public static final int MASK_STACK_FLAGS = 0x00000f00;
  public static final int SHIFT_FLAGS = 8;
  public static final int MASK_STACK = 0x00000c00;
  public static final int SHIFT_STACK = 10;
  /**
   * updateCellOccupancy sets this bit when two or more pieces of the cell's owner stand on it.
   */
  public static final int FLAG_BLOCKED = 0x00001000;
  public static final int MASK_GROUP = 0x03000000;
  public static final int SHIFT_GROUP = 24;
  /**
   * Owner is the seat number 1 to 4 of the pieces on the cell, or 0 when the cell is empty.
   */
  public static final int MASK_OWNER = 0x70000000;
  public static final int SHIFT_OWNER = 28;
  public static final int NO_CELL = -1;

  public static final int VALUE_0  =  0;
  public static final int VALUE_1  =  1;
  public static final int VALUE_2  =  2;
  public static final int VALUE_3  =  3;
  public static final int VALUE_4  =  4;
  public static final int VALUE_5  =  5;
  public static final int VALUE_6  =  6;
  public static final int VALUE_7  =  7;
  public static final int VALUE_8  =  8;
  public static final int VALUE_9  =  9;
  public static final int VALUE_10 = 10;
  public static final int VALUE_11 = 11;
  public static final int VALUE_12 = 12;
  
  public static final int PHASE_NONE  = 0;
  public static final int PHASE_ROLL  = 1;
  public static final int MODE_0  =  0;
  public static final int MODE_1  =  1;
  public static final int MODE_2  =  2;
  public static final int MODE_4  =  4;
  public static final int MODE_8  =  8;
  public static final int MODE_10 = 10;
  public static final int MODE_12 = 12;
  public static final int FLAG_NONE = 0;
  /**
   * In the 1 << (die - 1) test used by computeMovable and checkDiceRoll, FLAG_1 stands for face 1
   * and FLAG_32 for face 6.
   */
  public static final int FLAG_1 = 0x01;
  public static final int FLAG_2 = 0x02;
  public static final int FLAG_4 = 0x04;
  public static final int FLAG_8 = 0x08;
  public static final int FLAG_16 = 0x10;
  public static final int FLAG_32 = 0x20;
  public static final int FLAG_33 = 0x21;
  /**
   * Read the same way, SIDES_21 is faces 1, 3 and 5, SIDES_56 is faces 4 to 6, and SIDES_63 is all
   * six faces.
   */
  public static final int SIDES_3  = FLAG_1 | FLAG_2;
  public static final int SIDES_7  = SIDES_3  | FLAG_4;
  public static final int SIDES_21 = FLAG_1 | FLAG_4 | FLAG_16;
  public static final int SIDES_42 = FLAG_2 | FLAG_8 | FLAG_32;
  public static final int SIDES_56 = FLAG_8 | FLAG_16 | FLAG_32;
  public static final int SIDES_63 = SIDES_7 | FLAG_8 | FLAG_16 | FLAG_32;
  /**
   * notifyChanged reads pieces, the shortcuts and the masks from here. overlap, repeat, start and
   * firstStart drive the move rules.
   */
  public LudoOptions settings;

  /**
   * Always set to the same value, because the board is square. rotatePoint mixes the two.
   */
  protected int boardWidth, boardHeight;

  // Game state
  int[][] cells;
  /**
   * Start cell of each seat, indexed seat - 1, filled by setRotatedPoints in notifyChanged. A
   * piece leaving home is placed here.
   */
  Point[] baseCells = new Point[] { new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0) };
  /**
   * The cell a piece jumps to from its own seat's type-5 cell. It is the first CELL_HOME_PATH
   * cell.
   */
  Point[] homeEntries = new Point[] { new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0) };
  /**
   * Branch cells, one per quarter, that a piece is moved to from a CELL_BONUS_A cell of the same
   * group; bonusCellsB does the same for CELL_BONUS_B.
   */
  Point[] bonusCellsA = new Point[] { new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0) };
  Point[] bonusCellsB = new Point[] { new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0) };
  /**
   * pieceLocations[seat - 1][piece], sized by notifyChanged. movePiece changes these Points in
   * place, so each one is the piece itself.
   */
  protected Point[][] pieceLocations = new Point[4][]; 
  /**
   * For each piece of seat lastMove, whether it may move with the current die. computeMovable
   * fills it.
   */
  boolean[] movable;
  /**
   * True when this roll lets a piece leave home onto the start cell.
   */
  boolean extraTurn;


  protected int diceValue;
  /**
   * The text of the last move: "p" or the origin cell index, without the die.
   */
  String moveText;

  public LudoEngine(String name, String handle, boolean server, boolean standalone) {
    super(FIRST_SEAT+3, name, handle, server, standalone);

    settings = (LudoOptions)LudoOptions.DEFAULT.copy();
    // Builds cells and pieceLocations, which must exist before any other method is called.
    notifyChanged();
  }

  /**
   * Only the options are saved, not piece positions or the die.
   */
  public GameState saveState() { return settings; }

  /**
   * Only the settings are swapped. The cells and piece arrays keep their old size and layout until
   * notifyChanged runs again.
   */
  protected void applyState(GameState state) { settings = (LudoOptions)state; }

  // Manipulating the board model
  
  void setCell(int x, int y, int value) {
    // Writes off the board are dropped, for example for the (-1, -1) pass.
    if (x < 0 || x >= boardWidth || y < 0 || y >= boardHeight) {
      return;
    }
    cells[x][y] = value;
  }
  
  int getCell(int x, int y) {
    // Off the board this reads 0: type 0, owner 0, not blocked.
    return x < 0 || x >= boardWidth || y < 0 || y >= boardHeight ? 0
      : cells[x][y];
  }
  
  public int getCellType(int x, int y) { return getCell(x, y) & MASK_TYPE; }
  /**
   * Reads direction and stack as one 4-bit number. For example, stack 3 and direction 2 give 0xE00
   * >> 8 = 14.
   */
  public int getCellNumber(int x, int y) { return (getCell(x, y) & 0x00000f00) >> 8; }
  int getCellDirection(int x, int y) {
    return (getCell(x, y) & MASK_DIRECTION) >> SHIFT_DIRECTION; }
  private int getCellStack(int x, int y) { return (getCell(x, y) & MASK_STACK) >> SHIFT_STACK; }
  public int getCellGroup(int x, int y) { return (getCell(x, y) & MASK_GROUP) >> SHIFT_GROUP; }
  /**
   * Replaces only the owner bits, so type, direction and blocked stay as they are.
   */
  private void setCellOwner(int x, int y, int owner) { setCell(x, y, (getCell(x, y) & ~MASK_OWNER) | (owner << SHIFT_OWNER)); }
  int getCellOwner(int x, int y) { return (getCell(x, y) & MASK_OWNER) >> SHIFT_OWNER; }
  boolean isCellBlocked(int x, int y) { return (getCell(x, y) & FLAG_BLOCKED) != 0; }
  private void setCellBlocked(int x, int y, boolean s) { 
    int b = getCell(x, y) & ~FLAG_BLOCKED;
    if (s)  b |= FLAG_BLOCKED;
    setCell(x, y, b);
  }
  
  /**
   * Writes the whole word, so any owner or blocked bit on the cell is cleared.
   */
  private void packCell(int x, int y, int type, int stack, int direction, int group) {
    setCell(x, y, (group << SHIFT_GROUP) | (stack << SHIFT_STACK)
        | (direction << SHIFT_DIRECTION) | type);
  }
  /**
   * Turns a point by index quarter turns; index 0 leaves it unchanged. On an 11 board, (9, 10)
   * becomes (10, 1) for index 1, (1, 0) for index 2 and (0, 9) for index 3.
   */
  private void rotatePoint(Point location, int index) {
    int x = location.x;
    int y = location.y;
  
    if (index == 1) {
      location.x = y;
      location.y = boardWidth - x - 1;
    } else if (index == 2) {
      location.x = boardWidth - x - 1;
      location.y = boardHeight - y - 1;
    } else if (index == 3) {
      location.x = boardHeight - y - 1;
      location.y = x;
    }
  }
  
  // Places a cell at x, y and its three copies rotated by quarter turns
  private void placeRotatedCell(int x, int y, int type, int stackCount, int direction, int group) {
    packCell(x, y, type, stackCount, direction, group);
    // Each quarter adds 1 modulo 4 to stack, direction and group (+ binds tighter than &). So
    // group 0 becomes 1, 2, 3 and names the quarter, and NORTH (2) becomes WEST, SOUTH, EAST.
    packCell(y, boardWidth - x - 1, type,
      stackCount + 1 & 3, direction + 1 & 3, group + 1 & 3);
    stackCount += 2;
    direction += 2;
    group += 2;
    packCell(boardWidth - x - 1, boardHeight - y - 1, type,
      stackCount & 3, direction & 3, group & 3);
    stackCount++;
    direction++;
    group++;
    packCell(boardHeight - y - 1, x, type,
      stackCount & 3, direction & 3, group & 3);
  }
  
  /**
   * Uses the same mapping as rotatePoint for indexes 0 to 3, so points[seat - 1] is that seat's
   * copy.
   */
  private void setRotatedPoints(Point[] points, int x, int y) {
    points[0].x = x;
    points[0].y = y;
    points[1].x = y;
    points[1].y = boardWidth - x - 1;
    points[2].x = boardWidth - x - 1;
    points[2].y = boardHeight - y - 1;
    points[3].x = boardHeight - y - 1;
    points[3].y = x;
  }
  
  // Puts the given piece of a player back on its home cell
  private void updatePieceLocation(int index, int number) {
    final Point location = pieceLocations[index - 1][number];
    // This matches the cX - 2 width of the home area that notifyChanged lays out, so piece k lands
    // on a CELL_HOME cell. With 4 pieces on an 11 board, pieces 0 to 3 go to (10,10), (9,10),
    // (10,9) and (9,9) before rotation.
    final int tokensPerRow = settings.pieces <= 6 ? 2 : 3;
    location.x = boardWidth - 1 - number % tokensPerRow;
    location.y = boardHeight - 1 - number / tokensPerRow;
    rotatePoint(location, index - 1);
    setCellOwner(location.x, location.y, index);
  }
  
  protected void notifyChanged() {
    // Board size is 11 for up to 4 pieces, 12 for up to 6 and 14 beyond that.
    boardWidth = boardHeight = settings.pieces <= 4 ? 11
        : settings.pieces <= 6 ? 12 : 14;
    // A new array wipes every owner and blocked bit, which is why the pieces are placed again at
    // the end.
    cells = new int[boardWidth][boardHeight];
    final int cX = settings.pieces <= 6 ? 4 : 5;
    // Lays the two straight arms of track in the first quarter; the rotated copies close the ring.
    for (int j = 0; j < cX - 1; j++) {
      placeRotatedCell(boardWidth - cX - 1, boardHeight - cX + j,
          CELL_GOAL_PATH, 0, DIR_NORTH, 0);
      placeRotatedCell(boardWidth - cX + j, boardHeight - cX - 1,
          CELL_GOAL_PATH, 3, DIR_EAST, 0);
    }
    placeRotatedCell(boardWidth - cX - 1, boardHeight - cX - 1, CELL_GOAL_PATH,
        0, DIR_EAST, 0);
  
    // Draw the starts
    placeRotatedCell(boardWidth - cX - 1, boardHeight - 1, CELL_START, 3, DIR_NORTH, 0);
    setRotatedPoints(baseCells, boardWidth - cX - 1, boardHeight - 1);
  
    placeRotatedCell(boardWidth - 1, boardHeight - cX - 1, CELL_GOAL_PATH, 3, DIR_NORTH, 0);
    // Type 5 leads a player's pieces into their home path
    placeRotatedCell(boardWidth - cX - 2, boardHeight - 1, 5, 3, DIR_EAST, 0);
    // One row above the type-5 cell, at boardHeight - 2. The home-path loop below lays its k = 0
    // cell there, so walkPath's jump lands on the start of the home path.
    setRotatedPoints(homeEntries, boardWidth - cX - 2, boardHeight - 2);
    if (settings.pieces > 4)
      placeRotatedCell(boardWidth - 1, boardHeight - cX - 2, CELL_GOAL_PATH, 0,
          DIR_NORTH, 0);
  
    // Whatever the branch, the home path ends up with settings.pieces cells. For 6 pieces (cX 4),
    // it has 3 straight cells, 2 turn cells and 6 - 4 - 1 = 1 more. For 8 pieces (cX 5), it has 4
    // + 2 + 2.
    int homePathLength = (settings.pieces > 4) ? cX - 1 : settings.pieces;
  
    for (int k = 0; k < homePathLength; k++)
      placeRotatedCell(boardWidth - cX - 2, boardHeight - k - 2, CELL_HOME_PATH, 0,
          DIR_NORTH, 0);
  
    if (settings.pieces > 4) {
      placeRotatedCell(boardWidth - cX - 2, boardHeight - cX - 1,
          CELL_HOME_PATH, 0, DIR_WEST, 0);
      placeRotatedCell(boardWidth - cX - 3, boardHeight - cX - 1,
          CELL_HOME_PATH, 1, DIR_SOUTH, 0);
    }
    if (settings.pieces > 5) {
      for (int k = 0; k < settings.pieces - cX - 1; k++) {
        placeRotatedCell(boardWidth - cX - 3, boardHeight - cX + k,
            CELL_HOME_PATH, 2, DIR_SOUTH, 0);
      }
    }
    // Either shortcut adds an inner ring of track inside the outer one.
    if (settings.shortcut1 != FLAG_NONE || settings.shortcut2 != FLAG_NONE) {
      for (int j = 0; j < cX - 2; j++) {
        placeRotatedCell(boardWidth - cX, boardHeight - cX + j + 1,
            CELL_GOAL_PATH, 0, DIR_NORTH, 0);
        placeRotatedCell(boardWidth - cX + j + 1, boardHeight - cX,
            CELL_GOAL_PATH, 3, DIR_EAST, 0);
      }
      placeRotatedCell(boardWidth - cX, boardHeight - cX, CELL_GOAL_PATH, 0,
          DIR_EAST, 0);
      placeRotatedCell(boardWidth - 1, boardHeight - cX, CELL_GOAL_PATH, 3,
          DIR_NORTH, 0);
      if (settings.shortcut1 != 0) {
        placeRotatedCell(boardWidth - cX, boardHeight - 2, CELL_BRANCH, 0,
            DIR_NORTH, 0);
        setRotatedPoints(bonusCellsA, boardWidth - cX, boardHeight - 2);
        // The value encodes seat * 100 + cell. For example, 307 places the bonus cell 6 steps past
        // seat 3's start, counting the start as cell 1.
        int player1 = settings.shortcut1 / 100;
        int destination = settings.shortcut1 % 100;
        Point branchDestination = new Point(baseCells[player1 - 1]);
  
        // With player 0 there is no home jump and no owner stops the walk, since no pieces are
        // placed yet. walkPath always takes at least one step.
        walkPath(branchDestination, destination - 1, 0);
        // The cell keeps its stack and direction so the track still flows through it. Its group is
        // 0, which selects bonusCellsA[0] in movePiece.
        placeRotatedCell(branchDestination.x, branchDestination.y, CELL_BONUS_A,
            getCellStack(branchDestination.x, branchDestination.y),
            getCellDirection(branchDestination.x, branchDestination.y), 0);
      }
      if (settings.shortcut2 != 0) {
        placeRotatedCell(boardWidth - cX + 1, boardHeight - cX, 10, 3,
            DIR_EAST, 0);
        setRotatedPoints(bonusCellsB, boardWidth - cX + 1, boardHeight - cX);
        int player2 = settings.shortcut2 / 100;
        int destination2 = settings.shortcut2 % 100;
        Point branchDestination2 = new Point(baseCells[player2 - 1]);
  
        walkPath(branchDestination2, destination2 - 1, 0);
        placeRotatedCell(branchDestination2.x, branchDestination2.y, CELL_BONUS_B,
            getCellStack(branchDestination2.x, branchDestination2.y),
            getCellDirection(branchDestination2.x, branchDestination2.y), 0);
      }
    }
  
    // Draw the home areas
    int left = settings.pieces;
    // Fills up to three rows of cX - 2 home cells, stopping after settings.pieces cells.
    for (int i = 0; i < 3; i++) {
      for (int k = 0; k < cX - 2; k++) {
        if (left > 0) {
          left--;
          placeRotatedCell(boardWidth - 1 - k, boardHeight - 1 - i,
              CELL_HOME, 0, DIR_SOUTH, 0);
        }
      }
    }

    // With no movable piece, isSelectable accepts exit, target and empty cells as a click to pass.
    placeRotatedCell(boardWidth - cX + 1, boardHeight - 1, CELL_EXIT, 0, 0, 0);
    placeRotatedCell(boardWidth - cX, boardHeight - 1, CELL_TARGET, 0, 0, 0);
  
    // Every piece starts on its home cell, and each home cell gets its seat as owner.
    for (int i = 0; i < 4; i++) {
      pieceLocations[i] = new Point[settings.pieces];
      for (int k = 0; k < settings.pieces; k++) {
        pieceLocations[i][k] = new Point(NO_CELL, NO_CELL);
        updatePieceLocation(i + 1, k);
      }
    }
    movable = new boolean[settings.pieces];
  }
  
  // Moves point along the track by distance for the player;
  // returns false when that move is not allowed.
  private boolean walkPath(Point point, int distance, int player) {
    int pathSegments;
    int occupant;
  
    for (;;) {
      // A seat's own type-5 cell diverts its pieces onto the home path instead of following the
      // cell's direction.
      if (player > 0
          && getCellType(point.x, point.y) == 5
          && getCellGroup(point.x, point.y) == player - 1) {
        point.setLocation(homeEntries[player - 1]);
      } else {
        int direction = getCellDirection(point.x, point.y);
        point.translate(DIR_DX[direction], DIR_DY[direction]);
      }
      pathSegments = getCellType(point.x, point.y);
      // Running off the track or off the board makes the whole move impossible.
      if (pathSegments == 0)
        return false;
      occupant = getCellOwner(point.x, point.y);
  
      // Cells passed over only stop the move at a block. With overlap bit 4 set, two or more
      // pieces of another seat whose player isReady() bar the way.
      if (--distance > 0) {
        if ((settings.overlap & 4) != 0
            && isCellBlocked(point.x, point.y) && occupant != player
            && players[occupant - 1].isReady()) {
          return false;
        }
        continue;
      }
      // With overlap 1, a move that ends on one of the mover's own pieces goes one more cell, and
      // keeps going while that holds, because the distance is already spent. For example, a 3 that
      // ends on an own piece stops on the 4th cell. In the home path, the finish or its own entry
      // cell the move fails instead.
      if (settings.overlap != 1 || occupant != player || player == 0)
        break;
      if (pathSegments == CELL_HOME_PATH || pathSegments == CELL_FINISH
          || (pathSegments == 5 && getCellGroup(point.x, point.y) == player - 1))
        return false;
    }
  
    // Landing on an own piece is refused when overlap is 0, and always in the home path or finish.
    // Landing on another seat's piece is allowed, and movePiece turns it into a capture, unless
    // overlap bit 8 is set and those pieces are blocked.
    if (player <= 0 || occupant <= 0 || player == occupant) {
      if (player > 0 && player == occupant
          && (settings.overlap == 0 || pathSegments == CELL_HOME_PATH || pathSegments == CELL_FINISH))
        return false;
    } else if ((settings.overlap & 8) != 0 && isCellBlocked(point.x, point.y)) {
      return false;
    }
    return true;
  }
  
  /**
   * Without a movable piece, only cells that count as passing can be selected. With one, the cell
   * must hold a movable piece of seat lastMove.
   */
  public boolean isSelectable(int x, int y) {
    if (!hasMovable()) {
      final int type = getCellType(x, y);
      return type == CELL_TARGET
          || type == 0
          || type == CELL_EXIT;
    } else if (getCellOwner(x, y) != lastMove)
      return false;
  
    return movable[findPieceIndex(x, y)];
  }
  
  public boolean hasMovable() {
    for (int k = 0; k < settings.pieces; k++)
      if (movable[k])
        return true;
  
    return false;
  }
  
  /**
   * Does nothing unless a game is running. The walk is done on a copy, so the pieces stay where
   * they are.
   */
  private void computeMovable() {
    if (!isPlaying()) {
      return;
    }
    Point p = new Point();

    extraTurn = false;
    if (lastMove != 0) {
      int onBoard = 0;
      boolean onHome = true;
  
      // At the end, onHome is true only if every piece is at home, and onBoard is 1 if at least
      // one is. The loop stops once both are settled.
      for (int j = 0; j < settings.pieces && (onHome || onBoard == 0); j++)
        if (CELL_HOME == getCellType(pieceLocations[lastMove - 1][j].x,
          pieceLocations[lastMove - 1][j].y))
          onBoard = 1;
        else
          onHome = false;
      // a piece may leave home on this roll if the start cell is free
      // or may be captured
      if (((onHome ? settings.firstStart : settings.start) & (1 << diceValue - 1)) != 0
          && onBoard != 0) {
        int startOwner = getCellOwner(baseCells[lastMove - 1].x,
          baseCells[lastMove - 1].y);
        // The start cell must be empty or, with captureOnStart, held by another seat.
        if (startOwner != lastMove && (settings.captureOnStart || startOwner == 0))
          extraTurn = true;
      }
    }
    Point[] pieces = pieceLocations[lastMove - 1];
    for (int j = 0; j < settings.pieces; j++) {
      p.setLocation(pieces[j]);
      final int current = getCellType(p.x, p.y);
      // A home piece may move only on an extra-turn roll. Any other piece may move when walkPath
      // accepts the full die distance.
      movable[j] = extraTurn && current == CELL_HOME
          || current != CELL_HOME && walkPath(p, diceValue, lastMove);
    }
  }
  
  public boolean isExtraTurn() { return extraTurn; }
  
  /**
   * The turn stays with the seat when the repeat mask has this face's bit. For example, repeat
   * 0x20 replays after a 6.
   */
  public void checkDiceRoll() throws SeqMismatchException {
    if (diceValue < 1 || diceValue > 6)
      throw new SeqMismatchException();
    if ((settings.repeat & 1 << diceValue - 1) == 0) advanceSeat();
  }
  
  // Moves the current player's piece at x, y by the die value;
  // passes when no piece of a player is there.
  public void movePiece(int x, int y) throws SeqMismatchException {
    markDirty(4112);
  
    // Empty cells give -1. This includes (-1, -1), which reads as 0 off the board.
    int pieceIndex = findPieceIndex(x, y);
  
    if (pieceIndex == -1) {
      checkDiceRoll();
      moveText = "p";
      return; // The player chose to pass
    }
    // This is the stored Point, so each setLocation below moves the piece itself.
    Point destination = pieceLocations[lastMove - 1][pieceIndex];
  
    if (getCellType(destination.x, destination.y) == CELL_HOME) {
      destination.setLocation(baseCells[lastMove - 1]);
    } else {
      Point walked = new Point(destination);
      // Walks a copy, so a refused move leaves the piece where it was.
      if (!walkPath(walked, diceValue, lastMove))
        throw new SeqMismatchException();
      destination.setLocation(walked);
  
      int type = getCellType(destination.x, destination.y);
      if (type == CELL_BONUS_A || type == CELL_BONUS_B) {
        int group = getCellGroup(destination.x, destination.y);
  
        // The piece gets moved to the bonus branch if no pieces stand on either cell,
        // and if this is either the shortcut for all or only for the same player.
        if ((settings.shortcutFor == 0 || group == lastMove - 1)
            && getCellOwner(destination.x, destination.y) == 0) {
          // The owner checked on destination is still the one from before this move, because
          // occupancy is recounted only further down.
          if (type == CELL_BONUS_A && getCellOwner(bonusCellsA[group].x, bonusCellsA[group].y) == 0)
            destination.setLocation(bonusCellsA[group]);
          else if (type == CELL_BONUS_B
              && getCellOwner(bonusCellsB[group].x, bonusCellsB[group].y) == 0)
            destination.setLocation(bonusCellsB[group]);
        }
      }
    }
    final int x_destination_owner = getCellOwner(destination.x, destination.y);
    // Landing on another seat's pieces sends every one of them on that cell home. The index
    // restarts after each match.
    if (x_destination_owner > 0 && x_destination_owner != lastMove) {
      for (int i = 0;;) {
        i = findPieceIndexFrom(destination.x, destination.y, x_destination_owner, i);
        if (i < 0) break;
        updatePieceLocation(x_destination_owner, i++);
      }
    }
  
    // The origin is recounted first, so it is cleared when the moved piece was the only one there.
    // The destination then gets lastMove as owner, and its blocked bit is set if two or more
    // pieces share it.
    updateCellOccupancy(x, y, lastMove);
    updateCellOccupancy(destination.x, destination.y, lastMove);
  
    // The origin is sent as x + y * boardWidth. For example, (3, 5) on an 11 board gives 58;
    // receiveMove splits it back with % and /.
    moveText = String.valueOf(x + y * boardWidth);
    // The seat has won when every one of its pieces is on a home-path or finish cell. Then
    // startSeatTurn gets the seat instead of a die check.
    boolean winner = true;
    for (int iterator = 0; winner && iterator < pieceLocations[lastMove - 1].length; iterator++) {
      final int current = getCellType(pieceLocations[lastMove - 1][iterator].x,
        pieceLocations[lastMove - 1][iterator].y);
      if (current != CELL_HOME_PATH && current != CELL_FINISH) winner = false;
    }
    if (winner) {
      startSeatTurn(lastMove);
    } else {
      checkDiceRoll();
    }
  }
  
  /**
   * Counts only the given seat's pieces: the owner becomes that seat when any are there, and
   * blocked is set when more than one is.
   */
  private void updateCellOccupancy(int x, int y, int index) {
    int count = 0;
    for (int k = 0; k < settings.pieces; k++) {
      if (pieceLocations[index - 1][k].x == x
        && pieceLocations[index - 1][k].y == y)
        count++;
    }
    setCellOwner(x, y, count > 0 ? index : 0);
    setCellBlocked(x, y, count > 1);
  }

  private int findPieceIndex(int x, int y) {
    int occupant = getCellOwner(x, y);
    return occupant == 0 ? -1 : findPieceIndexFrom(x, y, occupant, 0);
  }

  /**
   * Searches from startIndex so that movePiece can find every piece of one seat on the same cell.
   */
  private int findPieceIndexFrom(int x, int y, int occupant, int startIndex) {
    for (int k = startIndex; k < settings.pieces; k++) {
      if (pieceLocations[occupant - 1][k].x == x
          && pieceLocations[occupant - 1][k].y == y) {
        return k;
      }
    }
    return -1;
  }


  /**
   * Clears ready for each seat whose bit k is set. When one eligible seat is left, the turn goes
   * to the seat chosen as specMask directs. Otherwise the turn moves on only if the current seat
   * is no longer ready.
   */
  public void setSeatMask(long seatmask, boolean specMask) {
    for (int k = 0; k < players.length; k++) {
      if ((seatmask & 1 << k) != 0L) {
        players[k].ready = false;
      }
    }
    if (countEligibleSeats() == 1) {
      startSeatTurn(specMask ? findSeatInMask(seatmask) : nextOccupiedSeat(lastMove));
    } else {
      if (!players[lastMove - 1].isReady()) {
        advanceSeat();
        computeMovable();
      }
      markDirty(7952);
    }
  }
  
  public void beginPlay() {
    state = 3;
    lastMove = nextOccupiedSeat(4);
    // When isSpectator() holds, this side rolls the die itself and getMoveText appends it.
    // Otherwise the die arrives after ';' in the move text.
    if (isSpectator()) {
      // Math.random() * 6 + 1 lies in [1, 7), so the cast gives 1 to 6.
      diceValue = (int) (Math.random() * 6 + 1);
      moveText = "";
    }
    computeMovable();
    markDirty(DIRTY_ALL);
  }
  
  public void receiveMove(String st, String rejoinHandle) throws SeqMismatchException {
    // Apply a received move; unless isSpectator() holds,
    // the die value follows the move after ';'.
    
    String sq;
    String diceText = null;
    if (!isSpectator()) {
      // For example, "27;6" on an 11 board moves the piece at (5, 2), and the die then becomes 6.
      int s = st.indexOf(';');
      
      if (s == -1) {
        throw new SeqMismatchException();
      }
      
      sq = st.substring(0, s);
      diceText = st.substring(s + 1);
    } else {
      sq = st;
    }

    // move the position
    
    // this may throw exceptions
    if (sq.equals("p")) {
      // Passing (-1, -1) reads as an empty cell, so movePiece takes its pass branch.
      movePiece(-1, -1);
    } else {
      try {
        int l = Integer.parseInt(sq);
        movePiece(l % boardWidth, l / boardWidth);
      } catch (NumberFormatException ex) {
        throw new SeqMismatchException();
      }
    }

    // now get the die roll
    if (!isSpectator()) {
      parseDice(diceText);
    } else {
      // On this side the die is rolled here, and getMoveText appends it to this move text.
      moveText = sq;
      diceValue = (int) (Math.random() * 6 + 1);
      computeMovable();
    }
  }
  
  /**
   * The value must be a number from 1 to 6, or SeqMismatchException is thrown. After that, the
   * movable pieces for the new roll are recomputed.
   */
  public void parseDice(String st) throws SeqMismatchException {
    try {
      this.diceValue = Integer.parseInt(st);
    } catch (NumberFormatException ex) {
      throw new SeqMismatchException();
    }
    if (diceValue < 1 || diceValue > 6)
      throw new SeqMismatchException();
    markDirty(4112);
    computeMovable();
  }
  
  public void movePieceTo(int x, int y) throws SeqMismatchException {
    movePiece(x, y);
  }
  public String getMoveText() {
    String sq = this.moveText;

    if (isSpectator()) {
      // Produces "move;die", for example "27;6", which the other side splits in receiveMove.
      sq += ";" + diceValue;
    }
    
    return sq;
  }
  public String getHintText() { return String.valueOf(this.diceValue); }
  
  public String getDetailText() { return String.valueOf(this.diceValue); }      
  
  /**
   * The text is the die followed by one cell index (x + y * boardWidth) per piece, seat 1 first.
   * With 4 pieces that is 17 tokens; too few throws SeqMismatchException.
   */
  protected void loadBoard (PropTree props) throws SeqMismatchException {
    StringTokenizer tok = new StringTokenizer(props.getString(), ";");
    if (!tok.hasMoreTokens()) {
      throw new SeqMismatchException();
    }
    try {
      diceValue = Integer.parseInt(tok.nextToken());
      for (int i = 0; i < pieceLocations.length; i++) {
        for (int k = 0; k < pieceLocations[i].length; k++) {
          if (!tok.hasMoreTokens()) {
            throw new SeqMismatchException();
          }
          int l = Integer.parseInt(tok.nextToken());
          // Clears the old cell's owner before the piece moves, and then recounts its new cell for
          // seat i + 1.
          setCellOwner(pieceLocations[i][k].x, pieceLocations[i][k].y, 0);
          pieceLocations[i][k].x = l % boardWidth;
          pieceLocations[i][k].y = l / boardWidth;
          updateCellOccupancy(pieceLocations[i][k].x, pieceLocations[i][k].y, i + 1);
        }
      }
    } catch (NumberFormatException ex) {
      throw new SeqMismatchException();
    }
    // The die is checked, and the movable pieces recomputed, only while a game is running.
    if (isPlaying()) {
      if (diceValue < 1 || diceValue > 6)
        throw new SeqMismatchException();
      computeMovable();
    }
  }
}
