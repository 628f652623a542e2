/*
 * Runs a minesweeper game for up to four seats on a grid of packed int cells. Each cell holds a
 * 4-bit value (a neighbour count, or 9 for a mine), an owner seat, a revealed bit, a mark seat, a
 * start-region seat and a dirty bit, and off-board reads return a sentinel bit. In setup, lastMove
 * holds MODE_PLAY, MODE_FLAG or MODE_REPLAY; mines are laid with toggleMark inside regions from
 * fillStartLayout, and board shifts are logged by appendMove and undone by replayMoves. In play,
 * lastMove is the seat to move: commitCell reveals cells and clickCell drops or lifts marks, with
 * isPlaceable limiting targets by settings.step and, in steps 4 and 5, by the seat links from
 * updateConnections. Changed cells are written as text by encodeBoard and read back by parseBoard;
 * receiveMove, restoreState and loadBoard apply that text, then computeScores, checkEnd and
 * chooseWinner settle ranks and the result.
 */
package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class MinesweeperBoardGame extends TableGame
{
  public static final int TURN_FIRST = 1;
  /**
   * Evaluates to 0 and serves as "no seat": receiveMove rejects it from findPlayerIndex,
   * advanceSeat treats a phase of 0 as a finished turn, and chooseWinner passes it on a tie.
   */
  public static final int TURN_NONE2 = TURN_FIRST - 1;
  public static final int TURN_SECOND = TURN_FIRST;
  public static final int LOCK_NONE = 0;
  public static final int LOCK_ONE = LOCK_NONE + 1;
  public static final int LOCK_TWO = LOCK_ONE + 1;
  public static final int ROTATE_ONE = TURN_SECOND;
  public static final int ROTATE_TWO = ROTATE_ONE + 1;
  public static final int ROTATE_THREE = ROTATE_TWO + 1;
  public static final int SIDE_NORTH = 0;
  public static final int SIDE_EAST = SIDE_NORTH + 1;
  public static final int SIDE_SOUTH = SIDE_EAST + 1;
  public static final int SIDE_WEST = SIDE_SOUTH + 1;
  public static final int SIDE_CENTER = SIDE_WEST + 1;
  public static final int SIDE_LAST = SIDE_CENTER + 1;
  public static final int KIND_EMPTY = 0;
  public static final int KIND_ONE = KIND_EMPTY + 1;
  public static final int KIND_TWO = KIND_ONE + 1;
  public static final int MODE_A = 0;
  public static final int MODE_B = MODE_A + 1;
  public static final int MODE_C = MODE_B + 1;
  public static final int MODE_D = MODE_C + 1;
  public static final int PLAYERS_TWO = 2;
  public static final int BITS_PER_CELL = 32;
  /**
   * Cells use the low 20 bits: 0-3 value, 4-6 owner, 7 revealed, 8-10 mark, 12-14 region state, 16
   * dirty, 19 the off-board sentinel.
   */
  public static final int MASK_ALL = (1 << 20) - 1;
  public static final int NONE = 0;
  public static final int ZERO = 0;
  public static final int SHIFT_MARK = 8;
  /**
   * Nine fits the 4-bit value field and is above any neighbour count, which is at most 8, so a
   * mine never collides with a count.
   */
  public static final int MINE_VALUE = 9;
  public static final int MASK_VALUE = 15;
  public static final int SHIFT_OWNER = 4;
  public static final int OWNER_BIT = 1 << SHIFT_OWNER;
  public static final int FLAG_BIT = 1 << 6;
  /**
   * Spans bits 4 to 6, so seat 4 (binary 100 shifted onto FLAG_BIT) reads back as 4 from getOwner
   * instead of 0.
   */
  public static final int MASK_OWNER = 3 * OWNER_BIT + FLAG_BIT;
  public static final int REVEALED_BIT = 1 << 7;
  /**
   * Covers everything except the owner bits, FLAG_BIT and REVEALED_BIT, so ANDing with it wipes
   * exactly the fields setOwner rewrites.
   */
  public static final int MASK_NOT_MARK = MASK_ALL & ~(REVEALED_BIT | 7 * OWNER_BIT);
  public static final int SHIFT_BYTE = 8;
  public static final int MARK_BIT = 1 << SHIFT_BYTE;
  public static final int MARK_BIT_HIGH = 1 << (SHIFT_BYTE + 2);
  public static final int MASK_MARK_ALL = MARK_BIT_HIGH + 3 * MARK_BIT;
  public static final int SHIFT_STATE = 12;
  public static final int STATE_BIT = 1 << SHIFT_STATE;
  public static final int STATE_BIT_HIGH = 1 << (SHIFT_STATE + 2);
  public static final int MASK_STATE = (STATE_BIT_HIGH + 3 * STATE_BIT);
  public static final int DIRTY_BIT = 1 << 16;
  public static final int FIXED_BIT = 1 << 19;
  public static final int MIN_PLAYERS = 2;
  public static final int BOARD_DEFAULT = 10;
  public static final int BOARD_SIZE_LIMIT = 10;
  public static final int MAX_STEPS = 50;
  public static final int STEP_ZERO = 0;
  public static final int STEP_ONE = 1;
  public static final int STEP_TWO = 2;
  public static final int STEP_THREE = 3;
  public static final int STEP_FOUR = 4;
  public static final int STEP_FIVE = 5;
  public static final int STEP_SIX = 6;
  public static final int STEP_SEVEN = 7;
  public static final int MODE_PLAY = 100;
  public static final int MODE_FLAG = MODE_PLAY + 1;
  public static final int MODE_REPLAY = MODE_FLAG + 1;
  public static final int START_EMPTY = 0;
  public static final int START_PRESET = START_EMPTY + 1;

  /**
   * Offsets of the eight surrounding cells, paired index by index with NEIGHBOR_DY, going round
   * from (0, +1); both arrays must stay the same length.
   */
  protected static int[] NEIGHBOR_DX = new int[] {0, 1, 1, 1, 0, -1, -1, -1 };
  protected static int[] NEIGHBOR_DY = new int[] {1, 1, 0, -1, -1, -1, 0, 1 };

  public MinesweeperOptions settings;
  protected int[][] cellGrid;
  /**
   * connected[a-1][b-1] is true when seat a's cells reach seat b's. notifyChanged allocates it as
   * 4x4 only for steps 4 and 5 and leaves it null otherwise, so each reader first checks
   * isAdvanced.
   */
  boolean[][] connected = null;
  /**
   * One letter per board shift, 'A' plus the side; replayMoves reads it backwards and getMoveText
   * sends and empties it in replay mode.
   */
  protected StringBuffer moveLog = new StringBuffer();
  /**
   * Encoded batches of dirty cells joined by ';', gathered by appendStepLog until getMoveText
   * takes and empties it.
   */
  protected StringBuffer outputLog = new StringBuffer();
  protected int minesLeft; // Number of mines left to place.
  protected int flagsPlaced; // Number of flags placed.
  protected int phase; // Step within the current turn.
  /**
   * Cell a lifted mark came from, with -1 meaning nothing is pending; pendingValue keeps the seat
   * number that mark carried.
   */
  int pendingRow;
  int pendingCol;
  int pendingValue;

  public MinesweeperBoardGame(
      String roomName, String ownerName, boolean testing, boolean filler)
  {
    super(4, roomName, ownerName, testing, filler);
    // Works on the result of DEFAULT.copy() rather than DEFAULT, and notifyChanged must follow
    // because it sizes cellGrid from these settings.
    settings = (MinesweeperOptions) MinesweeperOptions.DEFAULT.copy();
    notifyChanged();
  }

  public GameState saveState()
  {
    return settings;
  }

  /**
   * The cast throws ClassCastException for any GameState that is not a MinesweeperOptions.
   */
  protected void applyState(GameState state)
  {
    settings = (MinesweeperOptions) state;
  }

  /**
   * Writes outside the board are dropped. Bounds come from settings rather than the array, so
   * cellGrid must be rebuilt by notifyChanged after any change of board size.
   */
  protected void setCell(int x, int y, int v)
  {
    if (x < 0 || x >= settings.boardX || y < 0 || y >= settings.boardY)
    {
      return;
    }
    cellGrid[x][y] = v;
  }

  /**
   * An off-board read returns only FIXED_BIT, which has no value, owner, mark, state or revealed
   * bits, so every neighbour scan sees cells past the edge as empty, unowned and unmined.
   */
  int getCell(int x, int y)
  {
    if (x < 0 || x >= settings.boardX || y < 0 || y >= settings.boardY)
    {
      return FIXED_BIT; // Outside the board.
    }
    return cellGrid[x][y];
  }

  protected int getOwner(int x, int y)
  {
    return (getCell(x, y) & MASK_OWNER) >> SHIFT_OWNER;
  }

  protected boolean isRevealed(int x, int y)
  {
    return (getCell(x, y) & REVEALED_BIT) != NONE;
  }

  protected boolean isRevealed(int cell)
  {
    return (cell & REVEALED_BIT) != NONE;
  }

  /**
   * Clears bits 4 to 7, writes the seat and always sets REVEALED_BIT, so an owned cell is always
   * revealed; seat 3 gives 3<<4 = 48, plus 128, for a low byte of 176.
   */
  protected void setOwner(int x, int y, int seat)
  {
    int cell = getCell(x, y);
    cell &= MASK_NOT_MARK;
    cell |= seat << SHIFT_OWNER;
    cell |= REVEALED_BIT;
    setCell(x, y, cell);
  }

  protected int getMark(int x, int y)
  {
    return (getCell(x, y) & MASK_MARK_ALL) >> SHIFT_BYTE;
  }

  protected boolean hasMark(int x, int y)
  {
    return (getCell(x, y) & MASK_MARK_ALL) != NONE;
  }

  /**
   * m must fit in three bits (0 to 7) or it spills past bit 10; seat 2 stores 2<<8 = 512.
   */
  protected void setMark(int x, int y, int m)
  {
    int cell = getCell(x, y);
    cell &= MASK_ALL & ~MASK_MARK_ALL;
    cell |= m << SHIFT_BYTE;
    setCell(x, y, cell);
  }

  protected int getState(int x, int y)
  {
    return (getCell(x, y) & MASK_STATE) >> SHIFT_STATE;
  }

  /**
   * The state field holds the region seat written by fillStartLayout, 1 to 4, with 0 meaning
   * unassigned; placeMinesInEmpty relies on that 0.
   */
  protected void setState(int x, int y, int state)
  {
    int cell = getCell(x, y);
    cell &= MASK_ALL & ~MASK_STATE;
    cell |= state << SHIFT_STATE;
    setCell(x, y, cell);
  }

  public boolean isAdvanced()
  {
    // Steps 4 and 5 are the ones that keep the connected matrix and use seat links when placing.
    return settings.step == STEP_FIVE || settings.step == STEP_FOUR;
  }

  /**
   * Rebuilds connected from scratch out of the current owners and marks, so it must run again
   * after any change to them, as clickCell, receiveMove, beginPlay and loadBoard do.
   */
  protected void updateConnections()
  {
    // Handle connectivity between players.
    if (!isAdvanced())
    {
      return;
    }
    // Starts from the identity matrix so every seat reaches itself and no stale links survive.
    for (int i = 0; i < players.length; i++)
    {
      for (int j = 0; j < players.length; j++)
      {
        connected[i][j] = false;
      }
    }
    for (int i = 0; i < players.length; i++)
    {
      connected[i][i] = true;
    }

    for (int y = 0; y < settings.boardY; y++)
    {
      for (int x = 0; x < settings.boardX; x++)
      {
        int owner = getOwner(x, y);
        int mark = getMark(x, y);
        // getEdgeSide returns 1 to 4 and it is used as a seat number: an owned or marked cell in
        // that border zone links its seat to the zone's seat, but only while that seat is
        // occupied.
        int side = getEdgeSide(x, y);
        if (side != NONE && players[side - 1].isOccupied())
        {
          if (owner != NONE)
          {
            connected[owner - 1][side - 1] = true;
          }
          if (mark != NONE)
          {
            connected[mark - 1][side - 1] = true;
          }
        }
        if (owner == NONE && mark == NONE)
        {
          continue;
        }
        for (int i = 0; i < NEIGHBOR_DX.length; i++)
        {
          // Off-board neighbours read as 0 and are skipped; the link from the other side is set
          // when the neighbour itself is visited, because the eight offsets include each opposite.
          int nextOwner = getOwner(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i]);
          int nextMark = getMark(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i]);
          if (owner != NONE)
          {
            if (nextOwner != NONE)
            {
              connected[owner - 1][nextOwner - 1] = true;
            }
            if (nextMark != NONE)
            {
              connected[owner - 1][nextMark - 1] = true;
            }
          }
          if (mark != NONE)
          {
            if (nextOwner != NONE)
            {
              connected[mark - 1][nextOwner - 1] = true;
            }
            if (nextMark != NONE)
            {
              connected[mark - 1][nextMark - 1] = true;
            }
          }
        }
      }
    }
    // A single merging pass: for each linked pair i<j, each seat linked to j becomes linked to i
    // in both directions, and each seat linked to i becomes linked to j.
    for (int i = 0; i < players.length; i++)
    {
      for (int j = i + 1; j < players.length; j++)
      {
        if (connected[i][j])
        {
          for (int k = 0; k < players.length; k++)
          {
            if (connected[j][k])
            {
              boolean[] z = connected[i];
              z[k] = connected[k][i] = true;
            }
            if (connected[i][k])
            {
              boolean[] z = connected[j];
              z[k] = connected[k][j] = true;
            }
          }
        }
      }
    }
  }

  protected int getValue(int x, int y)
  {
    return getCell(x, y) & MASK_VALUE;
  }

  /**
   * v must be 0 to 15, or it runs into the owner bits.
   */
  protected void setValue(int x, int y, int v)
  {
    int cell = getCell(x, y);
    cell &= MASK_ALL & ~MASK_VALUE;
    cell |= v;
    setCell(x, y, cell);
  }

  protected boolean hasMark(int cell)
  {
    return (cell & MASK_MARK_ALL) != NONE;
  }

  /**
   * Changes only DIRTY_BIT. It sets the bit, then the XOR removes it again when dirty is false, so
   * the bit ends up set exactly when dirty is true; the revealed bit is untouched.
   */
  protected void setRevealed(int x, int y, boolean dirty)
  {
    int cell = getCell(x, y);
    cell |= DIRTY_BIT;
    if (!dirty)
    {
      cell ^= DIRTY_BIT;
    }
    setCell(x, y, cell);
  }

  /**
   * True only when the whole cell equals FIXED_BIT, which getCell returns for off-board
   * coordinates, so isPlaceable uses this to reject them.
   */
  protected boolean isEmptyCell(int x, int y)
  {
    return getCell(x, y) == FIXED_BIT;
  }

  /**
   * Runs after each encoding so that the next batch from encodeBoard(DIRTY_BIT, ...) holds only
   * later changes.
   */
  protected void clearDirty()
  {
    for (int x = 0; x < settings.boardX; x++)
    {
      for (int y = 0; y < settings.boardY; y++)
      {
        setRevealed(x, y, false);
      }
    }
  }

  /**
   * The parameter shadows the field. Mines go into cells whose region state is 0, column by
   * column, setting only the value; with 10 mines and 3 seats, the remainder of 1 lands in the
   * first unassigned cell.
   */
  void placeMinesInEmpty(int minesLeft)
  {
    for (int x = 0; x < settings.boardX; x++)
    {
      for (int y = 0; minesLeft > 0 && y < settings.boardY; y++)
      {
        if (getState(x, y) == 0)
        {
          setValue(x, y, MINE_VALUE);
          minesLeft--;
        }
      }
    }
  }

  /**
   * Zeroes whole cells, region state included, so the regions are lost until fillStartLayout runs
   * again.
   */
  void clearAllCells()
  {
    for (int x = 0; x < settings.boardX; x++)
    {
      for (int y = 0; y < settings.boardY; y++)
      {
        setCell(x, y, 0);
      }
    }
  }

  /**
   * During setup modes every seat that is not yet ready counts as current, so all seats lay their
   * mines at the same time.
   */
  public boolean isCurrentSeat(int seat)
  {
    return lastMove == seat
        || isReplayMode() && !players[seat - 1].ready;
  }

  /**
   * lastMove holds the seat to move (1 to 4) in play and a mode code of 100 to 102 in setup, which
   * is how this test and isReplayMode tell the two apart.
   */
  public boolean isPlayPhase()
  {
    return isPlaying() && lastMove >= 1 && lastMove <= 4;
  }

  public boolean isReplayMode()
  {
    return isPlaying() && (lastMove == MODE_PLAY || lastMove == MODE_FLAG
        || lastMove == MODE_REPLAY);
  }

  /**
   * Solved when every cell is either revealed or marked.
   */
  public boolean isSolved()
  {
    for (int x = 0; x < settings.boardX; x++)
    {
      for (int y = 0; y < settings.boardY; y++)
      {
        if (!isRevealed(x, y) && !hasMark(x, y))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Math.ceil(length * random) gives 0 to length, and the modulo maps length back to (0, 0). On a
   * mine the search steps to the next linear index, wrapping, so settings.mines must be below the
   * cell count for the loop to end.
   */
  public void placeMinesRandomly()
  {
    int minesLeft = settings.mines;
    int length = settings.boardX * settings.boardY;

    while (minesLeft > 0)
    {
      int x = (int) Math.ceil(length * Math.random());
      while (true)
      {
        int px = x % settings.boardX;
        int py = (x / settings.boardX) % settings.boardY;
        if (getValue(px, py) != MINE_VALUE)
        {
          setValue(px, py, MINE_VALUE);
          minesLeft--;
          break;
        }
        x++;
      }
    }
  }

  /**
   * Each non-mine cell gets the number of its eight neighbours holding 9, so a cell touching two
   * mines stores 2; mines keep 9 and off-board neighbours never count.
   */
  public void computeNumbers()
  {
    for (int x = 0; x < settings.boardX; x++)
    {
      for (int y = 0; y < settings.boardY; y++)
      {
        if (getValue(x, y) == MINE_VALUE)
        {
          continue;
        }
        int mines = 0;
        for (int i = 0; i < NEIGHBOR_DX.length; i++)
        {
          if (getValue(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i]) == MINE_VALUE)
          {
            mines++;
          }
        }
        setValue(x, y, mines);
      }
    }
  }

  public void resetBoard()
  {
    clearAllCells();
    markDirty(16);
  }

  public void newGame()
  {
    clearAllCells();
    placeMinesRandomly();
    if (settings.start == START_PRESET && settings.divType != 0)
    {
      fillStartLayout(true);
    }
    markDirty(16);
  }

  /**
   * Splits the board into per-seat regions in the state bits: divType 3 makes square blocks of
   * divSize, 1 makes full-height stripes and 2 makes full-width stripes. Each seat gets the same
   * number of regions, and cells left over are dealt out one by one, keeping at least mines %
   * count cells unassigned for the remainder mines.
   */
  public void fillStartLayout(boolean all)
  {
    int i, j, k, l;
    int leftover = 0;
    // count is 4 when all is set, otherwise the occupied seats; the local minesLeft is the
    // remainder mines that no seat owns.
    int count = all ? 4 : countOccupiedSeats();
    int minesLeft = settings.mines % count;
    if (settings.divType == 3)
    {
      int divsX = settings.boardX / settings.divSize;
      int divsY = settings.boardY / settings.divSize;
      // Rounds down to a multiple of count: a 10x10 board with divSize 3 and 4 seats gives 3x3 = 9
      // blocks, so 8 are used and 100 - 72 = 28 cells are left over.
      int divs = (divsX * divsY) / count * count;
      leftover = settings.boardX * settings.boardY - divs * settings.divSize
          * settings.divSize;
      // If too few cells are left outside the blocks to hold the remainder mines, one block per
      // seat is given back.
      if (leftover < minesLeft)
      {
        divs -= count;
        leftover += count * settings.divSize * settings.divSize;
      }

      // Centres the grid of blocks; with the numbers above the offsets are (10 - 9) / 2 = 0.
      int offsetX = (settings.boardX - divsX * settings.divSize) / 2;
      int offsetY = (settings.boardY - divsY * settings.divSize) / 2;
      int last = 0;
      int pl = nextPlayerIndex(4, all);
      for (i = 0; i < divsX; i++)
      {
        // If a column would start on the same seat as the previous one (for example 4 seats and 4
        // blocks per column), the start moves on one seat so neighbouring columns differ.
        if (pl == last)
        {
          pl = nextPlayerIndex(pl, all);
        }
        last = pl;
        for (j = 0; j < divsY && divs > 0; j++, divs--)
        {
          for (k = 0; k < settings.divSize; k++)
          {
            for (l = 0; l < settings.divSize; l++)
            {
              setState(offsetX + i * settings.divSize + k,
                  offsetY + j * settings.divSize + l, pl);
            }
          }
          pl = nextPlayerIndex(pl, all);
        }
      }
    }
    else if (settings.divType == 1)
    {
      int divsX = settings.boardX / settings.divSize;
      int divs = (divsX) / count * count;
      leftover = settings.boardX * settings.boardY - divs * settings.divSize
          * settings.boardY;
      if (leftover < minesLeft)
      {
        divs -= count;
        leftover += count * settings.divSize * settings.boardY;
      }
      // Centres on the stripes actually used: boardX 10, divSize 3 and 2 seats use 2 stripes, so
      // columns 2 to 7 are covered.
      int offsetX = (settings.boardX - divs * settings.divSize) / 2;
      int pl = nextPlayerIndex(4, all);
      for (i = 0; i < divsX && divs > 0; i++, divs--)
      {
        for (j = 0; j < settings.divSize; j++)
        {
          for (k = 0; k < settings.boardY; k++)
          {
            setState(offsetX + i * settings.divSize + j, k, pl);
          }
        }
        pl = nextPlayerIndex(pl, all);
      }
    }
    else if (settings.divType == 2)
    {
      int divsY = settings.boardY / settings.divSize;
      int divs = (divsY) / count * count;
      leftover = settings.boardX * settings.boardY - divs * settings.divSize
          * settings.boardX;
      if (leftover < minesLeft)
      {
        divs -= count;
        leftover += count * settings.divSize * settings.boardX;
      }
      int offsetY = (settings.boardY - divs * settings.divSize) / 2;
      int pl = nextPlayerIndex(4, all);
      for (i = 0; i < divsY && divs > 0; i++, divs--)
      {
        for (j = 0; j < settings.boardX; j++)
        {
          for (k = 0; k < settings.divSize; k++)
          {
            setState(j, offsetY + i * settings.divSize + k, pl);
          }
        }
        pl = nextPlayerIndex(pl, all);
      }
    }

    // Hands out leftover cells in multiples of count, taking one round less if that would leave
    // fewer unassigned cells than remainder mines; with 28 left over and 4 seats, a remainder of 1
    // means 24 cells are dealt and 4 stay at 0.
    int del = leftover / count * count;
    if (leftover - del < minesLeft)
    {
      del -= count;
    }
    int pl = nextPlayerIndex(4, all);
    for (i = 0; i < settings.boardX; i++)
    {
      for (j = 0; j < settings.boardY && del > 0; j++)
      {
        if (getState(i, j) == 0)
        {
          setState(i, j, pl);
          pl = nextPlayerIndex(pl, all);
          del--;
        }
      }
    }
  }

  /**
   * Walks seats 1 to 4 cyclically from index + 1 and returns the first one allowed (any seat if
   * all is set, otherwise occupied and not flagged); if none is allowed after four tries, it
   * returns the starting index. Starting from 4 gives the first allowed seat.
   */
  private int nextPlayerIndex(int index, boolean all)
  {
    for (int i = 0; i < 4; i++)
    {
      index = (index % 4) + 1;
      if (all || players[index - 1].isOccupied() && !players[index - 1].flagged)
      {
        return index;
      }
    }
    return index;
  }

  /**
   * Sides 0 and 1 shift all columns one step toward lower and higher x with wrap-around, 2 and 3
   * do the same along y, 4 and 5 turn each concentric ring one step in opposite directions, 6
   * mirrors x and 7 mirrors y. Each pair 0/1, 2/3 and 4/5 undo each other.
   */
  protected void rotateBoard(int side)
  {
    int[][] grid2 = new int[settings.boardX][settings.boardY];
    int i, j, k;

    if (side == SIDE_NORTH)
    {
      for (j = 0; j < settings.boardY; j++)
      {
        grid2[settings.boardX - 1][j] = cellGrid[0][j];
        for (i = 0; i < settings.boardX - 1; i++)
        {
          grid2[i][j] = cellGrid[i + 1][j];
        }
      }
    }
    else if (side == SIDE_EAST)
    {
      for (j = 0; j < settings.boardY; j++)
      {
        grid2[0][j] = cellGrid[settings.boardX - 1][j];
        for (i = 1; i < settings.boardX; i++)
        {
          grid2[i][j] = cellGrid[i - 1][j];
        }
      }
    }
    else if (side == SIDE_SOUTH)
    {
      for (i = 0; i < settings.boardX; i++)
      {
        grid2[i][0] = cellGrid[i][settings.boardY - 1];
        for (j = 1; j < settings.boardY; j++)
        {
          grid2[i][j] = cellGrid[i][j - 1];
        }
      }
    }
    else if (side == SIDE_WEST)
    {
      for (i = 0; i < settings.boardX; i++)
      {
        grid2[i][settings.boardY - 1] = cellGrid[i][0];
        for (j = 0; j < settings.boardY - 1; j++)
        {
          grid2[i][j] = cellGrid[i][j + 1];
        }
      }
    }
    else if (side == SIDE_CENTER)
    {
      int p = ((settings.boardX < settings.boardY ? settings.boardX
          : settings.boardY) / 2);
      // For each ring the top row moves toward larger x, the far column toward larger y, the
      // bottom row toward smaller x and the first column toward smaller y; each ring corner is
      // written exactly once.
      for (k = 0; k < p; k++)
      {
        for (i = k; i < settings.boardY - k - 1; i++)
        {
          grid2[k][i] = cellGrid[k][i + 1];
          grid2[settings.boardX - 1 - k][settings.boardY - 1 - i] = cellGrid[settings.boardX
              - 1 - k][settings.boardY - 2 - i];
        }
      }
      for (k = 0; k < p; k++)
      {
        for (i = 1 + k; i < settings.boardX - k; i++)
        {
          grid2[i][k] = cellGrid[i - 1][k];
          grid2[settings.boardX - 1 - i][settings.boardY - 1 - k] = cellGrid[settings.boardX
              - i][settings.boardY - 1 - k];
        }
      }
      // Cells inside all rings stay put; on a 9x9 board p is 4 and only (4, 4) is copied.
      for (i = p; i < settings.boardX - p; i++)
      {
        for (j = p; j < settings.boardY - p; j++)
        {
          grid2[i][j] = cellGrid[i][j];
        }
      }
    }
    else if (side == SIDE_LAST)
    {
      int p = ((settings.boardX < settings.boardY ? settings.boardX
          : settings.boardY) / 2);
      for (k = 0; k < p; k++)
      {
        for (i = 1 + k; i < settings.boardY - k; i++)
        {
          grid2[k][i] = cellGrid[k][i - 1];
          grid2[settings.boardX - 1 - k][settings.boardY - 1 - i] = cellGrid[settings.boardX
              - 1 - k][settings.boardY - i];
        }
      }
      for (k = 0; k < p; k++)
      {
        for (i = k; i < settings.boardX - k - 1; i++)
        {
          grid2[i][k] = cellGrid[i + 1][k];
          grid2[settings.boardX - 1 - i][settings.boardY - 1 - k] = cellGrid[settings.boardX
              - 2 - i][settings.boardY - 1 - k];
        }
      }
      for (i = p; i < settings.boardX - p; i++)
      {
        for (j = p; j < settings.boardY - p; j++)
        {
          grid2[i][j] = cellGrid[i][j];
        }
      }
    }
    else if (side == 6)
    {
      // Mirror in x: column i takes column boardX - 1 - i.
      for (i = 0; i < settings.boardX; i++)
      {
        for (j = 0; j < settings.boardY; j++)
        {
          grid2[i][j] = cellGrid[settings.boardX - i - 1][j];
        }
      }
    }
    else if (side == 7)
    {
      // Mirror in y: row j takes row boardY - 1 - j.
      for (i = 0; i < settings.boardX; i++)
      {
        for (j = 0; j < settings.boardY; j++)
        {
          grid2[i][j] = cellGrid[i][settings.boardY - j - 1];
        }
      }
    }
    cellGrid = grid2;
  }

  void replayMoves()
  {
    // Undo the logged moves in reverse; mirrors (6, 7) are their own inverse.
    for (int i = moveLog.length() - 1; i >= 0; i--)
    {
      // Undoes the letters written by appendMove, newest first.
      int move = moveLog.charAt(i) - 'A';
      if (move != 6 && move != 7)
      {
        // Flipping the low bit swaps 0 with 1, 2 with 3 and 4 with 5, turning each shift into its
        // opposite.
        move ^= 1;
      }
      rotateBoard(move);
    }
  }

  /**
   * Adds to isPlaceable that the cell carries no mark.
   */
  public boolean canPlace(int x, int y, int s)
  {
    if (!isPlaceable(x, y, s))
    {
      return false;
    }
    if (hasMark(x, y))
    {
      return false;
    }
    return true;
  }

  public boolean isPlaceable(int x, int y, int s)
  {
    // In the setup mode MODE_PLAY a seat may use only its own region, or any cell when there are
    // no divisions.
    if (lastMove == MODE_PLAY)
    {
      return getState(x, y) == s || settings.divType == 0;
    }
    if (isRevealed(x, y) || isEmptyCell(x, y))
    {
      return false;
    }
    // While a lifted mark is pending, only the cell it came from is accepted.
    if (pendingRow != -1 && (x != pendingRow || y != pendingCol))
    {
      return false;
    }
    if (!isNearFilled(x, y, s))
    {
      return false;
    }

    return true;
  }

  /**
   * Maps border cells to seat numbers for updateConnections and isNearFilled. On a 10x10 board
   * outside step 5, x == 0 with y 0 to 3, or y == 0 with x 0 to 3, returns SIDE_WEST (3).
   * SIDE_NORTH equals NONE and is never returned.
   */
  private int getEdgeSide(int x, int y)
  {
    if (settings.step != STEP_FIVE
        && (settings.boardX >= 4 || settings.boardY >= 4))
    {
      if (x == 0 && y < settings.boardY / 2 - 1
          || y == 0 && x < settings.boardX / 2 - 1)
      {
        return SIDE_WEST;
      }
      if (x == settings.boardX - 1 && y > settings.boardY - settings.boardY / 2
          || y == settings.boardY - 1
              && x > settings.boardX - settings.boardX / 2)
      {
        return SIDE_SOUTH;
      }
      if (x == 0 && y > settings.boardY - settings.boardY / 2
          || y == settings.boardY - 1 && x < settings.boardX / 2 - 1)
      {
        return SIDE_EAST;
      }
      if (x == settings.boardX - 1 && y < settings.boardY / 2 - 1
          || y == 0 && x > settings.boardX - settings.boardX / 2)
      {
        return SIDE_CENTER;
      }
    }
    else
    {
      // In step 5, or when both sides are under 4, only the four corners belong to seats.
      if (x == 0)
      {
        if (y == settings.boardY - 1)
        {
          return SIDE_EAST;
        }
        else if (y == 0)
        {
          return SIDE_WEST;
        }
      }
      else if (x == settings.boardX - 1)
      {
        if (y == settings.boardY - 1)
        {
          return SIDE_SOUTH;
        }
        else if (y == 0)
        {
          return SIDE_CENTER;
        }
      }
    }
    return NONE;
  }

  /**
   * Decides whether seat s may reach (x, y): steps 0 and 1 allow any cell, steps 4 and 5 need the
   * seat's own border zone or a neighbour owned or marked by s or a seat linked to it, and the
   * other steps allow borders (step 2) or corners, and otherwise need a revealed or marked
   * neighbour.
   */
  private boolean isNearFilled(int x, int y, int s)
  {
    if (settings.step == STEP_ZERO || settings.step == STEP_ONE)
    {
      return true;
    }

    if (isAdvanced())
    {
      int side = getEdgeSide(x, y);
      if (side != NONE && (side == s || connected[side - 1][s - 1]))
      {
        return true;
      }
      for (int i = 0; i < NEIGHBOR_DX.length; i++)
      {
        int owner = getOwner(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i]);
        int mark = getMark(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i]);
        if (owner != NONE && (owner == s || connected[owner - 1][s - 1]))
        {
          return true;
        }
        if (mark != NONE && (mark == s || connected[mark - 1][s - 1]))
        {
          return true;
        }
      }
      return false;
    }

    if (settings.step == STEP_TWO)
    {
      if (x == 0 || y == 0 || x == settings.boardX - 1
          || y == settings.boardY - 1)
      {
        return true;
      }
    }
    else
    {
      if ((x == 0 || x == settings.boardX - 1)
          && (y == 0 || y == settings.boardY - 1))
      {
        return true;
      }
    }

    for (int i = 0; i < NEIGHBOR_DX.length; i++)
    {
      int nx = x + NEIGHBOR_DX[i];
      int ny = y + NEIGHBOR_DY[i];
      if (isRevealed(nx, ny) || hasMark(nx, ny))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Puts a mine on the cell or takes it off and sets or clears its dirty bit. With a mine budget,
   * minesLeft counts the mines still to lay and blocks placement at 0; when settings.mines is 0 it
   * counts the mines laid instead.
   */
  public void toggleMark(int x, int y, int s)
  {
    if (getValue(x, y) != MINE_VALUE)
    {
      if (settings.mines > 0 && minesLeft == 0)
      {
        return;
      }
      setValue(x, y, MINE_VALUE);
      setRevealed(x, y, true);
      if (settings.mines == 0)
      {
        minesLeft++;
      }
      else
      {
        minesLeft--;
      }
    }
    else
    {
      setValue(x, y, 0);
      setRevealed(x, y, false);
      if (settings.mines == 0)
      {
        minesLeft--;
      }
      else
      {
        minesLeft++;
      }
    }
    markDirty(12304);
  }

  public void enterMarkMode()
  {
    lastMove = MODE_FLAG;
    markDirty(12304);
  }

  public void enterReplayMode()
  {
    lastMove = MODE_REPLAY;
    markDirty(12288);
    replayMoves();
  }

  /**
   * Gives the cell to the seat to move, reveals it, marks it dirty and ends any pending lifted
   * mark.
   */
  public void commitCell(int row, int col)
  {
    setOwner(row, col, lastMove);
    setRevealed(row, col, true);

    pendingCol = -1;
    pendingRow = -1;
  }

  /**
   * Clicking a free cell drops a mark, either the mover's own or the pending lifted one, up to
   * minesLeft marks. Clicking a marked cell removes the mark in step 0 if it is the mover's own;
   * otherwise it lifts the mark so it can be put down again.
   */
  public void clickCell(int row, int col)
  {
    if (!hasMark(row, col))
    {
      if (flagsPlaced >= minesLeft)
      {
        return;
      }
      flagsPlaced++;
      if (pendingRow == -1)
      {
        setRevealed(row, col, true);
        setMark(row, col, lastMove);
        // Steps 0 and 1 skip the per-placement log; getMoveText still appends the last batch.
        if (settings.step != STEP_ZERO && settings.step != STEP_ONE)
        {
          appendStepLog();
        }
        updateConnections();
      }
      else
      {
        setMark(row, col, pendingValue);
        pendingCol = -1;
        pendingRow = -1;
      }
    }
    else
    {
      flagsPlaced--;
      int mark = getMark(row, col);
      if (mark == lastMove && settings.step == STEP_ZERO)
      {
        setMark(row, col, 0);
        setRevealed(row, col, true);
      }
      else
      {
        setMark(row, col, 0);
        // Only the new pending cell is stored; no dirty bit is set here.
        pendingRow = row;
        pendingCol = col;
        pendingValue = mark;
      }
    }
    markDirty(5136);
  }

  /**
   * True unless a moved mark is still waiting to be put down again.
   */
  public boolean isMoveComplete()
  {
    return pendingRow == -1;
  }

  /**
   * Logs the side before shifting so that replayMoves can undo it.
   */
  public void appendMove(int side)
  {
    moveLog.append((char) (side + 'A'));
    rotateBoard(side);
    markDirty(16);
  }

  /**
   * Must run after any settings change: it rebuilds cellGrid at the new size, reapplies the preset
   * regions and allocates or drops the connected matrix for the current step.
   */
  protected void notifyChanged()
  {
    pendingCol = -1;
    pendingRow = -1;
    cellGrid = new int[settings.boardX][settings.boardY];
    if (settings.start == START_PRESET && settings.divType != 0)
    {
      fillStartLayout(true);
    }
    if (isAdvanced())
    {
      connected = new boolean[4][4];
    }
    else
    {
      connected = null;
    }
  }

  /**
   * Starts a round: clears the board and connections and gives occupied seats settings.initScore.
   * With START_EMPTY play begins at the first occupied seat; otherwise the game enters setup
   * (MODE_PLAY) and each seat gets an equal share of the mines.
   */
  public void beginPlay()
  {
    state = 3;
    flagsPlaced = 0;
    phase = 0;
    clearAllCells();
    updateConnections();

    for (int i = 0; i < players.length; i++)
    {
      if (players[i].isOccupied())
      {
        players[i].rank = settings.initScore;
      }
    }

    pendingCol = -1;
    pendingRow = -1;
    if (settings.start == START_EMPTY)
    {
      lastMove = nextOccupiedSeat(4);
      // Only the spectator instance generates the mines and numbers.
      if (isSpectator())
      {
        placeMinesRandomly();
        computeNumbers();
      }
      minesLeft = settings.mines;
    }
    else
    {
      lastMove = MODE_PLAY;
      moveLog.setLength(0);
      // Every seat lays its mines first; receiveMove sets ready again when its board arrives.
      for (int i = 0; i < players.length; i++)
      {
        players[i].ready = false;
      }
      int occupiedSeats = countOccupiedSeats();
      // With 10 mines and 3 seats each seat lays 3, and the spectator instance puts the remaining
      // 1 into an unassigned cell.
      minesLeft = settings.mines / occupiedSeats;
      if (settings.divType != 0)
      {
        fillStartLayout(false);
      }
      if (isSpectator())
      {
        placeMinesInEmpty(settings.mines - minesLeft
            * occupiedSeats);
      }
    }
    markDirty(DIRTY_ALL);
    updateClocks();
  }

  /**
   * Recomputes ranks and flagsPlaced from the whole board. A mark scores +2, unless it sits on a
   * revealed non-mine, which costs the marker 10 and gives the owner 10. Revealing a mine costs
   * 50, and revealing a number earns that number, so revealing a 3 adds 3.
   */
  protected void computeScores()
  {
    for (int i = 0; i < players.length; i++)
    {
      players[i].rank = settings.initScore;
    }
    flagsPlaced = 0;

    for (int x = 0; x < settings.boardX; x++)
    {
      for (int y = 0; y < settings.boardY; y++)
      {
        int value = getValue(x, y);
        int owner = getOwner(x, y);
        int mark = getMark(x, y);
        boolean revealed = isRevealed(x, y);
        boolean marked = mark != NONE;
        boolean mined = value == MINE_VALUE;
        // Counts marks still standing (unrevealed or on a mine) plus owned mines toward
        // flagsPlaced.
        if (marked && (!revealed || mined) || owner != NONE && mined)
        {
          flagsPlaced++;
        }
        if (marked)
        {
          if (revealed && !mined)
          {
            players[mark - 1].rank -= 10;
            if (owner != NONE)
            {
              players[owner - 1].rank += 10;
            }
          }
          else
          {
            players[mark - 1].rank += 2;
          }
        }
        if (owner == NONE)
        {
          continue;
        }
        if (mined)
        {
          players[owner - 1].rank -= 50;
          // lose bit 1 flags a seat that revealed a mine, bit 2 (below) flags one whose rank went
          // negative; flags are only set here, never cleared.
          if ((settings.lose & 1) != 0)
          {
            players[owner - 1].flagged = true;
          }
        }
        else
        {
          players[owner - 1].rank += value;
        }
      }
    }

    for (int i = 0; i < players.length; i++)
    {
      if (players[i].rank < 0)
      {
        if ((settings.lose & 2) != 0)
        {
          players[i].flagged = true;
        }
      }
    }
  }

  /**
   * && binds tighter than ||, so the game ends when no contestants remain, when one remains and
   * end is 1 or time has nearly run out, when end is 0 and any seated player is flagged, or when
   * every cell is revealed or marked.
   */
  protected void checkEnd()
  {
    int contestants = countEligibleSeats();
    boolean nearEnd = false;
    if (contestants == 1 && settings.end == 2 && !hasNoTimeLimit())
    {
      int count = 0;
      for (int i = 0; i < players.length; i++)
      {
        if (players[i].isOccupied() && players[i].clockSeconds > 0)
        {
          count++;
        }
      }
      // With end 2 and a time limit, the game ends once fewer than two occupied seats still have
      // clock time.
      nearEnd = count < 2;
    }
    if (contestants == 0 || contestants == 1
        && (settings.end == 1 || nearEnd) || settings.end == 0
        && anyUnsettled() || isBoardFilled())
    {
      chooseWinner();
    }
  }

  private boolean anyUnsettled()
  {
    for (int i = 0; i < players.length; i++)
    {
      if (players[i].userName == null)
      {
        continue;
      }
      if (players[i].flagged)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds a penalty value per seat (1 for a revealed mine, 2 for negative rank, each only if
   * enabled in settings.lose). The lowest value wins and the higher rank breaks ties; if the best
   * seats are equal on both, the result is 0, meaning shared.
   */
  protected void chooseWinner()
  {
    boolean shared = true;
    int[] flags = new int[players.length];
    if ((settings.lose & 1) != 0)
    {
      for (int x = 0; x < settings.boardX; x++)
      {
        for (int y = 0; y < settings.boardY; y++)
        {
          int seat = getOwner(x, y);
          if (seat != NONE && getValue(x, y) == MINE_VALUE)
          {
            flags[seat - 1] |= 1;
          }
        }
      }
    }
    for (int i = 0; i < players.length; i++)
    {
      if (!players[i].isOccupied())
      {
        continue;
      }
      if (players[i].rank >= 0)
      {
        continue;
      }
      if ((settings.lose & 2) != NONE)
      {
        flags[i] |= 2;
      }
    }
    int bestScore = Integer.MIN_VALUE;
    // 4 is above any penalty value (at most 3), so the first active seat is always taken as the
    // first best.
    int bestFlags = 4;
    int bestSeat = TURN_NONE2;
    for (int i = 0; i < players.length; i++)
    {
      if (!isSeatActive(i + 1))
      {
        continue;
      }
      if (flags[i] < bestFlags
          || flags[i] == bestFlags && players[i].rank > bestScore)
      {
        bestFlags = flags[i];
        bestScore = players[i].rank;
        bestSeat = i + 1;
        shared = false;
      }
      else if (flags[i] == bestFlags && players[i].rank == bestScore)
      {
        shared = true;
      }
    }
    if (shared)
    {
      bestSeat = TURN_NONE2;
    }
    startSeatTurn(bestSeat);
  }

  private boolean isBoardFilled()
  {
    for (int x = 0; x < settings.boardX; x++)
    {
      for (int y = 0; y < settings.boardY; y++)
      {
        if (!isRevealed(x, y) && !hasMark(x, y))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * True when every occupied, unflagged seat is ready; flagged or empty seats are ignored.
   */
  protected boolean allSeatsTaken()
  {
    for (int i = 0; i < 4; i++)
    {
      if (!players[i].isOccupied() || players[i].flagged)
      {
        continue;
      }
      if (!players[i].ready)
      {
        return false;
      }
    }
    return true;
  }

  protected void tryNextRound()
  {
    if (allSeatsTaken())
    {
      lastMove = nextOccupiedSeat(4);
      clearAllCells();
      updateClocks();
      markDirty(DIRTY_ALL);
    }
  }

  /**
   * Bit i of vote flags seat i + 1, so 0b0101 flags seats 1 and 3. In setup modes a lone remaining
   * seat gets the turn, or the round restarts once all are ready; in play the turn moves on when
   * needed and the end is checked.
   */
  public void setSeatMask(long vote, boolean fin)
  {
    for (int i = 0; i < players.length; i++)
    {
      if ((vote & (1 << i)) != 0)
      {
        players[i].flagged = true;
      }
    }
    if (isReplayMode())
    {
      if (countEligibleSeats() == 1)
      {
        startSeatTurn(
            fin ? findSeatInMask(vote) : nextOccupiedSeat(lastMove));
      }
      else
      {
        tryNextRound();
      }
    }
    else
    {
      if (countEligibleSeats() == 1 && fin)
      {
        startSeatTurn(findSeatInMask(vote));
      }
      else
      {
        if (!players[lastMove - 1].isReady())
        {
          advanceSeat();
        }
        checkEnd();
        markDirty(7952);
      }
    }
  }

  public void receiveMove(String player, String encoded)
      throws SeqMismatchException
  {
    if (isPlayPhase())
    {
      // A null encoded means the current seat; a lookup that returns 0 is rejected.
      int index = encoded == null ? currentSeat : findPlayerIndex(encoded);
      if (index == TURN_NONE2)
      {
        throw new SeqMismatchException();
      }
      // In play the first argument is board text and replaces the listed cells; in setup (below)
      // it is the sender's mine count, and non-numeric text keeps the previous count.
      parseBoard(player, true, false, index);
      markDirty(3856);
      computeScores();
      checkEnd();
      if (isPlaying())
      {
        updateConnections();
        advanceSeat();
      }
    }
    else
    {
      int index = encoded == null ? currentSeat : findPlayerIndex(encoded);
      if (index == TURN_NONE2)
      {
        throw new SeqMismatchException();
      }
      players[index - 1].ready = true;
      try
      {
        minesLeft = Integer.parseInt(player);
      }
      catch (NumberFormatException e)
      {
        // Keep the previous count.
      }
      tryNextRound();
      markDirty(14336);
      updateClocks();
    }
  }

  /**
   * phase counts sub-moves within a turn, modulo settings.steps, which must be positive. With 3
   * steps the seat changes on every third call, or at once if the game left play or the seat is no
   * longer ready.
   */
  protected void advanceSeat()
  {
    phase = (phase + 1) % settings.steps;
    if (!isPlayPhase() || !players[lastMove - 1].isReady())
    {
      phase = TURN_NONE2;
    }
    if (phase == TURN_NONE2)
    {
      super.advanceSeat();
    }
  }

  /**
   * Seat 0 restores a board string, seat 1 restores a mine count that must be numeric, and other
   * values do nothing.
   */
  public void restoreState(String player, int seat)
      throws SeqMismatchException
  {
    if (seat == 0)
    {
      parseBoard(player, true, false, 0);
      markDirty(1040);
      computeScores();
    }
    else if (seat == 1)
    {
      try
      {
        minesLeft = Integer.parseInt(player);
      }
      catch (NumberFormatException e)
      {
        throw new SeqMismatchException();
      }
      tryNextRound();
    }
  }

  /**
   * Writes the cells in row order. Cells with no bits in mask are counted as a skipped run and
   * flushed through appendBase26 before the next written cell. A written cell is an optional mark
   * letter 'A' to 'D', a digit if the value is nonzero and flag is set or the cell is revealed,
   * and, when value is set, an owner letter from 'N'.
   */
  public String encodeBoard(int mask, boolean flag, boolean value)
  {
    int zeros = 0;
    StringBuffer sb = new StringBuffer();
    for (int y = 0; y < settings.boardY; y++)
    {
      for (int x = 0; x < settings.boardX; x++)
      {
        int cell = getCell(x, y);
        if ((cell & mask) == 0)
        {
          zeros++;
          continue;
        }
        zeros = appendBase26(sb, zeros);
        if (value && hasMark(cell))
        {
          sb.append((char) (getMark(x, y) - 1 + 'A'));
        }
        int state = getValue(x, y);
        if ((flag || isRevealed(cell)) && state != 0)
        {
          sb.append((char) (state + '0'));
        }
        if (value)
        {
          state = getOwner(x, y);
          // The owner letter is 'N' plus the owner, plus one if revealed: a revealed cell of seat
          // 2 gives 'Q', and an unrevealed unowned cell gives 'N'.
          if (isRevealed(cell))
          {
            state++;
          }
          sb.append((char) (state + 'N'));
        }
      }
    }
    return sb.toString();
  }

  /**
   * Replay mode sends the full value layout plus ';' and the shift log; otherwise it sends the
   * collected dirty batches. Either way the sent data is emptied and the dirty bits cleared.
   */
  public String getMoveText()
  {
    String s;
    if (isReplayMode())
    {
      String board = encodeBoard(MASK_VALUE, true, false);
      s = board + ";" + moveLog.toString();
      moveLog.setLength(0);
    }
    else
    {
      appendStepLog();
      s = outputLog.toString();
      outputLog.setLength(0);
    }
    clearDirty();
    return s;
  }

  /**
   * Encodes only dirty cells, with marks and owners, then clears the dirty bits so that each batch
   * holds only new changes.
   */
  private void appendStepLog()
  {
    String stepData = encodeBoard(DIRTY_BIT, false, true);
    if (outputLog.length() > 0)
    {
      outputLog.append(';');
    }
    outputLog.append(stepData);
    clearDirty();
  }

  /**
   * Reads encodeBoard's format. Runs of lowercase letters skip cells, and skipped cells keep their
   * contents, so callers that need a fresh board clear it first, as loadBoard does. create writes
   * cells directly; otherwise each cell goes to onParsedCell.
   */
  protected void parseBoard(
      String game, boolean create, boolean flag, int seat)
      throws SeqMismatchException
  {
    if (game == null)
    {
      game = "";
    }
    StringCharacterIterator it = new StringCharacterIterator(game);
    int zeros = ZERO;
    int drops = ZERO;
    char ch = (game != null && game.length() > 0) ? it.first()
        : CharacterIterator.DONE;
    while (ch != CharacterIterator.DONE)
    {
      if (ch >= 'a' && ch <= 'z')
      {
        // Lowercase letters build one skip count in base ALPHABET_RADIX, 'a' being 0, so "bc"
        // skips 1 * ALPHABET_RADIX + 2 cells.
        zeros *= ALPHABET_RADIX;
        zeros += ch - 'a';
        ch = it.next();
        continue;
      }
      drops += zeros;
      zeros = ZERO;
      // Position follows the same row order as encodeBoard: linear index 23 on a 10-wide board is
      // x 3, y 2.
      int x = (drops) % settings.boardX;
      int y = (drops / settings.boardX);
      int mark = NONE;
      int owner = NONE;
      int value = NONE;
      boolean revealed = false;
      if (ch >= 'A' && ch <= 'D')
      {
        mark = ch - 'A' + 1;
        ch = it.next();
      }
      if (ch >= '0' && ch <= '9')
      {
        value = ch - '0';
        // With flag set, the digit is left for the trailing next() to consume, matching the
        // digit-only form that encodeBoard writes when value is false.
        if (!flag)
        {
          ch = it.next();
        }
      }
      // 'O' to 'S' mean revealed with owner 0 to 4; a plain 'N' fails the range test and is
      // consumed by the trailing next(), leaving the cell unrevealed.
      if (ch > 'N' && ch <= 'S')
      {
        revealed = true;
        owner = ch - 'N' - 1;
      }
      if (create)
      {
        // The new cell carries no region state or dirty bit, which is why loadBoard reapplies
        // fillStartLayout afterwards.
        int cell = value | owner << SHIFT_OWNER | mark << SHIFT_BYTE;
        if (revealed)
        {
          cell |= REVEALED_BIT;
        }
        setCell(x, y, cell);
      }
      else
      {
        onParsedCell(x, y, value, mark, revealed, owner, seat);
      }
      drops++;
      ch = it.next();
    }
  }

  // Override me
  protected void onParsedCell(int row, int col, int state, int mark,
      boolean flag, int seat1, int seat2) throws SeqMismatchException
  {
  }

  /**
   * Restores counters from the tree's mines, flags and step entries, rebuilds the board from its
   * text, then restores setup-mode data and seat links. A seated player who is already ready goes
   * straight to MODE_REPLAY with nothing left to lay.
   */
  protected void loadBoard(PropTree tree) throws SeqMismatchException
  {
    minesLeft = tree.getInteger("mines");
    flagsPlaced = tree.getInteger("flags");
    phase = tree.getInteger("step");
    clearAllCells();
    pendingCol = -1;
    pendingRow = -1;
    parseBoard(tree.getString(), true, false, 0);
    if (lastMove == MODE_PLAY)
    {
      // parseBoard cleared the region bits, so the regions are laid out again for the occupied
      // seats.
      fillStartLayout(false);
      moveLog.setLength(0);
      if (isSpectator())
      {
        // The spectator gets the saved shift log back so that replayMoves can later undo those
        // shifts.
        moveLog.append(tree.getString("initShift", ""));
      }
      else if (isSeated() && players[currentSeat - 1].ready)
      {
        minesLeft = 0;
        lastMove = MODE_REPLAY;
      }
      else
      {
        minesLeft = settings.mines / countOccupiedSeats();
      }
    }
    outputLog.setLength(0);
    updateConnections();
  }
}
