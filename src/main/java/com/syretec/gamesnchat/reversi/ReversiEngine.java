/*
 * Keeps a Reversi board as a grid of cell codes, builds its shape and opening position from
 * ReversiSettings, and plays moves on it. notifyChanged sizes the grid, places the start pieces
 * and blocks cells. applyMove flips pieces, counts them into the player slots, hands the turn on
 * and marks the next seat's legal cells as HINT. Moves travel as text: makeMove logs a coordinate
 * such as c4, getMoveText drains that log, and receiveMove accepts the same form only on a HINT
 * cell. loadBoard refills the pieces of a grid already sized by notifyChanged.
 */
package com.syretec.gamesnchat.reversi;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.PlayerSlot;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.proptree.PropTree;

import java.text.StringCharacterIterator;

public class ReversiEngine extends TableGame {

	public final static int FIRST_PLAYER = 1;
	
	/**
	 * BLACK and WHITE are 1 and 2, so XOR with BLOCKED (3) turns one colour into the other, and
	 * HINT (4) shares no bit with BLOCKED, so isValidMove treats it like EMPTY.
	 */
	static final int EMPTY = 0;
	static final int BLACK = 1;
	static final int WHITE = 2;
	static final int BLOCKED = 3;
	static final int HINT = 4;
	static final int MAX_STATE = 5;

	static final int START_PLAYER = 1;
	static final int PLAYER_LIMIT = MAX_STATE;
	
	/**
	 * Unit steps for eight directions; index i and i + 4 point opposite ways, and hex boards skip
	 * 1 and 5, the (1,1) and (-1,-1) diagonals, leaving six neighbours.
	 */
	static int[] DIR_DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	static int[] DIR_DY = { 1, 1, 0, -1, -1, -1, 0, 1 };
	
	int[][] cells;
	protected int boardWidth;
	protected int boardHeight;
	int offsetX, offsetY;
	int startPadX, startPadY;
	int cornerSize, sideSize;
	ReversiSettings settings;
	
	StringBuffer moveLog = new StringBuffer();
	
	/**
	 * Rows are {dx, dy, colour} offsets from the centre cell; on 8x8 the centre is (4,4), giving
	 * black on (4,4) and (3,3) and white on (4,3) and (3,4).
	 */
	static int[][] STANDARD_START = { 
		{ 0, 0, BLACK }, { -1, -1, BLACK }, 
		{ 0, -1, WHITE }, { -1, 0, WHITE } };
	static int[][] ODD_START = { 
		{ -2, 0, BLACK }, { -1, 1, BLACK }, 
		{ -1, 0, WHITE }, { 0, 1, WHITE }, { 1, -1, WHITE }, { 0, -1, BLACK }, { 1, 0, BLACK }, { 2, 0, WHITE } };
	static int[][] EMPTY_CENTER_START = { 
		{ -2, 0, BLACK }, { -2, -1, WHITE }, 
		{ 1, 0, WHITE }, { 1, -1, BLACK }, { -1, 1, WHITE }, { 0, 1, BLACK }, { -1, -2, BLACK }, { 0, -2, WHITE } };					
	static int[][] HEX_START = { 
		{ 1, 0, BLACK }, { -1, 0, WHITE }, 
		{ 0, -1, BLACK }, { 1, -1, WHITE }, { -1, 1, BLACK }, { 0, 1, WHITE }, { -2, 0, BLACK }, { 2, 0, WHITE } };

	public ReversiEngine(String boardId, String sessionId, boolean receiveChat, boolean reviewing) {
		super(2, boardId, sessionId, receiveChat, reviewing);
		settings = (ReversiSettings) ReversiSettings.DEFAULT.copy();
		notifyChanged();
	}
	
	public GameState saveState() {
		return settings;
	}
	
	protected void applyState(GameState st) {
		settings = (ReversiSettings) st;
	}		
	
	void setCell(int x, int y, int v) {
		if (x < 0 || x >= boardWidth)
			return;
		if (y < 0 || y >= boardHeight)
			return;
		cells[x][y] = v;
	}
	
	/**
	 * Off-grid reads return BLOCKED, so every direction walk ends at the edge.
	 */
	protected int getCell(int x, int y) {
		if (x < 0 || x >= boardWidth)
			return BLOCKED;
		if (y < 0 || y >= boardHeight)
			return BLOCKED;
		return cells[x][y];
	}
	
	
	/**
	 * Rebuilds the grid from nothing, dropping any pieces, in this order: size, start pieces,
	 * blocked and reopened cells, scores.
	 */
	protected void notifyChanged() {
		boardWidth = settings.boardX;
		boardHeight = settings.boardY;
		offsetX = offsetY = 0;		
		startPadX = startPadY = 0;
		
		// Each selected hex corner adds a strip: 0 adds cornerSize rows below, 3 adds them above
		// and shifts the origin, 2 adds sideSize columns right, 5 adds them left and shifts the
		// origin; 9x7 gives sideSize 3 and cornerSize 4 + 1 = 5.
		if (settings.hex) {
			sideSize = settings.boardY / 2;
			cornerSize = settings.boardX / 2 + (settings.boardX -  settings.boardY) / 2;
			
			if (settings.hexCornerSet[0]) {
				boardHeight += cornerSize;
				startPadY += cornerSize;
			}
			if (settings.hexCornerSet[2]) {
				boardWidth += sideSize;
				startPadX += sideSize;
			}				
			if (settings.hexCornerSet[3]) {
				boardHeight += cornerSize;
				offsetY += cornerSize;
			}
			if (settings.hexCornerSet[5]) {
				boardWidth += sideSize;
				offsetX += sideSize;
			}											
		} else {
			if (settings.octCorner04 > 0) {
				boardHeight += settings.octCorner04 * 2;
				offsetY += settings.octCorner04;
			}
			if (settings.octCorner26 > 0) {
				boardWidth += settings.octCorner26 * 2;
				offsetX += settings.octCorner26;
			}
		}

		cells = new int[boardWidth][boardHeight];
		
		int[][] startList = settings.hex ? HEX_START 
	  : settings.boardY % 2 != 0 ? ODD_START
	  : settings.emptyCenter ? EMPTY_CENTER_START
	  : STANDARD_START;
		int cpx = settings.boardX / 2 + offsetX;
		int cpy = settings.boardY / 2 + offsetY;
		
		for (int[] start : startList) 
			setCell(cpx + start[0], cpy + start[1], start[2]);
			
// Add cell blocks
		if (settings.hex) {
			if (settings.hexCornerSet[0]) 
				for (int y = boardHeight - cornerSize; y < boardHeight; y++) 
					for (int x = 0; x < boardWidth; x++)
						setCell(x, y, BLOCKED);
			if (settings.hexCornerSet[2]) 
				for (int x = boardWidth - sideSize; x < boardWidth; x++)
					for (int y = 0; y < boardHeight; y++)
						setCell(x, y, BLOCKED);
			if (settings.hexCornerSet[3])
				for (int y = 0; y < cornerSize; y++) 
					for (int x = 0; x < boardWidth; x++)
						setCell(x, y, BLOCKED);
			if (settings.hexCornerSet[5]) 
				for (int x = 0; x < sideSize; x++)
					for (int y = 0; y < boardHeight; y++)
						setCell(x, y, BLOCKED);
						
			// Triangles with legs of sideSize cells, 6 cells when sideSize is 3: corners 1 and 4
			// are cut from the rectangle unless selected, and selected sides 2 and 5 reopen their
			// lobes.
			for (int xd = 0; xd < sideSize; xd++) 
				for (int yd = 0; yd < sideSize - xd; yd++) {
					if (!settings.hexCornerSet[1]) setCell(offsetX + settings.boardX - xd - 1, offsetY + settings.boardY - yd - 1, BLOCKED);
					if (settings.hexCornerSet[2]) setCell(boardWidth - sideSize + xd, offsetY + yd, EMPTY);
					if (!settings.hexCornerSet[4]) setCell(offsetX + xd, offsetY + yd, BLOCKED);
					if (settings.hexCornerSet[5]) setCell(sideSize - xd - 1, offsetY + settings.boardY - yd - 1, EMPTY);
				}

			for (int xd = 0; xd < cornerSize; xd++)
				for (int yd = 0; yd < cornerSize - xd; yd++) {
					if (settings.hexCornerSet[0]) setCell(offsetX + xd, boardHeight - cornerSize + yd, EMPTY);
					if (settings.hexCornerSet[3]) setCell(offsetX + settings.boardX - xd - 1, cornerSize - yd - 1, EMPTY);
				}

			if (settings.emptyCenter)
				setCell(cpx, cpy, BLOCKED);
		} else {
			if (settings.emptyCenter) {
				setCell(cpx, cpy, BLOCKED);
				if (settings.boardX % 2 == 0) {
					setCell(cpx - 1, cpy, BLOCKED);
					setCell(cpx, cpy - 1, BLOCKED);
					setCell(cpx - 1, cpy - 1, BLOCKED);
				}
			}

			for (int xd = 0; xd < settings.octCorner15; xd++) 
				for (int yd = 0; yd < settings.octCorner15 - xd; yd++) {
					setCell(offsetX + xd, offsetY + yd, BLOCKED);
					setCell(offsetX + settings.boardX - xd - 1, offsetY + settings.boardY - yd - 1, BLOCKED);
				}
				
			for (int xd = 0; xd < settings.octCorner37; xd++) 
				for (int yd = 0; yd < settings.octCorner37 - xd; yd++) {
					setCell(offsetX + settings.boardX - xd - 1, offsetY + yd, BLOCKED);
					setCell(offsetX + xd, offsetY + settings.boardY - yd - 1, BLOCKED);
				}
				
			for (int xd = 0; xd < settings.octCorner04; xd++) 
				for (int y = 0; y < boardWidth; y++) {
					setCell(y, xd, BLOCKED);
					setCell(y, boardHeight - xd - 1, BLOCKED);
				}
			
			// Reopens a pyramid centred on cpx in the top and bottom strips, its row next to the
			// board 2 * octCorner04 - 1 cells wide and narrowing by two outward; octCorner04 = 2
			// gives cpx-1..cpx+1, then cpx.
			for (int xd = 0; xd < settings.octCorner04; xd++) 
				for (int yd = -settings.octCorner04 + xd + 1; yd < settings.octCorner04 - xd; yd++) {
					setCell(cpx + yd, settings.octCorner04 - xd - 1, EMPTY);
					setCell(cpx + yd, boardHeight - settings.octCorner04 + xd, EMPTY);
				}
											
			for (int xd = 0; xd < settings.octCorner26; xd++) 
				for (int y = 0; y < boardHeight; y++) {
					setCell(xd, y, BLOCKED);
					setCell(boardWidth - xd - 1, y, BLOCKED);
				}
			
			for (int xd = 0; xd < settings.octCorner26; xd++) 
				for (int yd = -settings.octCorner26 + xd + 1; yd < settings.octCorner26 - xd; yd++) {
					setCell(settings.octCorner26 - xd - 1, cpy + yd, EMPTY);
					setCell(boardWidth - settings.octCorner26 + xd, cpy + yd, EMPTY);
				}
		}
		
		updateScores();
	}
	
	public boolean isHint(int x, int y) {
		return getCell(x, y) == HINT;
	}
	
	/**
	 * Legal on an EMPTY or HINT cell when some allowed direction holds one or more enemy pieces
	 * closed by an actor piece; any other cell, including BLOCKED past the edge, ends that
	 * direction.
	 */
	public boolean isValidMove(int x, int y, int actor) {
		if (0 != (getCell(x, y) & BLOCKED)) return false;
		int enemy = actor ^ BLOCKED;
		for (int dir = 0; dir < 8; dir++) {
			if (settings.hex && (dir == 1 || dir == 5))
				continue;
			if (getCell(x + DIR_DX[dir], y + DIR_DY[dir]) == enemy) {
				for (int pos = 2; ; pos++) {
					int code = getCell(x + pos * DIR_DX[dir], y + pos * DIR_DY[dir]);
					if (code == actor) 
						return true;
					else if (code != enemy) 
						break;						
				}				
			}
		}
		return false;
	}
	
	public boolean hasValidMove(int color) {
		for (int x = 0; x < boardWidth; x++)
			for (int y = 0; y < boardHeight; y++)
				if (isValidMove(x, y, color))
					return true;

		return false;
	}
	
	/**
	 * Returns whether the seat in lastMove has any move, which applyMove uses to detect passes.
	 */
	public boolean markValidMoves() {
		boolean result = false;
		
		for (int x = 0; x < boardWidth; x++)
			for (int y = 0; y < boardHeight; y++) {
				if (getCell(x, y) == HINT) 
					setCell(x, y, EMPTY);
				if (isValidMove(x, y, lastMove)) {
					result = true;
					setCell(x, y, HINT);
				}
			}
		
		return result;
	}
	
	public void updateScores() {
		PlayerSlot black = players[0];
		PlayerSlot white = players[1];
		white.rank = black.rank = 0;
		for (int x = 0; x < boardWidth; x++)
			for (int y = 0; y < boardHeight; y++) {
				int code = getCell(x, y);
				if (code == BLACK || code == WHITE)
					players[code - 1].rank++;
			}
	}	
	
	public void applyMove(int x, int y, int actor) {
		setCell(x, y, actor);
		int enemy = actor ^ BLOCKED;
		for (int dir = 0; dir < 8; dir++) {
			// Walks over enemy pieces; reaching an actor piece it steps back flipping everything
			// between, and any other cell ends the direction with no flips.
			for (int pos = 1; ; pos++) {
				if (settings.hex && (dir == 1 || dir == 5))
					break;
				int code = getCell(x + pos * DIR_DX[dir], y + pos * DIR_DY[dir]);
				if (code == enemy) {
					continue;
				} else if (code == actor) {
					for (--pos; pos > 0; --pos)
						setCell(x + pos * DIR_DX[dir], y + pos * DIR_DY[dir], actor);
				} 
				break;
			}
		}
		
// Update board rank method
		updateScores();						
		
		advanceSeat();
		
		// A seat without moves passes; if neither can move, the larger count's seat wins, or 0 on
		// a tie, and anti swaps 1 and 2, so 40 to 24 gives 1, or 2 under anti.
		if (!markValidMoves()) {
			advanceSeat();
			if (!markValidMoves()) {
				int sd = players[0].rank > players[1].rank ? 1 
					: players[0].rank < players[1].rank ? 2 : 0;
				if (settings.anti && sd != 0) sd ^= BLOCKED;			
				startSeatTurn(sd);
			}
		}
		markDirty(1040);
	}
	
	protected void beginPlay() {
		super.beginPlay();
		markValidMoves();
		moveLog.setLength(0);		
	}
	
	/**
	 * Column as a letter, row 1-based: x = 2, y = 3 logs c4.
	 */
	public void makeMove(int x, int y) {
		applyMove(x, y, lastMove);
		
		moveLog.append((char) ('a' + x));
		moveLog.append(y + 1);
	}	
	
	public String getMoveText() {
		String type = moveLog.toString();
		moveLog.setLength(0);
		return type;
	}

	/**
	 * Reverses the makeMove encoding, c4 to (2, 3); an unparsable row gives -1 - 1 = -2, off the
	 * grid and so not a hint, and is rejected.
	 */
	public void receiveMove(String msg, String sender) throws SeqMismatchException {
		if (msg.length() < 2)
			throw new SeqMismatchException();
		
		int x = msg.charAt(0) - 'a';
		int y = IntegerFuns.parseInt(msg.substring(1), -1) - 1;
		
		if (!isHint(x, y))
			throw new SeqMismatchException();
			
			
		applyMove(x, y, lastMove);
		if (isSpectator()) 
			moveLog.append(msg);
	}	
	
	/**
	 * Run-length string in row-major order: lowercase letters form a skip count in base
	 * ALPHABET_RADIX, and each digit places that colour. For 1c2, black goes at index 0, c skips
	 * 2, white goes at index 3. A value other than 1 or 2 throws.
	 */
	protected void loadBoard(PropTree tree) throws SeqMismatchException {
		int x, y, tempValue;
		
		for (y = 0; y < boardHeight; y++)
			for (x = 0; x < boardWidth; x++)
				if (cells[x][y] != BLOCKED)
					cells[x][y] = EMPTY;
		
		String data = tree.getString();
		StringCharacterIterator itr = new StringCharacterIterator(data == null ? "" : data);
		
		char c;
		tempValue = 0;
		x = 0;
		c = (data == null || data.length() <= 0) ? StringCharacterIterator.DONE : itr.first();
		while (c != StringCharacterIterator.DONE) {
			if (c >= 'a' && c <= 'z') {
				tempValue = (tempValue * ALPHABET_RADIX + (c - 'a'));
			} else {
				x += tempValue;
				tempValue = 0;
							
				int ox, oy, value;
				ox = x % boardWidth;
				oy = x / boardWidth;
				value = c - '0';
				if (value != BLACK && value != WHITE)
					throw new SeqMismatchException();
					
				setCell(ox, oy, value);
				x++;
			}
			
			c = itr.next();
		}
		
		updateScores();
		if (lastMove == BLACK || lastMove == WHITE)
			markValidMoves();
	}
		
}
