/*
 * Minesweeper for several seats that checks each move against the board and reports results as
 * strings. receiveMove backs up cellGrid, parses the move through parseBoard and puts the grid
 * back if a SeqMismatchException is thrown. While lastMove equals MODE_PLAY, each seat sends mines
 * and shift letters. Once allSeatsTaken holds, tryNextRound applies the collected shifts, recounts
 * mines and sets countPending, which computeResult reports once before it goes back to returning
 * encoded changed cells. getRanking orders active seats by penalty bits and rank for
 * MinesweeperRoom.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.minesweeper.MinesweeperBoardGame;
import com.syretec.javux.proptree.PropTree;

import java.util.StringTokenizer;
import java.util.Vector;

public class MinesweeperGame extends MinesweeperBoardGame implements PropTreeWritable
{
  public MinesweeperGame(String roomId, String gameId, boolean server)
  {
    super(roomId, gameId, server, true);
  }

  /**
   * Set only by getHintText and returned unchanged by getMoveText; it stays null until getHintText
   * first runs.
   */
  private String lastResult;
  /**
   * Holds a backup of cellGrid for the duration of one receiveMove.
   */
  private int[][] savedCells;

  protected void notifyChanged()
  {
    super.notifyChanged();
    // Reallocated on each change so the backup in receiveMove matches the current width and height;
    // receiveMove needs this to have run at least once.
    savedCells = new int[settings.boardX][settings.boardY];
  }

  protected void resetRound()
  {
	// Cleared before the base reset so computeResult does not report a mine count left over from
	// the previous round.
	countPending = false;
    super.resetRound();
  }

  // reveals every hidden cell whose flag does not match its content

  protected void syncMarks()
  {
    // In the test below, == binds tighter than !=, so it compares mine-or-not with marked-or-not.
    // A hidden unmarked mine or a marked non-mine is revealed with owner 0.
    for(int i = 0; i < settings.boardX; i++)
      for(int j = 0; j < settings.boardY; j++)
        if(!isRevealed(i, j) && getValue(i, j) == MINE_VALUE != hasMark(i, j))
        {
		  setOwner(i, j, 0);
          setRevealed(i, j, true);
        }
  }

  public void setSeatMask(long mask, boolean active)
  {
    super.setSeatMask(mask, active);

    // Outside play, a seat change also settles marks.
    if(!isPlaying())
      syncMarks();
  }

  protected void chooseWinner()
  {
    // Marks are settled first so that computeScores sees the cells syncMarks reveals.
    syncMarks();
    computeScores();

    super.chooseWinner();
  }

  public void receiveMove(String moveText, String playerId) throws SeqMismatchException
  {
    int code = findPlayerIndex(playerId);

    String seatCode = "";
    String initCode;
    // When lastMove is 100, moveText must be "board;shifts", e.g. "x;AC" splits into "x" and "AC";
    // without ';' the move is rejected.
    if(lastMove == MODE_PLAY)
    {
      int semicIndex = moveText.indexOf(';');
      if(semicIndex == -1)
        throw new SeqMismatchException();

      initCode = moveText.substring(0, semicIndex);
      seatCode = moveText.substring(semicIndex + 1);
    }
    else
      initCode = moveText;

    // A seat of 0 is rejected; accepted seats count from 1, as players[code - 1] below shows.
    int seat = findPlayerIndex(playerId);
    if(seat == 0)
      throw new SeqMismatchException();

    // The copy is taken before any parsing so a rejected move can put cellGrid back; only cellGrid
    // is restored.
    for(int i = 0; i < settings.boardX; i++)
      for(int j = 0; j < settings.boardY; j++)
        savedCells[i][j] = cellGrid[i][j];

    try
    {
      if(isReplayMode())
      {
        parseBoard(initCode, false, true, seat);

        // parse initial shift

        for(int i = 0; i < seatCode.length(); i++)
        {
          char move = seatCode.charAt(i);
          // Only the letters A to H pass; tryNextRound later turns each letter into a rotation
          // from 0 to 7.
          if(move >= 'A' && move <= 'H')
          {
          }
          else
            throw new SeqMismatchException();
        }
      }
      else
      {
        // Outside replay mode the text may hold several ';'-separated boards, and each is parsed
        // and followed by updateConnections.
        StringTokenizer tokener = new StringTokenizer(initCode, ";");

        while(tokener.hasMoreTokens())
        {
          parseBoard(tokener.nextToken(), false, false, seat);
          updateConnections();
        }
      }
    }
    catch(SeqMismatchException e)
    {
      // restore the board as it was before parsing
      for(int i = 0; i < settings.boardX; i++)
        for(int j = 0; j < settings.boardY; j++)
          cellGrid[i][j] = savedCells[i][j];

      throw e;
    }

    if(isPlaying())
    {
      // In the play phase a move is scored and checked for the end, and the turn passes on only if
      // play continues. Otherwise the seat's shifts are logged, the seat is marked ready, and the
      // round moves on once every seat is taken.
      if(isPlayPhase())
      {
        computeScores();
        checkEnd();

        if(isPlaying())
          advanceSeat();
      }
      else
      {
        moveLog.append(seatCode);

        players[code - 1].ready = true;
        tryNextRound();

        updateClocks();
      }
    }
  }

  protected void tryNextRound()
  {
      // For moveLog "AC" the board is rotated by 0 and then by 2. After that, moveLog is emptied,
      // dirty flags are cleared, numbers are computed and minesLeft is recounted from zero.
      if(allSeatsTaken())
      {
        // apply the collected shifts to the board
        for(int i = 0; i < moveLog.length(); i++)
          rotateBoard(moveLog.charAt(i) - 'A');

        moveLog.setLength(0);
        clearDirty();
        computeNumbers();

        minesLeft = 0;

        for(int y = 0; y < settings.boardY; y++)
          for(int x = 0; x < settings.boardX; x++)
            if(getValue(x, y) == MINE_VALUE)
              minesLeft++;

        // The turn goes to nextOccupiedSeat(4), and countPending makes the next computeResult
        // report the mine count.
        lastMove = nextOccupiedSeat(4);

        countPending = true;
        updateClocks();
      }
  }

  /**
   * Public so MinesweeperRoom can check for a pending mine count; set by tryNextRound and cleared
   * by computeResult or resetRound.
   */
  public boolean countPending;

  protected void onParsedCell(int ix, int iy, int value, int mark, boolean reveal, int factValue, int factMark) throws SeqMismatchException
  {
    if(lastMove == MODE_PLAY)
    {
	  // && binds before ||, so the cell is rejected when it is not a mine, or when divType is
	  // nonzero and its state differs from factMark.
	  if(value != MINE_VALUE || getState(ix, iy) != factMark && settings.divType != 0)
		throw new SeqMismatchException();

	  setValue(ix, iy, MINE_VALUE);
    }
    else
    {
      setRevealed(ix, iy, true);

      if(reveal)
      {
        if(isRevealed(ix, iy))
          throw new SeqMismatchException();

        revealFrom(ix, iy);
        setOwner(ix, iy, factValue);
      }

	  // A new mark on a cell that already has one is rejected.
	  if(mark != 0)
	  {
		if(hasMark(ix, iy))
		  throw new SeqMismatchException();

		setMark(ix, iy, mark);
	  }
	  else if(hasMark(ix, iy))
	  {
		int oldMark = getMark(ix, iy);

		// Without a reveal, removing a mark needs the old mark to equal factMark and step to be 0.
		// The mark is cleared only when it equals factMark.
		if((oldMark != factMark || settings.step != 0) && !reveal)
		  throw new SeqMismatchException();

		if(oldMark == factMark)
		  setMark(ix, iy, 0);
	  }
    }
  }

  private void revealFrom(int ix, int iy)
  {
    // An already revealed cell ends the recursion, so each cell is handled at most once.
    if(isRevealed(ix, iy))
      return;

    if(isEmptyCell(ix, iy))
      return;

    // With step 1 each revealed cell records lastMove as its owner, otherwise 0; step 2 turns off
    // the neighbour recursion below.
    setOwner(ix, iy, settings.step == 1 ? lastMove : 0);
    setRevealed(ix, iy, true);

    // flood-fill neighbours of cells with no adjacent mines
    if(getValue(ix, iy) == 0 && settings.step != 2)
      for(int i = 0; i < 8; i++)
        revealFrom(ix + NEIGHBOR_DX[i], iy + NEIGHBOR_DY[i]);
  }

  public String getDetailText() { return computeResult(); }
  /**
   * Only this getter caches its result for getMoveText; all three consume countPending.
   */
  public String getHintText() { return lastResult = computeResult(); }
  public String getMoveText() { return lastResult; }

  /**
   * Nothing is reported while lastMove is MODE_PLAY. A pending mine count such as "12" is returned
   * once and clears the flag. Otherwise only cells changed since the previous call are encoded and
   * their dirty flags cleared, so each call drains the changes.
   */
  public String computeResult()
  {
    if(lastMove == MODE_PLAY)
    {
      return "";
    }
    else if(countPending)
    {
      countPending = false;
      return String.valueOf(minesLeft);
    }
    else
    {
      String boardPosition = encodeBoard(DIRTY_BIT, false, true);
      clearDirty();
      return boardPosition;
    }
  }

  public void writeState(PropTree pt, boolean profile, int seatId)
  {
    String parsableBoard;

    // A profile view passes true as the second encodeBoard argument. Mines, flags and step are
    // written only when nonzero, and initShift only for a profile of a game in play while lastMove
    // is MODE_PLAY.
    if(profile)
      parsableBoard = encodeBoard(MASK_ALL, true, true);
    else
      parsableBoard = encodeBoard(MASK_ALL, false, true);

    pt.setString(parsableBoard);
    if(minesLeft != 0)
      pt.setInteger("mines", minesLeft);
    if(flagsPlaced != 0)
      pt.setInteger("flags", flagsPlaced);
    if(phase != 0)
      pt.setInteger("step", phase);

    if(profile && isPlaying())
    {
      if(lastMove == MODE_PLAY)
        pt.setString("initShift", moveLog.toString());
    }
  }

  protected Vector getRanking()
  {
    int[] state = new int[players.length];

    // Bit 1 marks a seat that owns a mine cell when lose bit 1 is set; bit 2 marks a negative rank
    // when lose bit 2 is set.
    if((settings.lose & 1) != 0)
      for(int i = 0; i < settings.boardX; i++)
        for(int j = 0; j < settings.boardY; j++)
        {
          int seat = getOwner(i, j);
          if(seat != 0 && getValue(i, j) == MINE_VALUE)
            state[seat - 1] |= 1;
        }

    Vector ranking = new Vector();

    for(int i = 0; i < players.length; i++)
      if(isSeatActive(i + 1))
      {
        ranking.addElement(new Integer(i));
        if(players[i].rank < 0 && (settings.lose & 2) != 0)
          state[i] |= 2;
      }

    // With fewer than two active seats no ranking is made.
    if(ranking.size() < 2)
      return null;

    // order by penalty flags ascending, then by score descending

    for(int i = 0; i < ranking.size(); i++)
      for(int j = 0; j < ranking.size() - 1; j++)
      {
        int first = ((Integer)ranking.elementAt(j)).intValue();
        int second = ((Integer)ranking.elementAt(j + 1)).intValue();

        // Adjacent swaps are repeated once per entry. For example, penalties 0, 2, 0 with ranks 3,
        // 9, 5 end in rank order 5, 3, then 9.
        if(state[second] < state[first] || state[second] == state[first] && players[second].rank > players[first].rank)
        {
          Object temp = ranking.elementAt(j);
          ranking.setElementAt(ranking.elementAt(j + 1), j);
          ranking.setElementAt(temp, j + 1);
        }
      }

    Vector out = new Vector();
    Integer place = new Integer(1);

    for(int i = 0; i < ranking.size(); i++)
    {
      int seatX = ((Integer)ranking.elementAt(i)).intValue();

      // The result alternates user name and place.
      out.addElement(players[seatX].userName);
      out.addElement(place);

      if(i < ranking.size() -1)
      {
        int seatY = ((Integer)ranking.elementAt(i + 1)).intValue();

        // Places are dense: ranks 5, 5, 3 at equal penalty give places 1, 1, 2.
        if(state[seatY] != state[seatX] || players[seatY].rank != players[seatX].rank)
          place = new Integer(place.intValue() + 1);
      }
    }

    return out;
  }
}
