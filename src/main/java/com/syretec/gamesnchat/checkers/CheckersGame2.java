/*
 * Runs a game of checkers on a grid of int cells whose bits carry each piece's colour, king status
 * and move-state flags. lastMove holds the colour of the side to move, and every move test
 * compares piece colours against it. refreshSelection marks which pieces may move, using
 * findBestCaptures and the recursive searchCaptures to rank capture chains under the variant's
 * rules. selectPiece lifts a piece and marks its targets, then moveTo puts it down, removes
 * captured pieces, crowns, continues multi-jumps and writes the move text. Calls must come in that
 * order, and receiveMove replays remote moves the same way, while exportPosition and loadPosition
 * turn the board into a string and back.
 */
package com.syretec.gamesnchat.checkers;

import com.syretec.gamesnchat.Tokenizer;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

import java.text.StringCharacterIterator;
import java.util.Vector;

public class CheckersGame2 extends TableGame {
	/* Each entry of cells[][] holds a piece and its state flags. The low two bits are the piece
	color (0 = empty, 1 or 2 = player), 4 marks a king, 8 a capture flag, 16 a jump in progress,
	32 a selectable piece and 64 a target square.
	bestPaths holds {fromCol, fromRow, toCol, toRow} for the first step of every allowed capture.
	selectedCol, selectedRow are the original position of the piece being moved, while selectedValue
	is that piece's value. */

	public static final int FIRST_PLAYER = 1;
	static final int EMPTY = 0;
	static final int PLAYER_ONE = 1;
	static final int PLAYER_TWO = 2;
	/**
	 * Any off-board square reads as this; its colour bits are neither EMPTY nor a player, so
	 * off-board squares are never open and never an opponent.
	 */
	static final int OFF_BOARD = 3; // used in cellAt()
	/**
	 * Index 0 is (+1,+1), 1 is (+1,-1), 2 is (-1,-1), 3 is (-1,+1); player one's men move along 0
	 * and 3 (y rising), player two's along 1 and 2.
	 */
	static final int[] DX = { 1, 1, -1, -1 }; // x/y deltas of the four diagonals
	static final int[] DY = { 1, -1, -1, 1 };

	public static final int MAX_CELL = 0xff; // 8 bits wide
	public static final int MIN_CELL = 0;
	public static final int COLOR_MASK = 3; // bits for piece type and players
	public static final int PLAYER_MASK = 3;
	public static final int KING_FLAG = 4;
	public static final int CAPTURE_FLAG = 8;
	/**
	 * Clearing masks are ANDed with MAX_CELL so they stay within eight bits; NOT_CAPTURE_FLAG is
	 * 247.
	 */
	public static final int NOT_CAPTURE_FLAG = ~CAPTURE_FLAG & MAX_CELL;
	public static final int JUMP_MARK = 16;
	public static final int NOT_JUMP_MARK = ~JUMP_MARK & MAX_CELL;
	public static final int VALUE_MASK = 31;
	public static final int PIECE_MASK = 31;
	/**
	 * (31 << 5) & 0xff is 224, the bits 32, 64 and 128, which setValueAt keeps while it replaces
	 * the low five value bits.
	 */
	public static final int PIECE_BITS_MASK = (VALUE_MASK << 5) & MAX_CELL;
	public static final int SELECTABLE_FLAG = 32;
	public static final int NOT_SELECTABLE_FLAG = ~SELECTABLE_FLAG & MAX_CELL;
	public static final int TARGETABLE_FLAG = 64;
	public static final int NOT_TARGETABLE_FLAG = ~TARGETABLE_FLAG & MAX_CELL;
	/**
	 * Equals 159, clearing the selectable and target bits in one pass.
	 */
	public static final int CLEAR_SELECT_TARGET_MASK = ~TARGETABLE_FLAG & ~SELECTABLE_FLAG & MAX_CELL;

	public static final int MODE_NONE = 0;
	public static final int MODE_SINGLE = 1;
	public static final int MODE_MULTI = 2;

	public static final int RULE_NONE = 0; // capture rules
	public static final int RULE_MIN_DEPTH = 1;
	public static final int RULE_MAX_PROMOTIONS = 2;
	public static final int RULE_REACHES_KING = 3;
	public static final int RULE_FIRST_CAPTURE = 4;
	public static final int RULE_MAX_DEPTH = 5;

	public CheckersSettings variant;
	private int[][] cells;
	public int selectedCol = -1; // if no piece is selected, these are -1
	public int selectedRow = -1; // and the value is EMPTY.
	public int selectedValue = EMPTY;
	/**
	 * Set by refreshSelection when a scanned piece carries a capture flag, and by moveTo from the
	 * landing square; passTurn is legal only while it is true.
	 */
	public boolean mustCapture;

	private StringBuffer moveBuffer = new StringBuffer();
	Vector bestPaths = new Vector(); // used while scanning for captures
	/**
	 * The measures of the paths now in bestPaths, the bar the next finished chain is ranked
	 * against; they are overwritten each time a path is added.
	 */
	int bestDepth;
	int bestPromotions;
	int bestFirstCapture;
	boolean bestReachesKing;

	private static final int HINT_NONE = 0;
	private static final int HINT_ONE = 1;
	private static final int HINT_TWO = 2;
	private static final int HINT_THREE = 3;

	public CheckersGame2(String inviter, String joiner, boolean justInvited,
			boolean destruct) {
		// The board is built here by notifyChanged, so cells exists before any selection or move
		// call.
		super(2, inviter, joiner, justInvited, destruct);
		variant = (CheckersSettings) CheckersSettings.DEFAULT.copy();
		notifyChanged();
	}

	public GameState saveState() {
		return variant;
	}

	protected void applyState(GameState newState) {
		// The state must be a CheckersSettings or the cast throws ClassCastException.
		variant = (CheckersSettings) newState;
	}

	private int cellAt(int x, int y) {
		// Bounds come from the current variant, so cells must be rebuilt by notifyChanged whenever
		// the board size changes.
		if (x < 0 || x >= variant.boardWidth || y < 0 || y >= variant.boardHeight)
			return OFF_BOARD;
		return cells[x][y];
	}

	protected void setCell(int x, int y, int value) {
		// Writes outside the board are ignored, so callers may compute squares past an edge
		// without checking.
		if (x < 0 || x >= variant.boardWidth || y < 0 || y >= variant.boardHeight)
			return;
		cells[x][y] = value;
	}

	private void maskCells(int mask) { // every playable square
		for (int y = 0; y < variant.boardHeight; y++) {
			// Starting x at y & 1 and stepping by two visits only squares where x and y share
			// parity, the playable squares.
			for (int x = y & 1; x < variant.boardWidth; x += 2) {
				cells[x][y] &= mask;
			}
		}
	}

	public static int colorOf(int cell) {
		return (cell & COLOR_MASK);
	}

	private int colorAt(int x, int y) {
		return (cellAt(x, y) & COLOR_MASK);
	}

	private int maskedValueAt(int x, int y) {
		return (cellAt(x, y) & VALUE_MASK);
	}

	private void setValueAt(int x, int y, int value) {
		// Keeps the upper flag bits and replaces the low five, so writing 0 empties the square but
		// leaves its select and target flags.
		setCell(x, y, (cellAt(x, y) & PIECE_BITS_MASK) | value);
	}

	protected int getPieceValue(int x, int y) {
		return (VALUE_MASK & cellAt(x, y));
	}

	public static boolean hasCaptureFlag(int cell) {
		return (cell & CAPTURE_FLAG) != 0;
	}

	private boolean hasCaptureFlagAt(int x, int y) {
		return (cellAt(x, y) & CAPTURE_FLAG) != 0;
	}

	public boolean canCaptureAt(int x, int y) {
		// A capture flag on an empty square does not count.
		return (hasCaptureFlagAt(x, y) && colorAt(x, y) > 0);
	}
	private void setCaptureFlag(int x, int y) {
		setCell(x, y, (cellAt(x, y) | CAPTURE_FLAG));
	}

	private void clearCaptureFlags() {
		for (int y = 0; y < variant.boardHeight; y++) {
			for (int x = y & 1; x < variant.boardWidth; x += 2) {
				// Only occupied squares lose the flag; flags on empty playable squares stay.
				if (colorAt(x, y) > EMPTY) {
					cells[x][y] &= NOT_CAPTURE_FLAG;
				}
			}
		}
	}

	public static boolean hasKingFlag(int cell) {
		return (cell & KING_FLAG) != 0;
	}

	private boolean hasKingFlagAt(int x, int y) {
		return (cellAt(x, y) & KING_FLAG) != 0;
	}

	private boolean isOpenSquare(int x, int y) {
		// Off-board squares are never open, which stops every diagonal scan at the edge.
		return (cellAt(x, y) & COLOR_MASK) == EMPTY;
	}

	protected boolean isSelectable(int x, int y) {
		return (cellAt(x, y) & SELECTABLE_FLAG) != 0;
	}

	private void setSelectable(int x, int y) {
		setCell(x, y, (cellAt(x, y) | SELECTABLE_FLAG));
	}

	private void clearSelectableFlags() {
		maskCells(CLEAR_SELECT_TARGET_MASK);
	}

	protected boolean isTargetable(int x, int y) {
		return (cellAt(x, y) & TARGETABLE_FLAG) != 0;
	}

	private void setTargetable(int x, int y) {
		setCell(x, y, (cellAt(x, y) | TARGETABLE_FLAG));
	}

	private void clearTargetable() {
		maskCells(NOT_TARGETABLE_FLAG);
	}

	private void setJumpMark(int x, int y) {
		setCell(x, y, (cellAt(x, y) | JUMP_MARK));
	}

	private boolean isJumpMarked(int x, int y) {
		return (cellAt(x, y) & JUMP_MARK) != 0;
	}

	private void clearJumpMark(int x, int y) {
		setCell(x, y, (cellAt(x, y) & NOT_JUMP_MARK));
	}

	private void setKing(int x, int y) {
		setCell(x, y, cellAt(x, y) | KING_FLAG);
	}

	private void initSquare(int x, int y, int value) {
		setCell(x, y, value);
		// On an even-by-even board the twin is the half-turn square, so (0,0) on 8x8 pairs with
		// (7,7). With odd width the column shifts right by one, wrapping into the next row, and
		// (0,0) on 9x8 pairs with (1,7), still playable. Otherwise only the row is mirrored.
		if (variant.boardWidth % 2 == 0 && variant.boardHeight % 2 == 0) {
			x = variant.boardWidth - x - 1;
		} else if (variant.boardWidth % 2 == 1 && variant.boardHeight % 2 == 0) {
			x = (x + 1) % variant.boardWidth;
			if (x == 0)
				y++;
		} // mirrored square for the other player
		// XOR with 3 swaps colours 1 and 2, so each player-one piece gets a player-two twin.
		setCell(x, variant.boardHeight - y - 1, (value ^ COLOR_MASK));
	}

	public void storePosition() {
		// notifyChanged rebuilds the board from variant.layout, so a saved custom layout replaces
		// the default rows.
		if (variant.customLayout)
			variant.layout = exportPosition();
	}

	protected boolean isSelectableAt(int x, int y) {
		return isSelectable(x, y);
	}
	
	private void refreshSelection() {
		int x = 0;
		int y = 0;
		boolean jumpMarked = false;
		boolean hasOwnPieces = false;
		boolean moved = false;
		mustCapture = false;
		// The scan stops at the first jump-marked square, leaving x,y on the piece that is
		// mid-jump; capture flags are only seen on squares scanned before it.
		outer: for (y = 0; y < variant.boardHeight; y++) {
			for (x = y & 1; x < variant.boardWidth; x += 2) {
				if (canCaptureAt(x, y)) mustCapture = true;
				if (isJumpMarked(x, y)) {
					jumpMarked = true;
					break outer;
				}
			}
		}
		if (variant.captureRequired != 0) {
			// x,y matter only when jumpMarked; otherwise every own piece is searched.
			findBestCaptures(jumpMarked, x, y);
		}

		if (!jumpMarked) {
			// Under forced capture with a capture available, only the starting squares of the best
			// paths become selectable.
			if (variant.captureRequired == 1 && bestPaths.size() > 0) {
				int[] jump;
				for (int i = 0; i < bestPaths.size(); i++) {
					jump = (int[]) bestPaths.elementAt(i);
					setSelectable(jump[0], jump[1]);
					moved = true;
					hasOwnPieces = true;
				}
			} else {
				for (int countY = 0; countY < variant.boardHeight; countY++) {
					for (int countX = countY & 1; countX < variant.boardWidth; countX += 2) {
						// An own piece is selectable when any one direction allows a step or a
						// capture.
						if (colorAt(countX, countY) == lastMove) {
							hasOwnPieces = true;
							for (int dir = 0; dir < 4; dir++) {
								if (canMoveDirection(countX, countY, dir, hasKingFlagAt(countX, countY))) {
									setSelectable(countX, countY);
									moved = true;
									break;
								}
							}
						}
					}
				}
			}
		} else {
			// Mid-jump, only the jumping piece may move.
			setSelectable(x, y);
			moved = true;
			hasOwnPieces = true;
		}

		if (!moved) {
			// With suicide set and no own pieces left the turn stays with lastMove; otherwise it
			// passes to the next occupied seat.
			startSeatTurn(variant.suicide && !hasOwnPieces ? lastMove
					: nextOccupiedSeat(lastMove));
		}
	}

	private boolean canMoveDirection(int x, int y, int dir, boolean isKing) {
		return jumpStepResult(x, y, dir, isKing) != 0;
	}

	/**
	 * Returns 1 for a step onto the open adjacent square, 2 for a capture landing two squares
	 * away, 0 otherwise; men step only in their forward directions, kings in all four.
	 */
	private int jumpStepResult(int x, int y, int dir, boolean isKing) {
		if (isOpenSquare(x + DX[dir], y + DY[dir])) {
			if (isKing
					|| (lastMove != PLAYER_ONE || dir != 1 && dir != 2)
					&& (lastMove != PLAYER_TWO || dir != 0 && dir != 3))
				return 1;
		} else {
			int cell = cellAt(x + DX[dir], y + DY[dir]);
			// A capture needs an opponent piece, which must not be a king unless manCaptureKing, a
			// forward direction unless manCaptureBack, and an open square beyond.
			if ((cell & COLOR_MASK) == (lastMove ^ COLOR_MASK)
					&& (isKing || variant.manCaptureKing || (cell & KING_FLAG) == 0)
					&& (isKing || variant.manCaptureBack || (lastMove != PLAYER_ONE || dir != 1
							&& dir != 2)
							&& (lastMove != PLAYER_TWO || dir != 0 && dir != 3))) {
				if (isOpenSquare(x + 2 * DX[dir], y + 2 * DY[dir]))
					return 2;
			}
		}
		return 0;
	}

	/* Collects the capture paths allowed by the capture rules, either for all pieces of the
	player to move or for the piece that is in the middle of a multi-jump. */
	private void findBestCaptures(boolean jumpMarked, int x, int y) {
		// Reset before each search, since searchCaptures only appends to and trims the list.
		bestPaths.setSize(0);
		bestFirstCapture = 0;
		bestPromotions = 0;
		bestDepth = 0;
		bestReachesKing = false;
		if (!jumpMarked) {
			for (int countY = 0; countY < variant.boardHeight; countY++) {
				for (int countX = countY & 1; countX < variant.boardWidth; countX += 2) {
					if (colorAt(countX, countY) == lastMove) {
						boolean isKing = hasKingFlagAt(countX, countY);
						// big and king both start as the piece's king status; king may become true
						// during the search while big stays fixed.
						searchCaptures(null, countX, countY, 0, 0, 0, 0, 0, isKing,
								isKing);
					}
				}
			}
		} else { // jump in progress
			boolean isKing = hasKingFlagAt(x, y);
			searchCaptures(null, x, y, 0, 0, 0, 0, 0, isKing, isKing);
		}
	}

	/**
	 * Depth-first search of capture chains. jumps is shared down the recursion, with slots 0-1 the
	 * start and 2-3 the first landing, set at depth 1, and a clone is stored when a chain ends.
	 * (x,y) is the current square and (oldX,oldY) the piece just taken to reach it.
	 */
	private void searchCaptures(int[] jumps, int x, int y, int oldX, int oldY,
			int depth, int promos, int firstCapture, boolean big, boolean king) {
		boolean capped = false;
		int dir;
		int plus = 1;
		int toX = 0;
		int toY = 0;
		int capX;
		int capY;
		int cell = 0;
		int opponent = lastMove ^ COLOR_MASK;
		if (jumps == null) {
			jumps = new int[4];
			jumps[0] = x;
			jumps[1] = y;
		}
		if (depth > 0) {
			if (depth == 1) {
				jumps[2] = x; // first landing square
				jumps[3] = y;
			}
			// promos counts captured kings, and firstCapture keeps the depth at which the first
			// king was taken, 0 if none.
			cell = maskedValueAt(oldX, oldY);
			if ((cell & KING_FLAG) != 0) {
				promos++;
				if (firstCapture == 0)
					firstCapture = depth;
			}
			// With its colour zeroed the piece is no longer an opponent, so it cannot be taken
			// twice in one chain; it is put back after the recursion.
			setValueAt(oldX, oldY, 0); // temporarily remove captured piece
			// With flybyCrowning, touching the far row mid-chain lets the later jumps use king
			// moves.
			if (variant.flybyCrowning
					&& (lastMove == PLAYER_ONE && y == variant.boardHeight - 1 || lastMove == PLAYER_TWO
							&& y == 0))
				king = true;
			if (hasKingFlagAt(x, y))
				king = true;
		}
		// Below the root a chain continues only with repeatCapture and when the landing square has
		// no capture flag.
		if (depth == 0 || variant.repeatCapture && !hasCaptureFlagAt(x, y)) {
			depth++; // legal capture; keep looking for more
			if (king && variant.flyingKings) {
				/* king in flying Kings play; search entire diagonals */
				for (dir = 0; dir < 4; dir++) {
					// Skips the open run; toX,toY end on the first occupied or off-board square.
					for (plus = 1; isOpenSquare(toX = x + plus * DX[dir], toY = y
							+ plus * DY[dir]); plus++)
						;
					if (colorAt(toX, toY) == opponent) {
						/* land on any open square beyond the captured piece */
						for (plus++; isOpenSquare(capX = x + plus * DX[dir], capY = y
								+ plus * DY[dir]); plus++) {
							capped = true;
							searchCaptures(jumps, capX, capY, toX, toY, depth, promos,
									firstCapture, big, king);
						}
					}
				}
			} else {
				/* not in flying Kings game or maybe not king */
				for (dir = 0; dir < 4; dir++) {
					if (jumpStepResult(x, y, dir, king) == 2) {
						toX = x + 2 * DX[dir];
						toY = y + 2 * DY[dir];
						capped = true;
						capX = x + DX[dir];
						capY = y + DY[dir];
						searchCaptures(jumps, toX, toY, capX, capY, depth, promos,
								firstCapture, big, king);
					}
				}
			}
			// Restores depth so the ranking below sees this square's chain length.
			depth--;
		}
		if (depth > 0) {
			/* backtrack and restore captured piece at (oldX,oldY) */
			setValueAt(oldX, oldY, cell);
		}
		// A square with no further capture ends a chain of depth captures, which is ranked against
		// bestPaths.
		if (!capped && depth > 0) {
			// captureRules[0..3] act in order as tie-breakers, and rule 4 is tested first so index
			// 4 is never read. A better value empties the list and the next pass adds the path, a
			// worse one drops it, an equal one moves on. With RULE_MIN_DEPTH first and the rest
			// NONE, a best depth of 2 and a new chain of depth 3 clear the list and the chain is
			// added with bestDepth 3; a later depth-2 chain is dropped.
			for (int rule = 0; rule < 5; rule++) {
				if (rule == 4 || bestPaths.size() == 0
						|| variant.captureRules[rule] == RULE_NONE) {
					/* no previous capture or no more criteria; add the capture to the list */
					bestPaths.addElement(jumps.clone());
					bestDepth = depth;
					bestPromotions = promos;
					bestFirstCapture = firstCapture;
					bestReachesKing = big;
					break;
				} else if (variant.captureRules[rule] == RULE_MAX_DEPTH) {
					// Here a deeper chain is dropped and a shallower one replaces the list.
					if (depth > bestDepth)
						break;
					if (depth < bestDepth)
						bestPaths.setSize(0);
				} else if (variant.captureRules[rule] == RULE_MIN_DEPTH) {
					// Here a shorter chain is dropped and a longer one replaces the list.
					if (depth < bestDepth)
						break;
					if (depth > bestDepth)
						bestPaths.setSize(0);
				} else if (variant.captureRules[rule] == RULE_MAX_PROMOTIONS) {
					if (promos < bestPromotions)
						break;
					if (promos > bestPromotions)
						bestPaths.setSize(0);
				} else if (variant.captureRules[rule] == RULE_FIRST_CAPTURE) {
					// Favours the chain that takes a king at the smallest depth; a chain taking no
					// king loses to one that takes any.
					if (bestFirstCapture != 0 && (firstCapture == 0 || firstCapture > bestFirstCapture))
						break;
					if (firstCapture != 0 && (bestFirstCapture == 0 || firstCapture < bestFirstCapture))
						bestPaths.setSize(0);
				} else if (variant.captureRules[rule] == RULE_REACHES_KING) {
					// big is the piece's king status at the root, so chains started by a king
					// outrank those started by a man.
					if (!big && bestReachesKing)
						break;
					if (big && !bestReachesKing)
						bestPaths.setSize(0);
				}
			}
		}
	}

	public void markTargets(int x, int y) {
		/* identify where (x,y) wants to go and mark them as targets */
		if (variant.captureRequired == 1 && bestPaths.size() > 0) {
			for (int i = 0; i < bestPaths.size(); i++) {
				int[] jump = (int[]) bestPaths.elementAt(i);
				if (jump[0] == x && jump[1] == y) {
					setTargetable(jump[2], jump[3]);
				}
			}
		} else {
			boolean king = hasKingFlagAt(x, y);
			for (int dir = 0; dir < 4; dir++) {
				if (king && variant.flyingKings) {
					/* king in flying king option */
					int i;
					// The flying king may stop on any open square along the diagonal, and beyond
					// one opponent piece on any open square past it.
					for (i = 1; isOpenSquare(x + i * DX[dir], y + i * DY[dir]); i++)
						setTargetable(x + i * DX[dir], y + i * DY[dir]);
					if (colorAt(x + i * DX[dir], y + i * DY[dir]) == (lastMove ^ COLOR_MASK)) {
						for (i++; isOpenSquare(x + i * DX[dir], y + i * DY[dir]); i++)
							setTargetable(x + i * DX[dir], y + i * DY[dir]);
					}
				} else {
					/* not king in flying king game, or man */
					int canStep = jumpStepResult(x, y, dir, king);
					if (canStep > 0)
						setTargetable(x + canStep * DX[dir], y + canStep * DY[dir]);
				}
			}
		}
	}

	private boolean hasFollowUpJump(int x, int y) { // used when repeatCapture is set
		boolean king = hasKingFlagAt(x, y);
		// Unlike markTargets, a flying king here needs only the one square right behind the
		// opponent piece to be open.
		if (variant.flyingKings && king) {
			/* king in flying king option; check entire diagonals */
			for (int dir = 0; dir < 4; dir++) {
				int i = 1;
				while (isOpenSquare(x + i * DX[dir], y + i * DY[dir]))
					i++;
				if (colorAt(x + i * DX[dir], y + i * DY[dir]) == (lastMove ^ COLOR_MASK)) {
					if (isOpenSquare(x + (i + 1) * DX[dir], y + (i + 1) * DY[dir])) {
						return true;
					}
				}
			}
		} else {
			for (int dir = 0; dir < 4; dir++) {
				if (jumpStepResult(x, y, dir, king) == 2)
					return true;
			}
		}
		return false;
	}

	public void selectPiece(int x, int y) {
		// Targets are marked before the piece is lifted; selectedValue carries its king and jump
		// bits until moveTo puts it down.
		markTargets(x, y);
		selectedCol = x;
		selectedRow = y;
		selectedValue = maskedValueAt(x, y);
		setValueAt(x, y, EMPTY); // temporarily lift from board
	}

	public boolean moveTo(int tx, int ty) { // return true if it was legal
		boolean multi;
		boolean captured = false;
		// A rejected target puts the piece back and clears targets, but selectable flags stay, so
		// the player may pick again.
		if (!isTargetable(tx, ty)) { // not a legal target
			setValueAt(selectedCol, selectedRow, selectedValue);
			selectedValue = EMPTY;
			clearTargetable();
			return false;
		}
		int dx = tx - selectedCol;
		int dy = ty - selectedRow;
		// Maps the diagonal to a direction index: (2,5) to (4,3) gives dx 2, dy -2, so dir 1.
		int dir = (dx == dy ? 0 : 1) + (dx < 0 ? 2 : 0);
		// Every square between origin and target is emptied; any piece found there makes the move
		// a capture, which covers a flying king jumping from a distance.
		for (int i = 1; selectedCol + i * DX[dir] != tx; i++) {
			if (!isOpenSquare(selectedCol + i * DX[dir], selectedRow + i * DY[dir])) {
				captured = true;
			}
			setValueAt(selectedCol + i * DX[dir], selectedRow + i * DY[dir], EMPTY);
		}
		setValueAt(tx, ty, selectedValue | getPieceValue(tx, ty));
		// With captureRequired 2, a move that is not the first step of a best path flags every
		// other piece that had a best capture, and the landing square too when the moved piece
		// started a best path but took another landing.
		if (variant.captureRequired == 2) {
			boolean difPathsFrom = bestPaths.size() > 0;
			boolean moveIsCapture = false;
			int[] jump;
			for (int i = 0; i < bestPaths.size(); i++) {
				jump = (int[]) bestPaths.elementAt(i);
				if (jump[0] == selectedCol && jump[1] == selectedRow) {
					moveIsCapture = true;
					if (jump[2] == tx && jump[3] == ty)
						difPathsFrom = false;
				}
			}
			if (difPathsFrom) {
				for (int i = 0; i < bestPaths.size(); i++) {
					jump = (int[]) bestPaths.elementAt(i);
					if (jump[0] != selectedCol || jump[1] != selectedRow) {
						setCaptureFlag(jump[0], jump[1]);
					}
				}
				if (moveIsCapture) {
					setCaptureFlag(tx, ty);
				}
			}
		}
		// A flagged landing square sets mustCapture, which stops a multi-jump and the selection
		// refresh, so a pass comes next.
		mustCapture = hasCaptureFlagAt(tx, ty);
		clearSelectableFlags();
		// The move goes on as a multi-jump only after a capture, with repeatCapture, and when
		// another jump is open from the landing square.
		multi = captured && variant.repeatCapture && !mustCapture
				&& hasFollowUpJump(tx, ty);
		// Without flybyCrowning, a man crossing the far row mid-chain is crowned only if the chain
		// ends there.
		if (!multi || variant.flybyCrowning) {
			if (lastMove == PLAYER_ONE && ty == variant.boardHeight - 1 || lastMove == PLAYER_TWO
					&& ty == 0) {
				setKing(tx, ty);
			}
		}
		if (multi) {
			// The jump mark makes refreshSelection keep the turn on this piece; the seat does not
			// change.
			setJumpMark(tx, ty);
			refreshSelection();
		} else {
			advanceSeat();
			// The mark came along in selectedValue from the earlier square and is cleared once the
			// chain is over.
			clearJumpMark(tx, ty);
			if (!mustCapture) {
				refreshSelection();
			}
		}
		moveBuffer.setLength(0);
		// Column as a letter from 'A', row counted from 1. A move from (2,5) to (3,4) reads
		// "C6-D5", the form receiveMove parses.
		moveBuffer.append((char) (65 + selectedCol));
		moveBuffer.append(selectedRow + 1);
		moveBuffer.append('-');
		moveBuffer.append((char) (65 + tx));
		moveBuffer.append(ty + 1);
		return true;
	}

	public boolean passTurn(int x, int y) { // returns true if it was legal
		// Legal only while mustCapture holds; a flagged piece at (x,y) is removed, and in any case
		// all capture flags are cleared and the selection recomputed. The move text is one square,
		// such as C6 for (2,5), which receiveMove reads as a pass.
		if (!mustCapture) {
			return false;
		}
		if (canCaptureAt(x, y)) {
			setCell(x, y, EMPTY);
		}
		mustCapture = false;
		clearCaptureFlags();
		refreshSelection();
		moveBuffer.setLength(0);
		moveBuffer.append((char) (65 + x));
		moveBuffer.append(y + 1);
		return true;
	}

	protected void notifyChanged() {
		// Rebuilds cells at the current size, dropping all flags; the default fills boardHeight /
		// 2 - 1 rows per side, three on an 8-high board, player one from row 0, each mirrored by
		// initSquare for player two.
		cells = new int[variant.boardWidth][variant.boardHeight];
		if (variant.layout == null) {
			int rows = variant.boardHeight / 2 - 1;
			for (int y = 0; y < rows; y++) {
				for (int x = y & 1; x < variant.boardWidth; x += 2) {
					initSquare(x, y, PLAYER_ONE);
				}
			}
		} else {
			loadPosition(variant.layout);
		}
	}

	protected void beginPlay() {
		state = 3;
		// From here on lastMove holds the colour to move, and the selection is computed for it at
		// once.
		lastMove = variant.whiteStart ? PLAYER_ONE : PLAYER_TWO;
		markDirty(DIRTY_ALL);
		updateClocks();
		mustCapture = false;
		refreshSelection();
	}

	public void receiveMove(String pos, String posNext) throws SeqMismatchException {
		// Parses "C6-D5" as (2,5) to (3,4); a token without row digits such as "C" fails parseInt
		// and is reported as SeqMismatchException, as is a source square that is not selectable.
		Tokenizer tokenizer = new Tokenizer(pos, "-");
		String pair;
		int sourceX, sourceY;
		int targetX, targetY;
		if (!tokenizer.hasMoreTokens() || (pair = tokenizer.nextToken()).length() == 0) {
			throw new SeqMismatchException();
		}
		sourceX = pair.charAt(0) - 65;
		try {
			sourceY = Integer.parseInt(pair.substring(1)) - 1;
		} catch (NumberFormatException e) {
			throw new SeqMismatchException();
		}
		if (tokenizer.hasMoreTokens() && (pair = tokenizer.nextToken()).length() != 0) {
			targetX = pair.charAt(0) - 65;
			try {
				targetY = Integer.parseInt(pair.substring(1)) - 1;
			} catch (NumberFormatException e) {
				throw new SeqMismatchException();
			}
			if (!isSelectable(sourceX, sourceY)) {
				throw new SeqMismatchException();
			}
			// Uses the same selectPiece and moveTo path as local play, so flags, capture state and
			// move text stay in step; moveTo's result is not checked.
			selectPiece(sourceX, sourceY);
			moveTo(targetX, targetY);
		} else { // it's a pass
			passTurn(sourceX, sourceY);
		}
		markDirty(16);
	}

	public String getMoveText() {
		return moveBuffer.toString();
	}

	public String exportPosition() {
		// Run-length encodes playable squares in scan order, writing each piece as 'A' plus its
		// five value bits after any pending run, so a player-one man is B and a player-two king G;
		// trailing empties are not written.
		int empties = 0; // run of empty squares
		StringBuffer str = new StringBuffer();
		int value;
		for (int y = 0; y < variant.boardHeight; y++) {
			for (int x = y & 1; x < variant.boardWidth; x += 2) {
				value = getPieceValue(x, y);
				if (value == EMPTY) {
					empties++;
				} else {
					empties = appendBase26(str, empties);
					str.append((char) (65 + value));
				}
			}
		}
		return str.toString();
	}

	/* Lower-case letters encode a run of empty squares, upper-case letters a piece value. */
	public void loadPosition(String layout) {
		StringCharacterIterator iterator = new StringCharacterIterator(layout);
		int empties = 0;
		char value = (char) (0xffff);
		int x = 0, y = 0;
		boolean tileJustDealt = false;
		if (layout != null && layout.length() > 0) {
			value = iterator.first();
		}
		// The iterator returns 0xffff, CharacterIterator.DONE, past the end.
		while (value != 0xffff) {
			if (value < 'a' || value > 'z') {
				// After a placed tile the cursor steps once more to leave it: on an 8-wide board
				// "BcB" places B at (0,0), reads a run of 2, then steps three playable squares to
				// (6,0).
				empties += (tileJustDealt ? 1 : 0);
				while (empties > 0) {
					/* step to the next playable square */
					x++;
					if (x == variant.boardWidth) {
						x = 0;
						y++;
					}
					// Only squares where x and y share parity count, matching exportPosition's
					// order.
					if ((x ^ y) % 2 == 0)
						empties--;
				}
				// Any other character outside a-z uses up a square but places nothing.
				if (value >= 'A' && value <= 'Z') {
					setCell(x, y, (value - 65));
				}
				tileJustDealt = true;
			} else {
				// Consecutive lower-case letters form one run length, most significant digit
				// first.
				empties *= TableGame.ALPHABET_RADIX;
				empties += value - 'a';
			}
			value = iterator.next();
		}
	}

	protected void loadBoard(PropTree move4) throws SeqMismatchException {
		String posNext = move4.getString();
		if (posNext == null)
			throw new SeqMismatchException();
		// Clears every playable square to 0 so the loaded position starts from a board without
		// flags; the array size is kept.
		maskCells(MIN_CELL);
		loadPosition(posNext);
		// Selection is recomputed only while lastMove holds a colour; on a result (30x) it would
		// find no movable piece and overwrite the result.
		if (lastMove == PLAYER_ONE || lastMove == PLAYER_TWO)
			refreshSelection();
	}
}
