/*
 * Holds the state of a gomoku board game on a square, hexagonal or rectangular-hex grid, where
 * either axis can optionally wrap around. notifyChanged rebuilds the board array from the settings
 * and marks the cut-away corner cells OFF_BOARD. Moves arrive through receiveMove or replayMove,
 * are checked by isPlayable, and are then applied by placeStone. placeStone handles the opening
 * and swap phases and captures, and then calls checkWin. All of these share board, moveCount,
 * lastX/lastY and moveHistory, and loadBoard restores the board from a run-length-coded string.
 */
package com.syretec.gamesnchat.gomoku;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.PlayerSlot;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.proptree.PropTree;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class GomokuGame2 extends TableGame {
  public final static int VERSION = 1;
  /**
   * isSwapPhase and isOpeningPhase compare settings.start with the literals 3 and 4, which equal
   * START_SWAP and START_PENTE.
   */
  public final static int START_GOMOKU = 0, START_PRO = 1, START_SWAP = 3, START_PENTE = 4;
	
  public final static int MIN_SIZE = 9, MAX_SIZE = 25;
  /**
   * These are bit flags for settings.beat: bit 2 lets a player capture two enclosed stones and bit
   * 4 lets them capture three, so BEAT_TWO_THREE sets both.
   */
  public final static int BEAT_NONE = 0, BEAT_TWO = 2, BEAT_THREE = 4, BEAT_TWO_THREE = 6;

  public GomokuGame2(String p1, String p2, boolean sp1, boolean sp2) {
    super(2, p1, p2, sp1, sp2);

    settings = (GomokuSettings)GomokuSettings.DEFAULT.copy();
    
    notifyChanged();
  }

  /**
   * checkWin also stores color + 4 in winning cells, so the values 5 and 6 can occur on the board.
   */
  public final static int EMPTY = 0, BLACK = 1, WHITE = 2, OFF_BOARD = 3;

  public GameState saveState(){ return settings; }
  protected void applyState(GameState state){ settings = (GomokuSettings)state; }

  GomokuSettings settings;
  int[][] board; // [x][y]
  protected int width, height; // board width and height, width is larger than boardX for rectangular hexagonal boards
  /**
   * cornerCut is boardY / 2 on hex boards and 0 otherwise, and centerX is the column the pro
   * opening treats as the centre.
   */
  int cornerCut, centerX;
  protected int moveCount;
	
  /**
   * Both stay -1 until the first stone is placed.
   */
  int lastX = -1, lastY = -1;

  StringBuffer moveHistory = new StringBuffer();

  /**
   * Coordinates outside the array are silently ignored.
   */
  void setCell(int x, int y, int c) {
    if (x < 0 || x >= width || y < 0 || y >= height) return;

    board[x][y] = c;
  }
  
  void setCell(int x, int y, int c, boolean loop) {
    // Only the axes enabled by the loop flags are wrapped, and any coordinate still out of range
    // is dropped.
    if (loop){ x = wrapX(x); y = wrapY(y); }

    if (x < 0 || x >= width || y < 0 || y >= height) return;

    board[x][y] = c;
  }
  
  /**
   * Returning OFF_BOARD outside the array lets line scans stop at the edges without separate
   * bounds checks.
   */
  protected int getCell(int x, int y) {
    if (x < 0 || x >= width || y < 0 || y >= height) return OFF_BOARD;

    return board[x][y];
  }

  int getCell(int x, int y, boolean loop) {
	  if (loop){ x = wrapX(x); y = wrapY(y); }
	  
	  return getCell(x, y);
  }
  
  /**
   * Adds or subtracts width until x is in range, for example -1 becomes 14 and 16 becomes 1 when
   * width is 15, which needs width > 0.
   */
  int wrapX(int x) {
	  if (settings.isLoopFirst())
		  for (;;)
			  if (x >= width) x -= width;
			  else if (x < 0) x += width;
			  else break;

	  return x;
  }
  
  int wrapY(int y) {
	  if (settings.isLoopSecond())
		  for (;;)
			  if (y >= height) y -= height;
			  else if (y < 0) y += height;
			  else break;

	  return y;
  }
  
  protected void notifyChanged(){
    if (settings.hex) cornerCut = settings.boardY / 2; else cornerCut = 0;
    
    width = settings.boardX;
    height = settings.boardY;
    centerX = settings.boardX / 2;

    if (settings.hex){
      // Hexagon and diamond keep width equal to boardX, while the rectangle shape widens the
      // array, for example boardX = boardY = 15 gives width 22 and centerX 7 + 3 = 10.
      if (settings.hexShape == GomokuSettings.SHAPE_HEXAGON){ }
      else if (settings.hexShape == GomokuSettings.SHAPE_DIAMOND){ }
      else if (settings.hexShape == GomokuSettings.SHAPE_RECTANGLE)
        { width += settings.boardY / 2; centerX += settings.boardY / 4; }
    }
    
    // The new array holds only zeros, which equals EMPTY, so any stones already placed are
    // discarded.
    board = new int[width][height];

    // This cuts the triangle of cells with x + y < cornerCut from the top-left corner, and its
    // mirror from the bottom-right, for example 4 + 3 + 2 + 1 = 10 cells per corner when boardY is
    // 9.
    if (settings.hex && settings.hexShape == GomokuSettings.SHAPE_HEXAGON)
      for (int x = 0; x < cornerCut; ++x)
        for (int y = 0; y < cornerCut - x; ++y){
          setCell(settings.boardX - x - 1, settings.boardY - y - 1, OFF_BOARD);
          setCell(x, y, OFF_BOARD);
        }

    // Here x counts rows: row r loses (height - r) / 2 cells on its left, and row boardY - r - 1
    // loses as many on its right, so with height 9 row 0 loses 4 cells on the left.
    if (settings.hex && settings.hexShape == GomokuSettings.SHAPE_RECTANGLE)
      for (int x = 0; x < height; ++x)
        for (int y = 0; y < (height - x) / 2; ++y){
          setCell(width - y - 1, settings.boardY - x - 1, OFF_BOARD);
          setCell(y, x, OFF_BOARD);
        }
  }
  
  public boolean isPlayable(int x, int y) {
	  // During the swap phase the move is a choice rather than a stone: x == 1 swaps the sides and
	  // x == 2 keeps them, whatever y is.
	  if (isSwapPhase()) return x == 1 || x == 2;

	  int c = getCell(x, y);

	  if (settings.start == START_PRO){
	    int centerY = settings.boardY / 2;

		// Under the pro rule the first stone must go on the centre, and the third stone (moveCount
		// 2) must lie outside the 5x5 square around it.
		if (moveCount == 0)
	      return x == centerX && y == centerY;
		else if (moveCount == 2)
		  if (x >= centerX - 2 && x <= centerX + 2 && y >= centerY - 2 && y <= centerY + 2)
		    return false;
	  }
	
	  return c == EMPTY; 
  }

  /**
   * Directions k and k + 4 point opposite ways, so checkWin only needs k = 0..3.
   */
  static int[] DIR_X = { 0, 1, 1, 1, 0, -1, -1, -1 }, DIR_Y = { 1, 1, 0, -1, -1, -1, 0, 1 };

  public void checkWin() {
	// A capture count reaching beatWin is checked before any line is looked for, and black's count
	// is checked first.
	if (settings.beatWin > 0){
		if (players[0].rank >= settings.beatWin){
			startSeatTurn( BLACK );
			return;
		}
		  
		if (players[1].rank >= settings.beatWin){
		    startSeatTurn( WHITE );
			return;
		}
	}  
	  
	boolean nothingFound = true;
	
	for (int x = 0; x < width; ++x)
      for (int y = 0; y < height; ++y) {
    	int c = getCell(x, y, true);
    	    
    	// nothingFound stays true only when no cell is EMPTY, so startSeatTurn(EMPTY) is reached
    	// only on a full board that has no winning line.
    	if (c == EMPTY) nothingFound = false;
    	else if (c == BLACK || c == WHITE) {
    	  for (int k = 0; k < 4; ++k) {
   			if (settings.hex && k == 1) continue; // the (1,1) diagonal is not a line on hexagonal boards
    			  
    		// A run is measured only from its first cell, so each line is counted once.
    		if (getCell(x - DIR_X[k], y - DIR_Y[k], true) != c) { // find possible first cell of a line of the same color, look back first
   			  int i=1;
      		  // i ends as the length of the run, for example 5 for five stones in a row.
      		  for (; getCell(x + i * DIR_X[k], y + i * DIR_Y[k], true) == c; ++i);
      				
      		  // With winExact a line of six fails when winLen is 5, while without it any length >=
      		  // winLen wins.
      		  if (i == settings.winLen || !settings.winExact && i >= settings.winLen) { // line of the winning length
       		    // winning stones are marked with their color + 4
       		    for (--i; i >= 0; --i)
    			  setCell(x + i * DIR_X[k], y + i * DIR_Y[k], c + 4, true);
        		  
      		    // Returning after the first winning line means only that line gets marked.
      		    startSeatTurn(c);
        		  
    			return;
    		  }
			}
		  }
		}
	  }

	if (nothingFound) startSeatTurn(EMPTY);
  }

  public void placeStone(int x, int y) {
	if (isOpeningPhase()){
      // Opening stones alternate by move count, BLACK on even counts and WHITE on odd ones; the
      // seat is advanced only when the swap phase is reached.
      setCell(x, y, (moveCount % 2) + BLACK);
		
      this.lastX = x;
      this.lastY = y;
	  
      markDirty(16);
		
      ++moveCount;

      if (isSwapPhase()){
        markDirty(4096);
        advanceSeat();
      }
	  
	  return;
	}
	if (isSwapPhase()){
      if (x == 1){
    	PlayerSlot p = players[0];
    	players[0] = players[1];
    	players[1] = p;

    	// XOR with BLACK ^ WHITE (3) turns 1 into 2 and 2 into 1.
    	if (currentSeat == BLACK || currentSeat == WHITE)
    	  currentSeat ^= (BLACK ^ WHITE);
  	    
    	updateClocks();
    	
      	markDirty(3840);
      }

      // finish opening phase
      if (settings.start == START_PENTE) advanceSeat();
	    
      // Incrementing moveCount moves it past the single value that isSwapPhase accepts, which ends
      // the swap phase.
      ++moveCount;
      
      markDirty(4096);
	    
      return;
	}
	
    setCell(x, y, lastMove);
	
    this.lastX = x;
    this.lastY = y;

    // A custodial capture: in each direction, consecutive opponent stones closed off by one of the
    // mover's own stones are removed. For example, own, opp, opp, own ends with i = 3, so two
    // stones are removed and two are added to rank.
    if (settings.beat != 0){
      final boolean
    	beat3 = (settings.beat & 2) != 0,
    	beat4 = (settings.beat & 4) != 0;

      int oppMove = lastMove ^ (BLACK ^ WHITE);
    	    
        for (int k = 0; k < 8; ++k)
      	  if (!settings.hex || (k != 1 && k != 5)){
        	  
        	// This uses getCell without wrapping, so captures never cross a looped edge.
        	if (getCell(x + DIR_X[k], y + DIR_Y[k]) == oppMove){
        	  int i = 1;

        	  while (i <= 4){
        	    int c = getCell(x + i * DIR_X[k], y + i * DIR_Y[k]);
        	      
        		if (c == oppMove){ ++i; continue; }
        		if (c == lastMove)
        		  if ((i == 3 && beat3) || (i == 4 && beat4)){
        			// Steps i back from the closing own stone to the last opponent stone.
        			--i;

        		    // each captured stone counts for the capturing player
        		    for (; i > 0; --i){
        			  setCell(x + i * DIR_X[k], y + i * DIR_Y[k], EMPTY);
        	    
                      // lastMove - 1 maps BLACK to players[0] and WHITE to players[1], the same
                      // order that checkWin reads.
                      players[lastMove - 1].rank++;
        		    }
        		  }
        		// Any other cell, such as an empty or off-board cell or a run longer than four,
        		// ends the scan in this direction without a capture.
        		break;
        	  }
              
        	}
      	  }
    }

	markDirty(16);
	  
    ++moveCount;

    advanceSeat();  
		
    checkWin();  
  }
  
  public boolean isSwapPhase(){
		return
			settings.start == 3 && moveCount == 3 ||
			settings.start == 4 && moveCount == 4;
  }
  
  public boolean isOpeningPhase(){
		return
				settings.start == 3 && moveCount < 3 ||
				settings.start == 4 && moveCount < 4;
  }
  
  public boolean isFirstTurn(){ return settings.start == 1 && moveCount == 0; }
  public boolean isSecondTurn(){ return settings.start == 1 && moveCount == 2; }
  /**
   * During the opening the colour follows the move count, otherwise it is whatever is held in
   * lastMove.
   */
  public int getCurrentPlayer(){ return isOpeningPhase() ? moveCount % 2 + BLACK : lastMove; }
  
  protected void beginPlay(){
		super.beginPlay();
	  
	    moveCount = 0;

	    moveHistory.setLength(0);	  
  }
  
  public void receiveMove(String move, String player) throws SeqMismatchException {
	if (move.length() < 2) throw new SeqMismatchException();
	
    int x = move.charAt(0) - 'a';
    // A move is a column letter followed by a 1-based row, so "h8" becomes x = 7, y = 7. An
    // unparseable row yields y = -2, which getCell reports as OFF_BOARD.
    int y = IntegerFuns.parseInt(move.substring(1), -1) - 1;
    
    if (!isPlayable(x, y)) throw new SeqMismatchException();
    
    placeStone(x, y);
    
    // Only a spectator records received moves in the history.
    if (isSpectator()) moveHistory.append(move);
  }

  public void replayMove(int x, int y){
    placeStone(x, y);
 
	moveHistory.append((char)('a' + x));
	// Moves are written back to back with no separator, which still parses because every move
	// starts with a letter.
	moveHistory.append(y + 1);
  }
	
  /**
   * Reading the text also clears it, so each call returns only the moves added since the previous
   * call.
   */
  public String getMoveText(){
	  String s = moveHistory.toString();
	  
	  moveHistory.setLength(0);
	  
	  return s;
  }

  protected void loadBoard(PropTree tree) throws SeqMismatchException {
	// Every cell except the cut-away corners is reset to EMPTY before decoding.
	for (int y = 0; y < height; ++y)
	  for (int x = 0; x < width; ++x)
	    if (board[x][y] != OFF_BOARD) board[x][y] = EMPTY;
		
  	String src_str = tree.getString();

  	StringCharacterIterator it = new StringCharacterIterator(src_str == null ? "" : src_str);
  	int skip = 0, pos = 0;

  	for (char ch = src_str != null && src_str.length() > 0 ? it.first() : CharacterIterator.DONE;
    		ch != CharacterIterator.DONE;
    		ch = it.next()){
  			
  		// Letters build a skip count in base ALPHABET_RADIX. A digit then places a stone after
  		// skipping that many cells in row-major order across the full width, off-board cells
  		// included, so "1b2" puts black at (0,0) and white at (2,0).
  		if (ch >= 'a' && ch <= 'z') skip = skip * (TableGame.ALPHABET_RADIX) + (ch - 'a');
  		else{
  			pos += skip;
        	skip = 0;
        	      
        	int x = pos % width, y = pos / width;
        	      
        	int val = ch - '0';
        	      
			// Any non-letter character other than '1' or '2' is rejected with an exception.
			if (val == BLACK || val == WHITE) setCell(x, y, val);
			else throw new SeqMismatchException();
      	      
          	++pos;
  		}
  	}
    	
  	moveCount = tree.getInteger("move");
  }

}
