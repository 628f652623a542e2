/*
 * Keeps the state of a two-seat game of placing ships and mines and then shooting at them. Each
 * seat has a grid of packed ints, and each cell holds a type, a direction, the ship length, the
 * offset from the ship's head, a turn counter and flags. Setup calls edit the current seat's grid
 * and the per-length fleet and mine counters. During play, tryApplyMove validates shots, torpedoes
 * and ship turns, and recordMove encodes the chosen one into moveLog. receiveMove, loadSnapshot
 * and loadBoard feed text back through parseState and decodeCell, which rebuild cells from a
 * skip-count string like the one getMoveText writes. The grids are allocated only in
 * notifyChanged, sized from the board settings at that moment.
 */
package com.syretec.gamesnchat.battleships;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

import java.text.StringCharacterIterator;

/**
 * lastMove serves as both phase marker and turn holder: beginPlay sets it to STATE_SETUP, and
 * receiveMove later sets it to PLAYER_ONE once both seats are ready.
 */
public class BattleshipsGame2 extends TableGame {
  public static final int STATE_PLAY = 1;

  protected static final int DIR_EAST = 0;
  protected static final int DIR_SOUTH = 1;
  protected static final int DIR_WEST = 2;
  protected static final int DIR_NORTH = 3;

  // x and y steps for each direction:
  protected static final int[] DIR_DX = {0, 1, 0, -1};
  /**
   * Entries d and (d+2)%4 step in opposite directions, so adding 2 reverses a ship and adding 1 or
   * 3 gives one of its sides.
   */
  protected static final int[] DIR_DY = {-1, 0, 1, 0};

  protected static final int STATE_SETUP_ONE = STATE_PLAY;
  protected static final int DIR_COUNT = 3;

  // turn table for rotation:
  protected static final byte[] TURN_TABLE = {
      3, 1, 3, 1, 3, 3, 1, 1, 1, 3, 1, 3, 1, 1, 3, 3
  };

  // constants to specify cell type:
  public final static int CELL_EMPTY = 0x0;
  public final static int CELL_MISS = 0x2;
  public final static int CELL_SHIP_STUB = 0x10;
  /**
   * Code tests "type >= CELL_SHIP_BODY" to mean a ship cell, which covers head, middle, end and
   * single but not CELL_SHIP_TOP or CELL_SHIP_STUB. CELL_SHIP_CORE has the same value as
   * CELL_SHIP_BODY.
   */
  public final static int CELL_SHIP_TOP = 0x30;
  public final static int CELL_SHIP_BODY = 0x31;
  public final static int CELL_SHIP_CORE = 0x31;
  public final static int CELL_SHIP_MIDDLE = 0x32;
  public final static int CELL_SHIP_END = 0x33;
  public final static int CELL_SHIP_SINGLE = 0x34;
  /**
   * getCellValue returns this for cells off the board. Its type bits are neither empty nor a ship
   * type, and it has no flag bits, so off-board cells fail emptiness tests, stop ship walks and
   * read as unshot.
   */
  public final static int CELL_OUT_OF_RANGE = 0xF;

  public final static int SHIP_TYPE_COUNT = 7;

  public final static int NO_SELECTION = -1;

  // bit fields of a cell value:
  public final static int CELL_TYPE_MASK = 0x3F;     // 0000 0000 0000 0000 0000 0000 0011 1111
  /**
   * Direction uses bits 8-9, length bits 12-15, offset from head bits 16-19, turn counter bits
   * 20-24, and the flags start at bit 25.
   */
  public final static int DIRECTION_MASK  = 0x300;   // 0000 0000 0000 0000 0000 0011 0000 0000
  public final static int DIRECTION_SHIFT = 8;
  public final static int SHIP_COUNT_MASK = 0xF000;  // 0000 0000 0000 0000 1111 0000 0000 0000
  public final static int SHIP_COUNT_SHIFT = 12;
  public final static int SHIP_OFFSET_MASK = 0xF0000; // 0000 0000 0000 1111 0000 0000 0000 0000
  public final static int SHIP_OFFSET_SHIFT = 16;
  public final static int TURN_MASK = 0x1F00000;     // 0000 0001 1111 0000 0000 0000 0000 0000
  /**
   * Bitwise complement of TURN_MASK, so ANDing with it zeroes only the turn field.
   */
  public final static int TURN_CLEAR_MASK = 0xFE0FFFFF;
  public final static int TURN_SHIFT = 20;

  // bit flags:
  public final static int FLAG_SHOT = 0x2000000;
  public final static int FLAG_MARKED = 0x4000000;
  public final static int FLAG_RESERVED = 0x8000000;
  public final static int FLAG_SELECTED = 0x10000000; // selected by player on UI
  public final static int FLAG_ANCHOR = 0x20000000;
  /**
   * Clears only FLAG_SELECTED and FLAG_ANCHOR, so clearing UI selection keeps the shot and marked
   * state.
   */
  public final static int FLAG_CLEAR_MASK = 0xCFFFFFFF;

  public final static int MODE_ZERO = 0;
  public final static int MODE_ONE = 1;
  public final static int TURN_VALUE_MAX = 31;       // maximum turn value

  // basic top-level game states:
  public final static int STATE_SETUP = 100 ;

  // orientation options:
  public static final int ORIENT_NONE = 0;
  public static final int ORIENT_ONE = 1;
  public static final int ORIENT_TWO = 2;
  public static final int ORIENT_THREE = 3;

  public final static int SLOT_ZERO = 0;
  public final static int SLOT_ONE = 1;
  public final static int SLOT_TWO = 2;
  public final static int SLOT_THREE = 3;
  public final static int SLOT_FOUR = 4;

  // game states:
  public final static int STATE_SHOOT_ONE = 101;
  public final static int STATE_SHOOT_TWO = 102;
  public final static int STATE_WAIT_ONE = 103;
  public final static int STATE_WAIT_TWO = 104;

  public final static int ACTION_DELAY = 20;

  public final static int PLAYER_NONE = 0;
  public final static int PLAYER_ONE = 1;
  public final static int PLAYER_TWO = 2;

  public BattleshipsSettings board;
  /**
   * Indexed [x][y]. getCellValue and setCellValue use layer two for PLAYER_TWO and layer one for
   * any other seat value.
   */
  int[][] layerOneCells;
  int[][] layerTwoCells;

  /**
   * Indexed by ship length minus one; placeShip decrements and clearShipAt increments.
   */
  protected int[] fleetCounts; // ships of each length still to place
  protected int remainingMines; // mines still to place
  // last encoded move:
  StringBuffer moveLog = new StringBuffer();
  /**
   * Set by receiveMove to lastMove before parsing; parseState may overwrite it from the trailing
   * seat character, and a difference then passes the turn.
   */
  int previousState;

  /**
   * During setup every seat that is not yet ready counts as current. seat must be 1 or 2 because
   * it indexes players[seat - 1].
   */
  public boolean isCurrentSeat( int seat) {
    return (this.lastMove == seat || (isSetupPhase() && !players[seat - 1].ready));
  }
  public boolean isPlayPhase() {
    return (isPlaying() && (this.lastMove == PLAYER_ONE || this.lastMove == PLAYER_TWO));
  }
  public boolean isSetupPhase() {
    return (isPlaying() && (this.lastMove == STATE_SETUP));
  }
  public boolean isCurrentPlayerUnready() {
    return (isSetupPhase() && (this.currentSeat == PLAYER_ONE || this.currentSeat == PLAYER_TWO)
            && !players[this.currentSeat-1].ready);
  }
  /**
   * The settings are copied from the defaults before notifyChanged sizes the grids from them.
   */
  public BattleshipsGame2( String player1, String player2, boolean realTime, boolean allowObservers) {
    super( 2, player1, player2, realTime, allowObservers);
    this.board = (BattleshipsSettings) BattleshipsSettings.DEFAULT.copy();
    notifyChanged();
  }
  public GameState saveState() {
    // Returns the live settings object itself, and applyState stores the given one without
    // reallocating the grids.
    return this.board;
  }
  protected void applyState( GameState state) {
    this.board = (BattleshipsSettings)state;
  }
  protected boolean isOutOfBounds( int x, int y) {
    return (x < 0 || x >= this.board.boardWidth || y < 0 || y >= this.board.boardHeight);
  }
  protected int getCellValue( int x, int y, int seat) {
    // Bounds come from the board settings, not the array sizes, so the two must agree.
    if (x < 0 || x >= this.board.boardWidth || y < 0 || y >= this.board.boardHeight) return CELL_OUT_OF_RANGE;
    return (seat == PLAYER_TWO? layerTwoCells[x][y] : layerOneCells[x][y]);
  }
  protected void setCellValue( int x, int y, int seat, int value) {
    if (x < 0 || x >= this.board.boardWidth || y < 0 || y >= this.board.boardHeight) return;
    if (seat == PLAYER_TWO) {
      layerTwoCells[x][y] = value;
    }
    else {
      layerOneCells[x][y] = value;
    }
  }
  protected void writeCell( int x, int y, int seat, int cellType, int direction, int shipLength, int shipOffset) {
    int value = getCellValue( x, y, seat);
    // ORs the fields into the existing value instead of replacing it, so callers rely on those
    // fields being zero beforehand; updateShipEnds passes type and direction 0 to add only length
    // and offset.
    value |= cellType | (direction << DIRECTION_SHIFT) | (shipLength << SHIP_COUNT_SHIFT) | (shipOffset << SHIP_OFFSET_SHIFT);
    setCellValue( x, y, seat, value);
  }
  public int getCellType( int x, int y, int seat) {
    int value = getCellValue( x, y, seat);
    return (value & CELL_TYPE_MASK);
  }
  public int getCellDirection( int x, int y, int seat) {
    int value = getCellValue( x, y, seat);
    return ((value & DIRECTION_MASK) >> DIRECTION_SHIFT);
  }
  public int getShipOffset( int x, int y, int seat) {
    int value = getCellValue( x, y, seat);
    return ((value & SHIP_OFFSET_MASK) >> SHIP_OFFSET_SHIFT);
  }
  public int getShipLength( int x, int y, int seat) {
    int value = getCellValue( x, y, seat);
    return ((value & SHIP_COUNT_MASK) >> SHIP_COUNT_SHIFT);
  }
  protected int getCellTurn( int x, int y, int seat) {
    int value = getCellValue( x, y, seat);
    return ((value & TURN_MASK) >> TURN_SHIFT);
  }
  protected void setCellTurn( int x, int y, int seat, int turn) {
    int value = getCellValue( x, y, seat);
    // clear turn bits under mask and set new turn bits:
    value = (value & TURN_CLEAR_MASK) | (turn << TURN_SHIFT);
    setCellValue( x, y, seat, value);
  }
  public boolean isCellSelected( int x, int y, int seat) {
    return ((getCellValue( x, y, seat) & FLAG_SELECTED) != 0);
  }
  protected void setCellSelected( int x, int y, int seat) {
    setCellValue( x, y, seat, getCellValue( x, y, seat) | FLAG_SELECTED);
  }
  protected void clearCellFlags() {
    for (int x = 0; x < board.boardWidth; ++x) {
      for (int y = 0; y < board.boardHeight; ++y) {
        // Runs over both layers, removing UI selection while leaving game flags.
        layerOneCells[x][y] &= FLAG_CLEAR_MASK;
        layerTwoCells[x][y] &= FLAG_CLEAR_MASK;
      }
    }
  }
  protected void resetCells() {
    for (int x = 0; x < board.boardWidth; ++x) {
      for (int y = 0; y < board.boardHeight; ++y) {
        // Wipes every bit, including the shot and turn state, on both layers.
        layerOneCells[x][y] = layerTwoCells[x][y] = CELL_EMPTY;
      }
    }
  }
  public boolean isCellShot( int x, int y, int seat) {
    return ((getCellValue( x, y, seat) & FLAG_SHOT) != 0);
  }
  protected void setCellShot( int x, int y, int seat) {
    setCellValue( x, y, seat, getCellValue( x, y, seat) | FLAG_SHOT);
  }
  protected boolean isCellMarked( int x, int y, int seat) {
    return ((getCellValue( x, y, seat) & FLAG_MARKED) != 0);
  }
  // once both ends of a ship read cell by cell are known, fills in its length and offsets:
  private void updateShipEnds( int x, int y, int seat, int cellType) {
    // Called with a head (BODY) to walk backwards toward its END, or with an END to walk forward
    // toward its head. The walk uses the stored direction and stops early if any non-ship cell or
    // the board edge comes first.
    int newType = CELL_EMPTY, dx = 0, dy = 0;
    if (cellType == CELL_SHIP_BODY) {
      newType = CELL_SHIP_END;
      dx = -1;
      dy = -1;
    }
    else if (cellType == CELL_SHIP_END) {
      newType = CELL_SHIP_BODY;
      dx = 1;
      dy = 1;
    }
    else return;
    // already has a length:
    if (getShipLength( x, y, seat) > 0) return;
    int direction = getCellDirection( x, y, seat);
    dx *= DIR_DX[direction];
    dy *= DIR_DY[direction];
    int xptr = x, yptr = y, count = 0;
    // Counts cells up to and including the opposite end. For example, a head at (5,2) with
    // direction 1 whose END arrives at (3,2) walks from (3,2) through (4,2) to (5,2), giving count
    // 3.
    for (int type; true; xptr += dx, yptr += dy) {
      if ((type = getCellType( xptr, yptr, seat)) < CELL_SHIP_BODY) return;
      ++count;
      if (type == newType) break;
    }
    xptr = x;
    yptr = y;
    // Offsets are measured from the head: in the example above, (3,2) gets 2, (4,2) gets 1 and
    // (5,2) gets 0, and all three get length 3.
    for (int j = 0; j < count; ++j, xptr += dx, yptr += dy) {
      writeCell( xptr, yptr, seat, CELL_EMPTY, 0, count, (newType == CELL_SHIP_END? j : count - 1 - j));
    }
  }

  // checks whether a ship (or a mine, for length 0) fits at the cell; optionally selects its cells
  public boolean tryPlaceShip( int x, int y, int seat, int shipLength, int orientation, boolean placeAnchors) {
    // Clears earlier UI selection first so that only the cells of this attempt end up selected.
    if (placeAnchors) clearCellFlags();
    if (shipLength == 0) {
      if (getCellType( x, y, seat) == CELL_EMPTY) {
        if (placeAnchors) setCellSelected( x, y, seat);
        return true;
      }
      return false;
    }
    // The ship extends backwards from (x,y), opposite its orientation, matching how placeShipCells
    // lays it out. An off-board cell does not read as empty, so a ship overhanging the edge is
    // rejected.
    for (int j = 0; j < shipLength; ++j) {
      int xptr = x - DIR_DX[orientation] * j, yptr = y - DIR_DY[orientation] * j;
      // Touching another ship, even diagonally, rejects the placement; mines do not count as
      // neighbours.
      if (getCellType( xptr, yptr, seat) != CELL_EMPTY || hasAdjacentShip( xptr, yptr, seat, false)) return false;
    }
    if (placeAnchors) {
      for (int j = 0; j < shipLength; ++j) {
        setCellSelected( x - DIR_DX[orientation] * j, y - DIR_DY[orientation] * j, seat);
      }
    }
    return true;
  }

  public boolean hasAdjacentShip( int x, int y, int seat, boolean shipOnly) {
    for (int xptr = x - 1; xptr <= x + 1; ++xptr) {
      for (int yptr = y - 1; yptr <= y + 1; ++yptr) {
        if (xptr == x && yptr == y) continue;

        // Only ship cells whose length is already known count, so cells decoded without a length
        // yet are ignored. With shipOnly set, a neighbour must also be marked.
        if (getCellType( xptr, yptr, seat) >= CELL_SHIP_BODY && getShipLength( xptr, yptr, seat) > 0) {
          if (!shipOnly || isCellMarked( xptr, yptr, seat)) return true;
        }
      }
    }
    return false;
  }

  protected void placeShipCells( int x, int y, int seat, int orientation, int shipLength, boolean isSetup) {
    // Cell j sits j steps behind the head at (x,y) and stores offset j. For example, length 3,
    // orientation 1 at (5,2) gives a head at (5,2), a middle at (4,2) and an end at (3,2).
    for (int j = 0; j < shipLength; ++j) {
      int xptr = x - DIR_DX[orientation] * j, yptr = y - DIR_DY[orientation] * j;
      int cellType;
      if (shipLength == 1) cellType = CELL_SHIP_SINGLE;
      else cellType = (j == 0 ? CELL_SHIP_BODY : (shipLength == j + 1 ? CELL_SHIP_END : CELL_SHIP_MIDDLE ));
      // Ships decoded as marked get the shot and marked flags at once; writeCell ORs them in along
      // with the type.
      if (isSetup) cellType |= FLAG_SHOT | FLAG_MARKED;
      writeCell( xptr, yptr, seat, cellType, orientation, shipLength, j);
    }
    // with torpedoes, a ship with room ahead of its bow can fire:
    if (this.board.torpedoes != 0 && shipLength > 1 && getCellValue(x + DIR_DX[orientation], y + DIR_DY[orientation], seat) != CELL_OUT_OF_RANGE)
      setCellTurn( x, y, seat, 1);
  }
  public void placeShip( int x, int y, int seat, int orientation, int length) {
    // Each placement either uses up one ship of that length or, for length 0, one mine stored as
    // CELL_MISS.
    markDirty(8192);
    if (length > 0) {
      placeShipCells( x, y, seat, orientation, length, false);
      --fleetCounts[length - 1];
      return;
    }
    setCellValue( x, y, seat, CELL_MISS);
    --remainingMines;
  }
  public boolean hasShipOrMiss( int x, int y) {
    // Reads the current seat's layer, not a passed seat.
    int cellSeat = getCellType( x, y, this.currentSeat);
    return (cellSeat >= CELL_SHIP_BODY || cellSeat == CELL_MISS);
  }
  public void clearShipAt( int x, int y) {
    int seat = this.currentSeat;
    int cellType = getCellType( x, y, seat);
    if (cellType == CELL_MISS) { // remove a placed mine
      setCellValue( x, y, seat, CELL_EMPTY);
      ++remainingMines;
    }
    else if (cellType >= CELL_SHIP_BODY) {
      int shipOffset = getShipOffset( x, y, seat), direction = getCellDirection( x, y, seat);
      // Any cell other than the head redirects to the head (cell plus offset steps along the
      // direction), so the whole ship is always cleared from its head.
      if (shipOffset > 0) {
        clearShipAt( x + DIR_DX[direction] * shipOffset, y + DIR_DY[direction] * shipOffset);
        return;
      }
      int i, shipLength = getShipLength( x, y, seat);
      // Writes CELL_EMPTY, dropping every bit, and then returns the ship to the pool for its
      // length.
      for (i = 0; i < shipLength; ++i) {
        setCellValue( x - DIR_DX[direction] * i, y - DIR_DY[direction] * i, seat, CELL_EMPTY);
      }
      ++fleetCounts[shipLength - 1];
    }
    markDirty(8192);
  }

  public boolean allShipsPlaced() {
    // Checks only ships; mines left to place are not considered.
    for (int i = 0; i < SHIP_TYPE_COUNT; ++i) {
      if (fleetCounts[i] > 0) return false;
    }
    return true;
  }

  public boolean canRotateShip( int x, int y, int seat, int turns) {
    // XOR with 3 swaps seat 1 and seat 2; the other seat comes from lastMove rather than from the
    // seat argument.
    int otherSeat = (this.lastMove ^ 3);
    int shipOffset = getShipOffset( x, y, seat), direction = getCellDirection( x, y, seat);
    int shipLength = getShipLength( x, y, seat);
    int xptr = x + shipOffset * DIR_DX[direction];
    int yptr = y + shipOffset * DIR_DY[direction];
    // The side step is the direction rotated by turns. Each ship cell is paired with the cell one
    // side step away from it.
    int sideWidth = DIR_DX[(direction + turns) % 4], sideHeight = DIR_DY[(direction + turns) % 4];

    // Ships shorter than 3 never turn. Only the head's side cell is bounds-checked, and off-board
    // cells read as unshot.
    if (shipLength < 3 || isOutOfBounds( xptr + sideWidth, yptr + sideHeight)) return false;
    for (int x2 = xptr, y2 = yptr, j = 0; j < shipLength; ++j) {

      // A single pair is enough: one ship cell not shot on its own layer whose side cell is not
      // shot on the other layer allows the turn.
      if (!isCellShot( x2, y2, seat) && !isCellShot( x2 + sideWidth, y2 + sideHeight, otherSeat))
        return true;

      x2 -= DIR_DX[direction];
      y2 -= DIR_DY[direction];
    }
    return false;
  }

  public boolean canShiftShip( int x, int y, int seat, int turns) {
    int otherSeat = (seat ^ 3), direction = getCellDirection( x, y, seat);
    int testX, testY, shipLength = getShipLength( x, y, seat);
    testX = x + DIR_DX[(direction + turns) % 4];
    testY = y + DIR_DY[(direction + turns) % 4];
    // Tests only the given cell and its neighbour in the rotated direction, together with the
    // length of the ship at (x,y).
    return (shipLength > 2 && !isOutOfBounds( testX, testY) && !isCellShot( x, y, seat) && !isCellShot( testX, testY, otherSeat));
  }

  /**
   * Checks a move at (x, y) on the given seat's layer: a shot at the other player's board, a torpedo, or a ship turn.
   * When showUi is set, the cells affected by a valid move get selected.
   *
   * @param x
   * @param y
   * @param seat
   * @param turns
   * @param showUi
   * @return whether the move is allowed
   */
  protected boolean tryApplyMove( int x, int y, int seat, int turns, boolean showUi) {
    if (showUi) clearCellFlags();
    // A seat different from lastMove means a shot at that seat's grid; the target must be unshot
    // and have empty type bits.
    if (seat != this.lastMove) { /* shooting at other player's grid: see if shot is allowed */
      if (!isCellShot( x, y, seat) && getCellType( x, y, seat) == CELL_EMPTY) {
        if (showUi) setCellSelected( x, y, seat);
        return true;
      }
    }
    else if (!isCellShot( x, y, seat)) {
      int direction = getCellDirection( x, y, seat), cellType = getCellType( x, y, seat);
      int turnCount = getCellTurn( x, y, seat), shipOffset = getShipOffset( x, y, seat);
      int shipLength = getShipLength( x, y, seat);
      // A turn counter of exactly 1 means the torpedo is ready; placeShipCells sets it on heads
      // with room ahead, and recordMove raises it to TURN_VALUE_MAX once fired.
      if (this.board.torpedoes != 0 && turnCount == 1) { // torpedo attack
        if (showUi) {
          int x2 = x, y2 = y;
          while (true) {
            x2 += DIR_DX[direction];
            y2 += DIR_DY[direction];
            // Selects every cell ahead of the firing cell on both layers up to the edge, and the
            // edge check returns true.
            if (isOutOfBounds( x2, y2)) return true;
            setCellSelected( x2, y2, PLAYER_ONE);
            setCellSelected( x2, y2, PLAYER_TWO);
          }
        }
        return true;
      }
      else if (this.board.volleys && shipOffset > 0 && cellType >= CELL_SHIP_BODY && shipLength > 2) {
        int headX = x + shipOffset * DIR_DX[direction], headY = y + shipOffset * DIR_DY[direction];
        int turned = TURN_TABLE[direction * 4 + turns];
        boolean rotate = canRotateShip( x, y, seat, turned);
        if (!rotate) {
          // XOR with 2 switches to the opposite side, because a turn of 1 versus 3 differs by 2
          // directions.
          rotate = canRotateShip( x, y, seat, turned ^= 2);
        }
        if (rotate && showUi) {
          int sideWidth = DIR_DX[(direction + turned) % 4], sideHeight = DIR_DY[(direction + turned) % 4];
          int x2 = headX, y2 = headY;
          for (int j = 0; j < shipLength; ++j) {
            // Marks only the side cells that canRotateShip's rule would accept, on both layers.
            if (!isCellShot( x2, y2, seat) && !isCellShot( x2 + sideWidth, y2 + sideHeight, seat ^ 3)) {
              setCellSelected( x2 + sideWidth, y2 + sideHeight, PLAYER_ONE);
              setCellSelected( x2 + sideWidth, y2 + sideHeight, PLAYER_TWO);
            }
            x2 -= DIR_DX[direction];
            y2 -= DIR_DY[direction];
          }
        }
        return rotate;
      }
    }
    return false;
  }

  public void recordMove( int x, int y, int seat, int move) throws SeqMismatchException {
    if (!tryApplyMove( x, y, seat, move, false)) {
      throw new SeqMismatchException();
    }
    // moveLog holds just the latest move. Seat two's moves begin with ';' and seat one's end with
    // it, so each lands in its seat's section of the ';'-separated state.
    moveLog.setLength(0);
    if (seat == PLAYER_TWO) moveLog.append( ';');
    if (seat != this.lastMove) {
      // The cell is encoded as its row-major index; for example, (3,2) on a 10-wide board is 23.
      appendBase26( moveLog, x + y * this.board.boardWidth);
      moveLog.append('F');
    }
    else {
      int offset = getShipOffset( x, y, seat);
      if (getCellTurn( x, y, seat) == 1) {
        appendBase26( moveLog, x + y * this.board.boardWidth);
        moveLog.append('T');
        // Raising the counter above 1 uses up the torpedo, so tryApplyMove no longer offers it for
        // this cell.
        setCellTurn( x, y, seat, TURN_VALUE_MAX);
      }
      else {
        int direction = getCellDirection( x, y, seat);
        int headX = x + offset * DIR_DX[direction], headY = y + offset * DIR_DY[direction];
        int turned = TURN_TABLE[direction * 4 + move];
        // Repeats tryApplyMove's choice of side, so the letter matches the rotation that was
        // validated.
        if (!canRotateShip( x, y, seat, turned)) turned ^= 2;
        appendBase26( moveLog, headX + headY * this.board.boardWidth);
        // The head's index is logged, not the clicked cell; a resolved turn of 1 is written as 'L'
        // and anything else as 'R'.
        moveLog.append((turned == 1 ? 'L' : 'R'));
      }
    }
    if (seat == PLAYER_ONE) moveLog.append( ';');
  }

  protected void checkFleetComplete() {
    int[] remainingShips;
    boolean win;
    for (int seat = PLAYER_ONE; seat <= PLAYER_TWO; ++seat) {
      remainingShips = this.board.shipCounts.clone();
      // ship cells of each length still afloat:
      for (int j = 0; j < remainingShips.length; ++j) remainingShips[j] *= (j + 1);
      // Scans column by column: y runs to the height, then wraps to 0 and moves x on until x
      // reaches the width.
      for (int x = 0, y = 0, length; true; ++y) {
        if (y >= this.board.boardHeight) {
          y = 0;
          ++x;
          if (x >= this.board.boardWidth) break;
        }
        if (getCellType( x, y, seat) >= CELL_SHIP_BODY && isCellShot( x, y, seat)) {
          // Each shot ship cell of known length removes one from that length's bucket.
          if ((length = getShipLength( x, y, seat)) > 0) --remainingShips[length - 1];
        }
      }
      win = true;
      for (int j = 0; j < remainingShips.length; ++j) {
        if (remainingShips[j] > 0) win = false;
      }
      if (win) {
        // Seat one is checked first; when a seat's fleet is fully shot, the turn goes to the other
        // seat and seat two is not checked.
        startSeatTurn( seat ^ 3);
        return;
      }
    }
  }
  protected void notifyChanged() {
    // Fresh zeroed grids and fresh counters replace any earlier placement, sized from the current
    // settings.
    this.layerOneCells = new int[this.board.boardWidth][this.board.boardHeight];
    this.layerTwoCells = new int[this.board.boardWidth][this.board.boardHeight];
    this.fleetCounts = this.board.shipCounts.clone();
    this.remainingMines = this.board.mines;
  }
  protected void beginPlay() {
    super.beginPlay();
    // setup state:
    this.lastMove = STATE_SETUP;
    // Each seat lays out its fleet first; receiveMove sets ready again when its layout arrives.
    for (int i = 0; i < players.length; i++) players[i].ready = false;
    updateClocks();
  }
  public String getMoveText() {
    // During play the text is only the latest encoded move; otherwise both full layouts are
    // written.
    if (isPlayPhase()) return this.moveLog.toString();
    StringBuffer log = new StringBuffer();
    for (int seat = PLAYER_ONE, skip; seat <= PLAYER_TWO; ++seat) {
      skip = 0;
      for (int y = 0; y < this.board.boardHeight; ++y) {
        for (int x = 0, cellType; x < this.board.boardWidth; ++x) {
          cellType = getCellType( x, y, seat);
          // Only mines, ship heads and single ships are written; every other cell adds to the skip
          // count.
          if (cellType == CELL_MISS || cellType == CELL_SHIP_BODY || cellType == CELL_SHIP_SINGLE) {
            // The run of skipped cells is written before each entry, and the returned value
            // becomes the new skip count.
            skip = appendBase26( log, skip);
            if (cellType == CELL_MISS) {
              log.append('M');
            }
            else {
              log.append('S');
              // Direction and length are single digits, and decodeCell reads them back as 0-3 and
              // 0-7.
              log.append(getCellDirection( x, y, seat));
              log.append(getShipLength( x, y, seat));
            }
          }
          else ++skip;
        }
      }
      if (seat == PLAYER_ONE) log.append( ';');
    }
    return log.toString();
  }
  protected void decodeCell(int x, int y, int seat, char commandKey, StringCharacterIterator reader, int playerIndex) throws SeqMismatchException {
    int cellType, n, len;
    char next;
    boolean isMarked = false;

    // Uppercase A-H become L-S with the shot flag set.
    if (commandKey >= 'A' && commandKey <= 'H') {
      commandKey += 11; // A-H stand for L-S on a shot cell
      isMarked = true;
    }
    if (commandKey == 'M') {
      // Mines are written only onto layers other than the current seat's.
      if (seat != this.currentSeat) {
        writeCell( x, y, seat, CELL_MISS, 0, 0, 0);
      }
      if (isMarked) setCellShot( x, y, seat);
    }
    else if (commandKey == 'S') {
      len = 0;
      n = 0;
      // The direction and length digits are optional; if either is not a digit, the reader steps
      // back so it is not consumed, and a missing length places nothing.
      cellType = reader.next();
      // none of the orientations b/w 0-3 could exceed one digit obviously:
      if (cellType >= '0' && cellType <= '3') {
        n = cellType - 48;
        cellType = reader.next();
        if (cellType >= '0' && cellType <= '7') len = cellType - 48;
        else reader.previous(); // not a digit: step back
      }
      else reader.previous(); // not a digit: step back
      placeShipCells( x, y, seat, n, len, isMarked);
    }
    else if (commandKey == 'L') {
      if (isMarked) setCellShot( x, y, seat);
    }
    else if (commandKey >= 'N' && commandKey < 'S') {
      // N is a stub (it becomes a top if a direction follows), O is a single ship, P is a head, Q
      // is a middle and R is an end.
      cellType = (commandKey == 'N'? CELL_SHIP_STUB : 
        (commandKey == 'O'? CELL_SHIP_SINGLE : 
          (commandKey == 'P'? CELL_SHIP_BODY :
            (commandKey == 'Q'? CELL_SHIP_MIDDLE : CELL_SHIP_END))));
      // Only singles know their length at once; heads and ends get theirs from updateShipEnds when
      // both ends are present.
      len = (cellType == CELL_SHIP_SINGLE? 1 : 0);
      n = 0;
      next = reader.next();
      // none of the orientations b/w 0-3 could exceed one digit obviously:
      if (next >= '0' && next <= '3') {
        n = next - 48;
        if (cellType == CELL_SHIP_STUB) cellType = CELL_SHIP_TOP;
      }
      else reader.previous(); // not a digit: step back
      writeCell( x, y, seat, cellType, n, len, 0);
      if (isMarked) setCellShot( x, y, seat);

      if (cellType == CELL_SHIP_BODY || cellType == CELL_SHIP_END) {
        updateShipEnds( x, y, seat, cellType);
      }
    }
    // An optional trailing 'T' with one or two digits sets the turn field; for example, "T31"
    // stores 31.
    if (reader.next() == 'T') {
      n = 0;
      cellType = reader.next();
      if (cellType >= '0' && cellType <= '9') {
        n = cellType - 48;
        cellType = reader.next();
        if (cellType >= '0' && cellType <= '9') n = 10 * n + cellType - 48;
        else reader.previous(); // not a digit: step back
      }
      else reader.previous(); // not a digit: step back
      
      setCellTurn( x, y, seat, n);
    }
    else reader.previous(); // no turn value: step back
  }
  public void receiveMove( String state, String nick) throws SeqMismatchException {
    int j = findPlayerIndex( nick);
    if (isSetupPhase()) {
      // During setup the sender must be a seated player; the state text is not parsed in this
      // phase.
      if (j == PLAYER_NONE) throw new SeqMismatchException();
      players[j-1].ready = true;
      // Play starts with seat one once both seats have reported.
      if (players[0].ready && players[1].ready) {
        this.lastMove = PLAYER_ONE;
        markDirty(48);
      }
      updateClocks();
      markDirty(13312);
    }
    else {
      // Only the seat whose turn it is may send a move.
      if (j != this.lastMove) throw new SeqMismatchException();
      this.previousState = this.lastMove;
      clearCellFlags();
      if (state == null) throw new SeqMismatchException();
      parseState( state, j);
      // The turn passes only when the parsed trailer named a different seat than lastMove; a state
      // without a trailer keeps the same seat.
      if (this.lastMove != this.previousState) advanceSeat();
      checkFleetComplete();
      markDirty(16);
    }
  }
  
  public void loadSnapshot( String state) throws SeqMismatchException {
    // Parses onto the existing grids without resetting them, unlike loadBoard.
    if (state == null) throw new SeqMismatchException();
    parseState( state, PLAYER_NONE);
    markDirty(16);
  }
  
  protected void parseState( String state, int playerIndex) throws SeqMismatchException {
    StringCharacterIterator reader = new StringCharacterIterator( state == null ? "" : state);
    char c;
    // The first section of the text fills seat one's layer, and the text after the first ';' fills
    // seat two's.
    int seat = PLAYER_ONE, cellIndex = 0, number = 0;
    for (c = (state == null || state.length() <= 0 ? StringCharacterIterator.DONE : reader.first());
            c != StringCharacterIterator.DONE; c = reader.next()) {
      // The second ';' ends parsing after reading one optional seat digit.
      if (c == ';') {
        ++seat;
        cellIndex = 0;
        if (seat == 3) {
          // The single character after the second ';' can set previousState. receiveMove then
          // compares it with lastMove to decide whether the turn passes.
          if ((c = reader.next()) == '1') this.previousState = PLAYER_ONE;
          else if (c == '2') this.previousState = PLAYER_TWO;
          return;
        }
      }
      else if (c >= 'a' && c <= 'z') {
        // lowercase letters encode the count of skipped cells
        number = number * ALPHABET_RADIX + c-97;
      }
      else {
        // Skips the counted cells and then decodes the next one. For example, "d" followed by
        // "S13" on a 10-wide board places a direction-1, length-3 ship with its head at (3,0),
        // because 'd' is 3 and 'a' is 0.
        cellIndex += number;
        number = 0;
        int x = cellIndex % this.board.boardWidth;
        int y = cellIndex / this.board.boardWidth;
        ++cellIndex;
        decodeCell( x, y, seat, c, reader, playerIndex);
      }
    }
  }
  protected void loadBoard( PropTree table) throws SeqMismatchException {
    // Clears both layers first, because parseState only writes the cells named in the text.
    resetCells();
    parseState( table.getString(), PLAYER_NONE);
  }
}
