/*
 * Implements a two-seat chess variant board for a table game. Each square is one int that packs up
 * to two piece types, a king bit, mark bits, an owner and short-lived move marks, and eleven
 * Vectors hold drop lists, capture lists, derived lists, promotion choices and a setup palette.
 * notifyChanged builds the opening board from the settings or from a stored layout string, and
 * encodeBoard and loadPosition turn the board and lists into compact text and back. A move starts
 * with selectPiece or selectFromList, which lift the piece and mark legal targets by trial
 * placement through classifyTarget. It ends with moveTo, which applies captures, castling, en
 * passant and piece swaps and may wait for choosePromotion before the turn passes. updateCheck
 * then prunes drop lists, sets inCheck and hands the turn on, and receiveMove replays the text
 * that appendMove and getMoveText produce.
 */
package com.syretec.gamesnchat.chess;

import com.syretec.gamesnchat.Tokenizer;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

import java.text.StringCharacterIterator;
import java.util.Vector;

/**
 * lastMove holds the seat to move, or SPECTATOR_SEAT while both seats drop at once; currentSeat is
 * the local seat and players holds both seats' away flags.
 */
public class ChessBoard extends TableGame {
    public static final int GAME_TYPE = 1;

    /**
     * Pawn step tables are indexed together: entries 0 and 1 are the two forward diagonals, 2 is
     * the single forward step and 3 the double step. Row 0 of pawnRowSteps is for owner 1, who
     * moves toward higher rows, and row 1 is for owner 2.
     */
    static final int[] orthDx = {-1, 1, 0, 0};
    static final int[][] pawnRowSteps = {{1, 1, 1, 2}, {-1, -1, -1, -2}};
    /**
     * Eight neighbour offsets for king steps. The rook and bishop tables are unit ray directions
     * multiplied by the step count, and the knight table lists all eight leaps.
     */
    static final int[] kingDx = {0, 1, 1, 1, 0, -1, -1, -1};
    static final int[] kingDy = {1, 1, 0, -1, -1, -1, 0, 1};
    static final int[] rookDx = {0, 1, 0, -1};
    static final int[] rookDy = {1, 0, -1, 0};
    static final int[] bishopDx = {1, 1, -1, -1};
    static final int[] bishopDy = {1, -1, -1, 1};
    static final int[] knightDx = {1, 2, 2, 1, -1, -2, -2, -1};
    static final int[] knightDy = {2, 1, -1, -2, -2, -1, 1, 2};

    /**
     * getCell returns this for any coordinate outside the board. Because it is part of FREE_MASK,
     * every ray scan stops at the edge, and because its owner bits are zero an edge never counts
     * as a piece of either side.
     */
    public static final int OFF_BOARD = 0x8000;
    public static final int ALL_BITS = 0xffff;

    public static final int PIECE_NONE = 0;
    public static final int PIECE_PAWN = 1;
    public static final int PIECE_KNIGHT = 2;
    public static final int PIECE_BISHOP = 3;
    public static final int PIECE_ROOK = 4;
    public static final int PIECE_QUEEN = 5;
    public static final int PIECE_CODE_6 = 6;
    /**
     * Cell layout from low to high: bits 0-2 primary piece, bit 3 king, bits 4-6 secondary piece,
     * bit 7 FLAG_CASTLE, bit 8 en passant, bit 9 moved, bits 10-11 owner and bits 12-15 move
     * marks. For example 0x0625 is owner 1, moved, secondary 2 and primary 5.
     */
    public static final int PIECE_MASK = 0x0007;
    public static final int PIECE_CLEAR = ALL_BITS ^ PIECE_MASK;

    public static final int FLAG_KING = 0x0008;

    public static final int SECOND_PIECE_MASK = 0x0070;
    public static final int SECOND_PIECE_CLEAR = ALL_BITS ^ SECOND_PIECE_MASK;
    public static final int SECOND_PIECE_SHIFT = 4;

    /**
     * The low seven bits hold both piece fields plus the king bit; resolveSwap exchanges exactly
     * these bits between the capturer and the captured piece.
     */
    public static final int LOW7_MASK = 0x007f;
    public static final int LOW7_CLEAR = ALL_BITS ^ LOW7_MASK;
    public static final int FLAG_CASTLE = 0x0080;
    public static final int CASTLE_CLEAR = ALL_BITS ^ FLAG_CASTLE;
    public static final int FLAG_EN_PASSANT = 0x0100;
    public static final int EN_PASSANT_CLEAR = ALL_BITS ^ FLAG_EN_PASSANT;

    /**
     * isEmptyCell tests these nine bits, so a cell that holds only an owner or the moved flag
     * still counts as empty and encodeBoard skips it.
     */
    public static final int LOW9_MASK = 0x01ff;
    public static final int FLAG_MOVED = 0x0200;

    public static final int OWNER_MASK = 0x0c00;
    public static final int OWNER_SHIFT = 10;
    public static final int OWNER_ONE = 0x0400;
    public static final int OWNER_TWO = 0x0800;
    public static final int OWNER_CLEAR = ALL_BITS ^ OWNER_MASK;

    /**
     * A cell is free, meaning ray scans and castling walks pass through it, when it has no owner
     * and lies on the board; en passant and FLAG_CASTLE marks do not block.
     */
    public static final int FREE_MASK = OWNER_MASK | OFF_BOARD;

    /**
     * Selection sets these marks and clearMoveMarks or clearJumpMarks wipes them. MARK_JUMP and
     * MARK_CHAIN are always set together with MARK_MOVE, so isMoveTarget alone tells moveTo
     * whether a square is reachable.
     */
    public static final int MARK_MOVE = 0x1000;
    public static final int MARK_JUMP = 0x2000;
    public static final int MARK_CHAIN = 0x4000;
    public static final int MARK_DOUBLE = 0x8000;
    public static final int MOVE_MARKS_KEEP = ALL_BITS ^ MARK_MOVE ^ MARK_JUMP ^ MARK_CHAIN ^ MARK_DOUBLE;

    /**
     * KIND_ONE and KIND_TWO serve throughout as seat numbers, owner values, list indices and plain
     * 1 and 2 in arithmetic; owner ^ 3 flips between them.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;

    public static final int LAY_NONE = 0;
    public static final int LAY_ONE = 1;
    public static final int LAY_TWO = 2;
    public static final int LAY_THREE = 3;
    public static final int LAY_FOUR = 4;
    public static final int LAY_FIVE = 5;

    public static final int MODE_OFF = 0;
    public static final int BOTH_SIDES = 100;
    public static final int MODE_TWO = 2;

    public static final int PROMO_NONE = 0;
    public static final int PROMO_ONE = 1;
    public static final int PROMO_TWO = 2;

    public static final int ZONE_NONE = 0;
    public static final int ZONE_ONE = 1;
    public static final int ZONE_TWO = 2;
    public static final int ZONE_THREE = 3;
    public static final int ZONE_FOUR = 4;

    public static final int CAPTURE_NONE = 0;
    public static final int CAPTURE_ONE = 1;
    public static final int CAPTURE_TWO = 2;
    public static final int CAPTURE_THREE = 3;
    public static final int CAPTURE_FOUR = 4;

    public static final int DIR_NONE = 0;
    public static final int DIR_ONE = 1;
    public static final int DIR_TWO = 2;
    public static final int DIR_THREE = 3;

    /**
     * Zone values for drop rules. The rank values pick fixed ranks counted from the seat's own
     * edge, ZONE_HALF picks the own half and ZONE_LAST picks every row except the two edge rows;
     * markTargetRows turns each value into a row range.
     */
    public static final int ZONE_ANY = 0x00;
    public static final int ZONE_RANK_ONE = 0x10;
    public static final int ZONE_RANK_TWO = 0x20;
    public static final int ZONE_RANK_THREE = 0x40;
    public static final int ZONE_RANKS_ONE_TWO = ZONE_RANK_ONE | ZONE_RANK_TWO;
    public static final int ZONE_RANKS_TWO_THREE = ZONE_RANK_TWO | ZONE_RANK_THREE;
    public static final int ZONE_HALF = 0x0100;
    public static final int ZONE_PAIR = 0x0300;
    public static final int ZONE_PAIR_ALT = 0x0500;
    public static final int ZONE_LAST = 0x0800;

    /**
     * With FLAG_PARITY set, markTargetRows keeps only squares where (row ^ col) & 1 equals (zone |
     * seat) & 1. FLAG_LAST_FOUR therefore gives seat 1 and seat 2 opposite square colours, while
     * FLAG_LAST_FIVE gives both the same colour.
     */
    public static final int FLAG_PARITY = 0x0004;
    public static final int FLAG_LAST_FOUR = ZONE_LAST | FLAG_PARITY;
    public static final int FLAG_LAST_FIVE = ZONE_LAST | FLAG_PARITY | 1;

    public static final int TARGET_FOUR = 4;
    public static final int TARGET_FIVE = 5;

    /**
     * As a doubleJump value this lets a pawn double-step from any square.
     */
    public static final int SPECIAL_MARK = 0x8000;

    public static final int SIDE_NONE = 0;
    public static final int SIDE_ONE = 1;
    public static final int SIDE_TWO = 2;
    public static final int SIDE_THREE = 3;

    /**
     * CODE_3 to CODE_10 are used as pieceLists indices: 3 and 4 are per-seat lists that feed the
     * derived lists, 5 and 6 capture lists, 7 and 8 derived lists, 9 promotion choices and 10 the
     * setup palette.
     */
    protected static final int CODE_0 = 0;
    protected static final int CODE_1 = 1;
    protected static final int CODE_1B = 1;
    protected static final int CODE_2 = 2;
    protected static final int CODE_3 = 3;
    protected static final int CODE_4 = 4;
    protected static final int CODE_5 = 5;
    protected static final int CODE_6 = 6;
    protected static final int CODE_7 = 7;
    protected static final int CODE_8 = 8;
    protected static final int CODE_9 = 9;
    protected static final int CODE_10 = 10;
    protected static final int CODE_0B = 0;
    protected static final int CODE_2B = 2;
    protected static final int CODE_4B = 4;
    protected static final int CODE_6B = 6;

    /**
     * notifyChanged reads a window of boardWidth entries from this table for the back rank,
     * forward or reversed. Entries may carry secondary-piece and FLAG_CASTLE bits, which are
     * stripped when hybrid or chameleon is off.
     */
    public static final int[] initialLayout = {
            4, 37, 66, 35, 4, 2, 3, 5, 8, 0x83, 0x82, 0x84, 0xa3, 0xc2, 0xa5, 0x84,
    };

    /**
     * As a value of lastMove this marks the shared drop turn; as selRow it marks a selection taken
     * from a list rather than the board.
     */
    public static final int SPECTATOR_SEAT = 100;
    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;

    /**
     * The options object is also the saved GameState; board size, rule modes and the stored layout
     * string are read from it throughout the class.
     */
    public ChessOptions settings;
    /**
     * Indexed [col][row]. Row 0 is seat 1's first rank, and seat 2's pieces start from the last
     * row.
     */
    private int[][] cells;
    /**
     * Eleven lists of boxed cell values. Derived lists 7 and 8, and list 9 outside promotion mode
     * 1, hold the same Integer objects as their source lists, which is why replaceListItem and
     * removeListItem match by identity.
     */
    protected Vector[] pieceLists = new Vector[11];
    /**
     * Selection state: selList 0 means the piece came from cells at (selCol, selRow); otherwise
     * selCol is its index in list selList. selSaved keeps the original value so an abandoned move
     * can be put back.
     */
    private int selCol;
    private int selRow;
    private int selList;
    private int selSaved;
    /**
     * The lifted piece as it will land; a piece from a non-lay list already has the mover's owner
     * here. The value is 0 when nothing is in hand.
     */
    protected int movingPiece;
    /**
     * Set when a pawn lands on a chain-marked square; the turn then waits for choosePromotion.
     */
    private boolean chainPending;
    protected boolean inCheck;
    /**
     * Text of the local player's moves since getMoveText last drained it.
     */
    protected StringBuffer moveLog;

    /**
     * Setup palette pieces. The last entry is the bare king bit, a king with no other piece type.
     */
    private static final int[] SETUP_PIECES = {PIECE_PAWN, PIECE_KNIGHT, PIECE_BISHOP, PIECE_ROOK, PIECE_QUEEN, FLAG_KING};
    private static final char[] PIECE_LETTERS = {0, 'P', 'N', 'B', 'R', 'Q'};

    /**
     * Returns selection, check flag and move log to their idle values; notifyChanged,
     * loadFromString and loadBoard call it before rebuilding.
     */
    private void resetSelection() {
        selRow = -1;
        selCol = -1;
        selList = 0;
        movingPiece = 0;
        selSaved = 0;
        inCheck = false;
        chainPending = false;
        moveLog = new StringBuffer();
    }

    /**
     * notifyChanged must run after settings is assigned, because it sizes cells from
     * settings.boardWidth and boardHeight.
     */
    public ChessBoard(String firstName, String secondName, boolean flagA, boolean flagB) {
        super(2, firstName, secondName, flagA, flagB);
        settings = (ChessOptions)ChessOptions.DEFAULT.copy();
        notifyChanged();
    }

    /**
     * The options object is the whole saved state; the board travels in settings.layout once
     * refreshPosition has written it.
     */
    public GameState saveState() {
        return settings;
    }

    /**
     * Only swaps the options reference; cells and lists are not rebuilt here.
     */
    protected void applyState(GameState newState) {
        settings = (ChessOptions)newState;
    }

    /**
     * Bounds-checked read, so callers can step past an edge and simply receive OFF_BOARD.
     */
    protected int getCell(int col, int row) {
        if (col < 0 || col >= settings.boardWidth || row < 0 || row >= settings.boardHeight) {
            return OFF_BOARD;
        }
        return cells[col][row];
    }

    /**
     * Needed because getOwnerAt reports owner 0 for an off-board square, the same as for an empty
     * one.
     */
    private boolean isOffBoard(int col, int row) {
        return col < 0 || col >= settings.boardWidth || row < 0 || row >= settings.boardHeight;
    }

    /**
     * Writes outside the board are ignored, which lets castling and marking code compute squares
     * without range checks.
     */
    private void setCell(int col, int row, int value) {
        if (col >= 0 && col < settings.boardWidth && row >= 0 && row < settings.boardHeight) {
            cells[col][row] = value;
        }
    }

    /**
     * The owner is ORed in, so value must carry no owner bits of its own.
     */
    private void setCellOwned(int col, int row, int value, int owner) {
        setCell(col, row, value | (owner << OWNER_SHIFT));
    }

    protected int getOwnerAt(int col, int row) {
        return (getCell(col, row) & OWNER_MASK) >> OWNER_SHIFT;
    }

    protected static final int getPrimaryPiece(int value) {
        return value & PIECE_MASK;
    }

    protected static final int getSecondaryPiece(int value) {
        return (value & SECOND_PIECE_MASK) >> SECOND_PIECE_SHIFT;
    }

    /**
     * Replaces both piece fields and keeps king, flags, marks and owner; for example
     * packPieces(0x0405, 4, 0) gives 0x0404.
     */
    private static final int packPieces(int value, int primary, int secondary) {
        return (value & PIECE_CLEAR & SECOND_PIECE_CLEAR) | primary | (secondary << SECOND_PIECE_SHIFT);
    }

    protected static final int getOwner(int value) {
        return (value & OWNER_MASK) >> OWNER_SHIFT;
    }

    /**
     * Replaces the owner bits; used when a piece from a capture or promotion list changes sides.
     */
    private static final int withOwner(int value, int owner) {
        return (value & OWNER_CLEAR) | (owner << OWNER_SHIFT);
    }

    protected static final boolean hasKingMark(int value) {
        return (value & FLAG_KING) != 0;
    }

    protected static final boolean isCastlable(int value) {
        return (value & FLAG_CASTLE) != 0;
    }

    protected static final boolean isEnPassantMarked(int value) {
        return (value & FLAG_EN_PASSANT) != 0;
    }

    /**
     * Empty means no piece, king, FLAG_CASTLE or en passant bit; owner and moved bits are ignored.
     */
    private static final boolean isEmptyCell(int value) {
        return (value & LOW9_MASK) == 0;
    }

    private static boolean hasMoved(int value) {
        return (value & FLAG_MOVED) != 0;
    }

    /**
     * True for on-board cells with no owner. The value must come from getCell so that an off-board
     * square carries OFF_BOARD.
     */
    private static boolean isFreeFlags(int value) {
        return (value & FREE_MASK) == 0;
    }

    /**
     * A cell counts as a pawn if either of its piece fields holds a pawn.
     */
    private static boolean isPawn(int value) {
        return getPrimaryPiece(value) == PIECE_PAWN || getSecondaryPiece(value) == PIECE_PAWN;
    }

    /**
     * Keeps the owner and the low eight bits, dropping en passant, moved and move marks before a
     * captured piece goes into a list.
     */
    private static final int stripFlags(int value) {
        return value & 0x0cff;
    }

    private int getPrimaryPieceAt(int col, int row) {
        return getCell(col, row) & PIECE_MASK;
    }

    private int getSecondaryPieceAt(int col, int row) {
        return (getCell(col, row) & SECOND_PIECE_MASK) >> SECOND_PIECE_SHIFT;
    }

    private boolean hasKingMarkAt(int col, int row) {
        return (getCell(col, row) & FLAG_KING) != 0;
    }

    public boolean isCastlableAt(int col, int row) {
        return (getCell(col, row) & FLAG_CASTLE) != 0;
    }

    public boolean isEnPassantMarkedAt(int col, int row) {
        return (getCell(col, row) & FLAG_EN_PASSANT) != 0;
    }

    private boolean isFreeAt(int col, int row) {
        return (getCell(col, row) & FREE_MASK) == 0;
    }

    protected boolean isMoveTarget(int col, int row) {
        return (getCell(col, row) & MARK_MOVE) != 0;
    }

    /**
     * Marks are ORed into the cell and stay until clearMoveMarks or clearJumpMarks runs.
     */
    private void markMoveTarget(int col, int row) {
        setCell(col, row, getCell(col, row) | MARK_MOVE);
    }

    protected boolean isJumpTarget(int col, int row) {
        return (getCell(col, row) & MARK_JUMP) != 0;
    }

    /**
     * Castling squares also get MARK_MOVE, so moveTo sees them as reachable before it checks the
     * jump mark.
     */
    private void markJumpTarget(int col, int row) {
        setCell(col, row, getCell(col, row) | MARK_JUMP | MARK_MOVE);
    }

    private boolean isDoubleStep(int col, int row) {
        return (getCell(col, row) & MARK_DOUBLE) != 0;
    }

    /**
     * Set on the square a pawn reaches by its double step; moveTo reads it to place the en passant
     * mark.
     */
    private void markDoubleStep(int col, int row) {
        setCell(col, row, getCell(col, row) | MARK_DOUBLE);
    }

    protected boolean isChainTarget(int col, int row) {
        return (getCell(col, row) & MARK_CHAIN) != 0;
    }

    /**
     * Chain targets are promotion squares; after landing on one, moveTo waits for choosePromotion.
     */
    private void markChainTarget(int col, int row) {
        setCell(col, row, getCell(col, row) | MARK_CHAIN | MARK_MOVE);
    }

    private void markEnPassant(int col, int row) {
        setCell(col, row, getCell(col, row) | FLAG_EN_PASSANT);
    }

    /**
     * ANDs every on-board cell with mask, so clearFlags(0) empties the board.
     */
    private void clearFlags(int mask) {
        for (int row = 0; row < settings.boardHeight; row++) {
            for (int col = 0; col < settings.boardWidth; col++) {
                cells[col][row] &= mask;
            }
        }
    }

    private void clearMoveMarks() {
        clearFlags(MOVE_MARKS_KEEP);
    }

    /**
     * Also drops en passant marks; moveTo calls this before setting a new one, so an en passant
     * chance lasts one reply.
     */
    private void clearJumpMarks() {
        clearFlags(MOVE_MARKS_KEEP ^ FLAG_EN_PASSANT);
    }

    /**
     * Places value for seat 1 at row and for seat 2 at the mirrored row; for example, row 1 on an
     * 8-row board also fills row 6.
     */
    private void setEdgeRow(int col, int row, int value) {
        setCellOwned(col, row, value, KIND_ONE);
        setCellOwned(col, settings.boardHeight - row - 1, value, KIND_TWO);
    }

    /**
     * A seat may act if it is the seat to move, or during the shared drop turn while its player is
     * not yet marked away. A seat is marked away once it has finished dropping.
     */
    public boolean isCurrentSeat(int seat) {
        return (lastMove == seat) || (lastMove == SPECTATOR_SEAT && !players[seat - 1].away);
    }

    /**
     * In the shared turn both seats drop at the same time; lastMove == SPECTATOR_SEAT signals it.
     */
    public boolean isSharedTurn() {
        return isPlaying() && lastMove == SPECTATOR_SEAT;
    }

    /**
     * The local seat can act in the shared turn while it still has drops left, or on its own turn
     * during the drop phase.
     */
    public boolean canAct() {
        return (isSharedTurn() && (currentSeat == KIND_ONE || currentSeat == KIND_TWO) && !players[currentSeat - 1].away)
                || (isMyTurn() && canLay());
    }

    public boolean hasAction() {
        return isMyTurn() || canAct();
    }

    /**
     * The drop phase lasts while it is the shared turn, or while drops are enabled and either lay
     * list still holds pieces. canMove is its negation, so pieces move only after both lay lists
     * are empty.
     */
    public boolean canLay() {
        return isPlaying()
                && (lastMove == SPECTATOR_SEAT
                || (settings.lay != LAY_NONE && (pieceLists[KIND_ONE].size() + pieceLists[KIND_TWO].size()) > 0));
    }

    public boolean canMove() {
        return isPlaying() && !canLay();
    }

    public boolean isChainPending() {
        return chainPending;
    }

    /**
     * Rebuilds the whole board from settings. It creates a fresh cell array and lists, then
     * applies either the default setup or the stored layout string, then the derived lists and,
     * for non-spectators, the setup palette.
     */
    protected void notifyChanged() {
        int column;

        resetSelection();
        cells = new int[settings.boardWidth][settings.boardHeight];
        initLists();
        if (settings.layout == null) {
            // Centres a boardWidth window in the 16-entry table. For example, width 8 gives offset
            // (16 - 8) / 2 = 4, and 8 / 2 % 2 == 0 makes mirrored true, so column c reads entry c
            // + 4.
            int offset = (initialLayout.length - settings.boardWidth) / 2;
            if (settings.boardWidth == 5 || settings.boardWidth == 9 || settings.boardWidth == 13) {
                offset++;
            }
            // For width 6, 6 / 2 % 2 is 1, so mirrored is false and column c reads entry 5 + 6 - c
            // - 1, running the window backwards.
            boolean mirrored = settings.boardWidth / 2 % 2 == 0 && settings.boardWidth != 9;
            int number;
            for (column = 0; column < settings.boardWidth; column++) {
                if (mirrored) {
                    number = initialLayout[column + offset];
                }
                else {
                    number = initialLayout[offset + settings.boardWidth - column - 1];
                }
                // 0xff8f clears the secondary-piece bits and 0xff7f the FLAG_CASTLE bit, so
                // without hybrid or chameleon each back-rank square holds one plain piece.
                if (!settings.hybrid) {
                    number &= 0xff8f;
                }
                if (settings.chameleon == MODE_OFF) {
                    number &= 0xff7f;
                }
                setEdgeRow(column, KIND_NONE, number);
                // The pawn row uses value 1, a pawn. On boards wider than 8 with chameleon on, the
                // two pawns at one end also carry FLAG_CASTLE; mirrored decides which end.
                int checker = KIND_ONE;
                if (settings.chameleon != MODE_OFF && settings.boardWidth > 8
                        && ((mirrored & column < KIND_TWO) || (!mirrored & column > settings.boardWidth - 3))) {
                    checker |= FLAG_CASTLE;
                }
                setEdgeRow(column, KIND_ONE, checker);
            }
            // Puts FLAG_CASTLE on the two middle rows of column 1, of column boardWidth - 2, or of
            // both when the height is odd. On odd heights both rows coincide; height 9 gives rows
            // 4 and 9 - 4 - 1 = 4.
            if (settings.chameleon != MODE_OFF) {
                if (mirrored || settings.boardHeight % 2 == 1) {
                    setCell(KIND_ONE, settings.boardHeight / 2, FLAG_CASTLE);
                    setCell(KIND_ONE, settings.boardHeight - settings.boardHeight / 2 - 1, FLAG_CASTLE);
                }
                if (!mirrored || settings.boardHeight % 2 == 1) {
                    setCell(settings.boardWidth - 2, settings.boardHeight / 2, FLAG_CASTLE);
                    setCell(settings.boardWidth - 2, settings.boardHeight - settings.boardHeight / 2 - 1, FLAG_CASTLE);
                }
            }
            // Default promotion choices for promotion mode 1, stored with owner 1; choosePromotion
            // replaces the owner with the side to move.
            pieceLists[CODE_9].addElement(new Integer(PIECE_QUEEN | OWNER_ONE));
            pieceLists[CODE_9].addElement(new Integer(PIECE_ROOK | OWNER_ONE));
            pieceLists[CODE_9].addElement(new Integer(PIECE_BISHOP | OWNER_ONE));
            pieceLists[CODE_9].addElement(new Integer(PIECE_KNIGHT | OWNER_ONE));
        }
        else {
            loadPosition(settings.layout);
        }
        refreshDerivedLists(KIND_ONE);
        refreshDerivedLists(KIND_TWO);
        // Only non-spectators get the setup palette: an empty square, the bare FLAG_CASTLE mark
        // when chameleon is on, then the six setup pieces for each owner.
        if (!isSpectator()) {
            pieceLists[CODE_10] = new Vector();
            addSetupPiece(PIECE_NONE, KIND_NONE);
            if (settings.chameleon != 0) {
                addSetupPiece(FLAG_CASTLE, KIND_NONE);
            }
            for (int k = 0; k < SETUP_PIECES.length; k++) {
                addSetupPiece(SETUP_PIECES[k], KIND_ONE);
            }
            for (int i = 0; i < SETUP_PIECES.length; i++) {
                addSetupPiece(SETUP_PIECES[i], KIND_TWO);
            }
        }
    }

    private void addSetupPiece(int piece, int owner) {
        pieceLists[CODE_10].addElement(new Integer(piece | (owner << 10)));
    }

    /**
     * Creates fresh lists 1 to 9, dropping earlier contents; list 10 is built only in
     * notifyChanged.
     */
    private void initLists() {
        for (int idx = KIND_ONE; idx < 10; idx++) {
            pieceLists[idx] = new Vector();
        }
    }

    /**
     * Writes rows fromRow to toRow - 1, row by row. Each run of empty cells before a piece becomes
     * a lowercase count through appendBase26, which returns the reset counter. A trailing run is
     * not written, so a reader must start from an empty board. With withLists, seven ';'-separated
     * list encodings follow in the order 1, 2, 3, 4, 5, 6, 9, the order loadPosition reads them
     * back.
     */
    public String encodeBoard(int fromRow, int toRow, boolean withLists) {
        int emptyRun = 0;
        StringBuffer buffer = new StringBuffer();
        for (int row = fromRow; row < toRow; row++) {
            for (int col = 0; col < settings.boardWidth; col++) {
                int value = getCell(col, row);
                if (isEmptyCell(value)) {
                    emptyRun++;
                }
                else {
                    emptyRun = appendBase26(buffer, emptyRun);
                    buffer.append(encodeCell(value));
                }
            }
        }
        if (withLists) {
            buffer.append(';');
            buffer.append(encodeList(KIND_ONE));
            buffer.append(';');
            buffer.append(encodeList(KIND_TWO));
            buffer.append(';');
            buffer.append(encodeList(KIND_TWO + KIND_ONE));
            buffer.append(';');
            buffer.append(encodeList(4));
            buffer.append(';');
            buffer.append(encodeList(5));
            buffer.append(';');
            buffer.append(encodeList(6));
            buffer.append(';');
            buffer.append(encodeList(CODE_9));
        }
        return buffer.toString();
    }

    private String encodeList(int listIndex) {
        Vector list = pieceLists[listIndex];
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < list.size(); idx++) {
            buffer.append(encodeCell(((Integer)list.elementAt(idx)).intValue()));
        }
        return buffer.toString();
    }

    /**
     * Writes letters for the primary and then the secondary piece, K for the king bit, and M only
     * for a moved rook or king, the pieces whose moved bit castling checks. C and E mark the two
     * flags and the owner digit ends the code; an unmoved owner-2 rook with FLAG_CASTLE gives
     * "RC2".
     */
    private static String encodeCell(int value) {
        int owner = getOwner(value);
        int primary = getPrimaryPiece(value);
        int secondary = getSecondaryPiece(value);
        boolean king = hasKingMark(value);
        boolean castle = isCastlable(value);
        boolean enPassant = isEnPassantMarked(value);
        boolean moved = hasMoved(value);
        StringBuffer buffer = new StringBuffer();
        if (primary != 0) {
            buffer.append(PIECE_LETTERS[primary]);
        }
        if (secondary != 0) {
            buffer.append(PIECE_LETTERS[secondary]);
        }
        if (king) {
            buffer.append('K');
        }
        if ((primary == 4 || secondary == 4 || king) && moved) {
            buffer.append('M');
        }
        if (castle) {
            buffer.append('C');
        }
        if (enPassant) {
            buffer.append('E');
        }
        buffer.append(owner);
        return buffer.toString();
    }

    /**
     * Parses the board token written by encodeBoard. Lowercase letters build a skip count in base
     * ALPHABET_RADIX, and any other character starts a cell code that decodeCell consumes up to
     * its owner digit, stored at index % boardWidth, index / boardWidth. For a token starting
     * "cR1", c adds 2 to the skip, so the rook lands at index 2, column 2 of row 0. Cells not
     * named keep their current value, and the remaining tokens are appended to lists 1-6 and 9 in
     * order.
     */
    public void loadPosition(String text) {
        Tokenizer tokenizer = new Tokenizer(text, ";");
        if (!tokenizer.hasMoreTokens()) {
            return;
        }
        String token;
        StringCharacterIterator iterator = new StringCharacterIterator(token = tokenizer.nextToken());
        int run = 0;
        int index = 0;
        // An empty token yields no cells; StringCharacterIterator reports the end as 0xffff,
        // CharacterIterator.DONE.
        char current = (token == null || token.length() <= 0) ? (char)0xffff : iterator.first();
        while (current != (char)0xffff) {
            if (current >= 97 && current <= 122) {
                run = run * ALPHABET_RADIX + (current - 97);
            }
            else {
                index += run;
                run = 0;
                // decodeCell leaves the iterator on the owner digit, so the next() below moves
                // past it.
                setCell(index % settings.boardWidth, index / settings.boardWidth, decodeCell(current, iterator));
                index++;
            }
            current = iterator.next();
        }
        if (tokenizer.hasMoreTokens()) {
            loadList(KIND_ONE, tokenizer.nextToken());
            if (tokenizer.hasMoreTokens()) {
                loadList(KIND_TWO, tokenizer.nextToken());
                if (tokenizer.hasMoreTokens()) {
                    loadList(KIND_TWO + KIND_ONE, tokenizer.nextToken());
                    if (tokenizer.hasMoreTokens()) {
                        loadList(4, tokenizer.nextToken());
                        if (tokenizer.hasMoreTokens()) {
                            loadList(5, tokenizer.nextToken());
                            if (tokenizer.hasMoreTokens()) {
                                loadList(6, tokenizer.nextToken());
                                if (tokenizer.hasMoreTokens()) {
                                    loadList(CODE_9, tokenizer.nextToken());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Derived lists 7 and 8 depend on lists 3 to 6 just loaded.
        refreshDerivedLists(KIND_ONE);
        refreshDerivedLists(KIND_TWO);
    }

    /**
     * Appends each decoded cell code to the list; a code that decodes to 0, such as one cut off
     * before its owner digit, is skipped.
     */
    private void loadList(int listIndex, String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        Vector list = pieceLists[listIndex];
        StringCharacterIterator iterator = new StringCharacterIterator(text);
        char current = iterator.first();
        while (current != (char)0xffff) {
            int decoded = decodeCell(current, iterator);
            if (decoded != 0) {
                list.addElement(new Integer(decoded));
            }
            current = iterator.next();
        }
    }

    /**
     * Reads characters from c onward until a digit '0'-'2' ends the code. The first piece letter
     * sets the primary field and any later one the secondary; K, C, E and M set flags, and unknown
     * characters are skipped. The character at c itself is never taken as the digit. For example
     * "QNK1" gives 5 | 2 << 4 | FLAG_KING | 1 << 10 = 0x042d.
     */
    private int decodeCell(char c, StringCharacterIterator iterator) {
        int primary = 0;
        int secondary = 0;
        int flags = 0;
        int piece;
        while (true) {
            piece = 0;
            if (c == 'P') {
                piece = 1;
            }
            else if (c == 'N') {
                piece = 2;
            }
            else if (c == 'B') {
                piece = 3;
            }
            else if (c == 'R') {
                piece = 4;
            }
            else if (c == 'Q') {
                piece = 5;
            }
            else if (c == 'K') {
                flags |= FLAG_KING;
            }
            else if (c == 'C') {
                flags |= FLAG_CASTLE;
            }
            else if (c == 'E') {
                flags |= FLAG_EN_PASSANT;
            }
            else if (c == 'M') {
                flags |= FLAG_MOVED;
            }
            if (piece != 0) {
                if (primary == 0) {
                    primary = piece;
                }
                else {
                    secondary = piece;
                }
            }
            c = iterator.next();
            if (c == 0xffff) {
                return 0;
            }
            // Returns 0 if the text ends before an owner digit.
            if (c >= '0' && c <= '2') {
                return primary | flags | (secondary << SECOND_PIECE_SHIFT) | ((c - '0') << OWNER_SHIFT);
            }
        }
    }

    /**
     * When the options keep a layout, snapshots the current board and all lists into
     * settings.layout, so the state returned by saveState carries the edited position.
     */
    public void refreshPosition() {
        if (settings.hasLayout) {
            settings.layout = encodeBoard(0, settings.boardHeight, true);
            refreshDerivedLists(KIND_ONE);
            refreshDerivedLists(KIND_TWO);
        }
    }

    /**
     * The tests run in order. 0 never allows a double step, SPECIAL_MARK always does, and 5 uses
     * square colour on raw coordinates. The row is then flipped for seat 2 so ranks count from
     * that seat's own edge before the rank, half-board and colour (value 4) tests run. For
     * example, seat 2 at row 6 on an 8-row board becomes row 1, which passes when the
     * ZONE_RANK_TWO bit is set.
     */
    public boolean canPawnDoubleStep(int col, int row, int side) {
        if (side == 0) {
            return false;
        }
        if (settings.doubleJump == 0) {
            return false;
        }
        if (settings.doubleJump == SPECIAL_MARK) {
            return true;
        }
        if (settings.doubleJump == CODE_5) {
            return (col + row) % 2 != 0;
        }
        if (side == KIND_TWO) {
            row = settings.boardHeight - row - 1;
        }
        if ((settings.doubleJump & ZONE_RANK_ONE) != 0 && row == 0) {
            return true;
        }
        if ((settings.doubleJump & ZONE_RANK_TWO) != 0 && row == KIND_ONE) {
            return true;
        }
        if ((settings.doubleJump & ZONE_RANK_THREE) != 0 && row == 2) {
            return true;
        }
        if ((settings.doubleJump & ZONE_HALF) != 0 && row < settings.boardHeight / 2) {
            return true;
        }
        if (settings.doubleJump == CODE_4) {
            return ((col + row) % 2) != 0;
        }
        return false;
    }

    /**
     * Decides which lists the interface may pick from. List 10 needs settings.hasLayout and
     * accepted input, an empty list is refused outside input mode, and only list 9 is allowed
     * while a promotion is pending. Every other list depends on its rule mode and the game phase.
     */
    public boolean canSelectList(int listIndex) {
        if (listIndex == CODE_10) {
            return settings.hasLayout && isAcceptingInput();
        }
        if (!isAcceptingInput() && pieceLists[listIndex].size() == 0) {
            return false;
        }
        if (isChainPending()) {
            return listIndex == CODE_9;
        }
        if (listIndex == KIND_ONE || listIndex == KIND_TWO) {
            return settings.lay != LAY_NONE && (isWaiting() || isAcceptingInput() || canLay());
        }
        // Capture lists 5 and 6 are offered only in promotion modes 2 to 4, the modes in which
        // hasPromotionChoices draws on them, and only with loop off.
        if (listIndex == CODE_5 || listIndex == CODE_6) {
            return (settings.promotion == CAPTURE_THREE || settings.promotion == PROMO_TWO || settings.promotion == CAPTURE_FOUR)
                    && settings.loop == MODE_OFF && (canMove() || isResult());
        }
        // With loop on, lists 7 and 8 are the derived lists a side drops from while moving, and
        // lists 3 and 4, their sources, are offered while setting up or waiting.
        if (listIndex == CODE_7 || listIndex == CODE_8) {
            return settings.loop != MODE_OFF && (canMove() || isResult());
        }
        if (listIndex == CODE_3 || listIndex == CODE_4) {
            return settings.loop != MODE_OFF && (isAcceptingInput() || isWaiting());
        }
        if (listIndex == CODE_9) {
            return settings.promotion == PROMO_ONE && (isAcceptingInput() || isWaiting());
        }
        return false;
    }

    public Vector getList(int listIndex) {
        return pieceLists[listIndex];
    }

    /**
     * Returns OFF_BOARD rather than 0 for a bad index, so callers can tell it from an empty
     * placeholder; the Integer is unboxed on return.
     */
    int getListItem(int index, int listIndex) {
        if (listIndex < 0 || listIndex >= pieceLists.length) {
            return OFF_BOARD;
        }
        if (index < 0 || index >= pieceLists[listIndex].size()) {
            return OFF_BOARD;
        }
        return (Integer)pieceLists[listIndex].elementAt(index);
    }

    /**
     * Editing entry point for lists. An owned value is forced to owner 2 for lists 2 and 4 and to
     * owner 1 elsewhere. An index past the end appends and an index in range inserts before that
     * slot, while value 0 removes and FLAG_CASTLE toggles that bit on the existing item. In loop
     * mode 3, lists 3 and 4 hold one item, so a new value overwrites slot 0.
     */
    public void setListItem(int index, int listIndex, int value) {
        if (listIndex < 0 || listIndex >= pieceLists.length) {
            return;
        }
        if (index < 0) {
            return;
        }
        Vector list = pieceLists[listIndex];
        if (getOwner(value) != 0) {
            int cleared = value & OWNER_CLEAR;
            if (listIndex == KIND_TWO || listIndex == 4) {
                value = cleared | OWNER_TWO;
            }
            else {
                value = cleared | OWNER_ONE;
            }
        }
        // Compared after owner normalisation, so a queen given with owner 2 still matches an
        // owner-1 queen already in list 9.
        if (listIndex == CODE_9) {
            for (int k = 0; k < list.size(); k++) {
                if (getListItem(k, listIndex) == value) {
                    return;
                }
            }
        }
        if (index >= list.size()) {
            if (value != FLAG_CASTLE && value != 0) {
                if ((listIndex == CODE_3 || listIndex == CODE_4) && settings.loop == LAY_THREE && list.size() > 0) {
                    list.setElementAt(new Integer(value), 0);
                }
                else {
                    list.addElement(new Integer(value));
                }
            }
        }
        else {
            if (value == 0) {
                list.removeElementAt(index);
            }
            else if (value == FLAG_CASTLE) {
                int current = getListItem(index, listIndex);
                if (settings.chameleon != CODE_1 || !hasKingMark(current)) {
                    list.setElementAt(new Integer(current ^ value), index);
                }
            }
            else {
                if ((listIndex == CODE_3 || listIndex == CODE_4) && settings.loop == LAY_THREE && list.size() > 0) {
                    list.setElementAt(new Integer(value), 0);
                }
                else {
                    list.insertElementAt(new Integer(value), index);
                }
            }
        }
    }

    /**
     * Removal (0) is always allowed. The FLAG_CASTLE toggle needs an item that is not a king under
     * chameleon mode 1. Loop and lay lists check their pawn and piece settings, and list 9 refuses
     * pawns and kings. Every list stops growing once it holds more items than the board has
     * squares.
     */
    public boolean canInsertItem(int index, int listIndex, int value) {
        if (value == 0) {
            return true;
        }
        if (value == FLAG_CASTLE) {
            return getListItem(index, listIndex) != 0 && (settings.chameleon != CODE_1 || !hasKingMark(getListItem(index, listIndex)));
        }
        boolean pawn = isPawn(value);
        if (listIndex == CODE_3 || listIndex == CODE_4) {
            if (settings.loopPawn == 0 && pawn) {
                return false;
            }
            if (settings.loopPiece == MODE_OFF && !pawn) {
                return false;
            }
        }
        else if (listIndex == KIND_ONE || listIndex == KIND_TWO) {
            if (settings.layPawn == MODE_OFF && pawn) {
                return false;
            }
            if (settings.layPiece == MODE_OFF && !pawn) {
                return false;
            }
        }
        else if (listIndex == CODE_9 && (pawn || hasKingMark(value))) {
            return false;
        }
        // On an 8 by 8 board a list of 64 items still takes one more, while a list of 65 refuses.
        if (pieceLists[listIndex].size() > settings.boardWidth * settings.boardHeight) {
            return false;
        }
        return true;
    }

    /**
     * Chameleon mode 1 keeps kings from carrying FLAG_CASTLE; setListItem and moveTo apply the
     * same rule.
     */
    public boolean canEnterCell(int col, int row, int value) {
        if (value == FLAG_CASTLE && settings.chameleon == CODE_1 && hasKingMarkAt(col, row)) {
            return false;
        }
        return true;
    }

    /**
     * 0x80 is FLAG_CASTLE and is toggled on top of the current contents; any other value replaces
     * the cell.
     */
    public void toggleCell(int col, int row, int value) {
        if (value == 0x80) {
            setCell(col, row, getCell(col, row) ^ value);
        }
        else {
            setCell(col, row, value);
        }
    }

    /**
     * Collects the legal targets of piece at (col, row); the caller has already cleared the
     * origin, so trial placements see it empty and discovered checks count. Each piece field is
     * handled in turn, primary then secondary, followed by king steps and castling when the king
     * bit is set. With mark false it returns true at the first legal target without marking, which
     * is how canAnyPieceMove uses it. With mark true it marks every target and returns false.
     */
    private boolean markMoves(int col, int row, int piece, boolean mark) {
        int owner = getOwner(piece);
        int primary = getPrimaryPiece(piece);
        int secondary = getSecondaryPiece(piece);
        while (primary != 0) {
            if (primary == PIECE_ROOK || primary == PIECE_QUEEN) {
                for (int dir = 0; dir < 4; dir++) {
                    for (int step = 1;; step++) {
                        int targetCol = col + step * rookDx[dir];
                        int targetRow = row + step * rookDy[dir];
                        // On slider rays, result 0 ends the ray. Result 1 continues without
                        // marking because the square is empty and a farther one may still be
                        // legal; 2 marks and continues, and 3 marks a capture and stops. Here en
                        // passant squares count only when settings.enPassant is 2.
                        int result = classifyTarget(targetCol, targetRow, piece, owner, settings.enPassant == MODE_TWO);
                        if (result == 0) {
                            break;
                        }
                        if (result >= KIND_TWO) {
                            if (!mark) {
                                return true;
                            }
                            markMoveTarget(targetCol, targetRow);
                        }
                        if (result == 3) {
                            break;
                        }
                    }
                }
            }
            if (primary == 3 || primary == 5) {
                for (int dir = 0; dir < 4; dir++) {
                    for (int step = 1;; step++) {
                        int targetCol = col + step * bishopDx[dir];
                        int targetRow = row + step * bishopDy[dir];
                        int result = classifyTarget(targetCol, targetRow, piece, owner, settings.enPassant == MODE_TWO);
                        if (result == 0) {
                            break;
                        }
                        if (result >= KIND_TWO) {
                            if (!mark) {
                                return true;
                            }
                            markMoveTarget(targetCol, targetRow);
                        }
                        if (result == 3) {
                            break;
                        }
                    }
                }
            }
            else if (primary == 2) {
                for (int dir = 0; dir < 8; dir++) {
                    int targetCol = col + knightDx[dir];
                    int targetRow = row + knightDy[dir];
                    if (classifyTarget(targetCol, targetRow, piece, owner, settings.enPassant == MODE_TWO) >= KIND_TWO) {
                        if (!mark) {
                            return true;
                        }
                        markMoveTarget(targetCol, targetRow);
                    }
                }
            }
            else if (primary == 1) {
                // For a pawn, directions 0 to 3 follow orthDx and the owner's row of pawnRowSteps.
                // A forward step stops at any occupied square, which also rules out the double
                // step, and any nonzero en passant mode lets pawns use the marks.
                boolean promoChecked = false;
                for (int dir = 0; dir < 4; dir++) {
                    int targetCol = col + orthDx[dir];
                    int targetRow = row + pawnRowSteps[owner - 1][dir];
                    int targetOwner = getOwnerAt(targetCol, targetRow);
                    // diagonal steps only capture or take en passant
                    if (dir < KIND_TWO && targetOwner == 0 && !isEnPassantMarkedAt(targetCol, targetRow)) {
                        continue;
                    }
                    if (dir >= KIND_TWO && targetOwner != 0) {
                        break;
                    }
                    if (classifyTarget(targetCol, targetRow, piece, owner, settings.enPassant != 0) >= KIND_TWO) {
                        if (!mark) {
                            return true;
                        }
                        // On the far rank a pawn move becomes a chain target when there is
                        // something to promote to. hasPromotionChoices refills list 9 at most once
                        // per call, and in promotion modes 3 and 4 a capture of a non-pawn also
                        // qualifies.
                        if (settings.promotion != MODE_OFF && ((owner == KIND_ONE && targetRow == settings.boardHeight - 1)
                                || (owner == KIND_TWO && targetRow == 0))) {
                            if (!promoChecked) {
                                hasPromotionChoices();
                                promoChecked = true;
                            }
                            if (pieceLists[CODE_9].size() > 0
                                    || ((settings.promotion == CAPTURE_THREE || settings.promotion == TARGET_FOUR)
                                    && targetOwner != 0 && !isPawn(getCell(targetCol, targetRow)))) {
                                markChainTarget(targetCol, targetRow);
                            }
                        }
                        // The double-step square is flagged so that moveTo can place an en passant
                        // mark behind it.
                        if (dir == CODE_3) {
                            markDoubleStep(targetCol, targetRow);
                        }
                        markMoveTarget(targetCol, targetRow);
                    }
                    // After the single step, the double step is tried only if this square allows
                    // one. For a pawn that also has the king bit, the square passed over must also
                    // be unattacked.
                    if (dir == KIND_TWO && (!canPawnDoubleStep(col, row, owner)
                            || (hasKingMark(piece) && isAttacked(targetCol, targetRow, owner ^ 3)))) {
                        break;
                    }
                }
            }
            // The loop then runs again for the secondary piece; a queen passes through both slider
            // blocks.
            primary = secondary;
            secondary = 0;
        }
        if (hasKingMark(piece)) {
            for (int dir = 0; dir < 8; dir++) {
                int targetCol = col + kingDx[dir];
                int targetRow = row + kingDy[dir];
                if (classifyTarget(targetCol, targetRow, piece, owner, settings.enPassant == MODE_TWO) >= KIND_TWO) {
                    if (!mark) {
                        return true;
                    }
                    markMoveTarget(targetCol, targetRow);
                }
            }
            // Castling is marked only for real selections, for an unmoved king that is not
            // attacked. Walking outward over free squares, each square up to the castling distance
            // must be unattacked, and the first blocker must be the owner's unmoved rook beyond
            // that distance, or at any distance when castling is 100. For example, with castling
            // 2, a king on column 4 and a rook on 7, columns 5 and 6 must be free and safe, then
            // columns 7 and 6 get jump marks.
            if (mark && !hasMoved(piece) && settings.castling != MODE_OFF && !isAttacked(col, row, owner ^ 3)) {
                for (int side : new int[] {-1, 1}) {
                    boolean castleReady = false;
                    int dist = 1;
                    int cell;
                    while (isFreeFlags(cell = getCell(col + side * dist, row))) {
                        if (!castleReady) {
                            if (isAttacked(col + side * dist, row, owner ^ 3)) {
                                break;
                            }
                            if (dist == settings.castling) {
                                castleReady = true;
                            }
                        }
                        dist++;
                    }
                    if ((getPrimaryPiece(cell) == PIECE_ROOK || getSecondaryPiece(cell) == PIECE_ROOK) && getOwner(cell) == owner
                            && !hasMoved(cell) && (castleReady || settings.castling == 100)) {
                        markJumpTarget(col + side * dist, row);
                        if (!isMoveTarget(col + side * settings.castling, row)) {
                            markJumpTarget(col + side * settings.castling, row);
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    // 0 stops, 1 passes without marking, 2 marks an empty square, 3 marks a capture
    private int classifyTarget(int col, int row, int value, int owner, boolean enPassantOn) {
        // Tests a trial placement: value goes on the target, an en passant victim behind it is
        // lifted, and isSideAttacking decides legality before both squares are restored. Own
        // pieces and off-board squares give 0. An empty square that leaves any king of owner
        // attacked gives 1, and an illegal capture gives 0.
        int targetOwner = getOwnerAt(col, row);
        if (targetOwner == owner || isOffBoard(col, row)) {
            return 0;
        }
        int oldValue = getCell(col, row);
        int enPassantRow = -1;
        int captured = 0;
        setCell(col, row, value);
        if (enPassantOn && targetOwner == 0 && isEnPassantMarked(oldValue)) {
            // The victim stands one row behind the target as seen by the side to move: lastMove 1
            // gives row - 1 and lastMove 2 gives row + 1.
            enPassantRow = row + lastMove * KIND_TWO - 3;
            captured = getCell(col, enPassantRow);
            setCell(col, enPassantRow, 0);
        }
        int result;
        if (isSideAttacking(owner)) {
            if (targetOwner == 0) {
                result = 1;
            }
            else {
                result = 0;
            }
        }
        else if (targetOwner == 0) {
            result = 2;
        }
        else {
            result = 3;
        }
        // Restoring both squares leaves the board unchanged, which markMoves and markTargetRows
        // depend on while they keep scanning.
        setCell(col, row, oldValue);
        if (captured != 0) {
            setCell(col, enPassantRow, captured);
        }
        return result;
    }

    /**
     * Reports whether seat still has a placeable drop. Lay mode 2 considers only the first list
     * item, and lay mode 3, the shared turn, skips the legality probe of each square.
     */
    boolean canDropFor(int seat) {
        if (settings.lay == LAY_NONE) {
            return false;
        }
        return pieceLists[KIND_NONE + seat].size() > 0
                && canPlaceAny(pieceLists[KIND_NONE + seat], settings.layPiece, settings.layPawn, settings.lay == KIND_TWO, seat,
                settings.lay == LAY_THREE);
    }

    /**
     * Sorts the first size items into plain pawns, king pawns, king-only pieces and other pieces.
     * It then asks markTargetRows for one free square in the matching zone, probing with a pawn
     * (value 1), a bare king or a rook. A king item is probed only when no plain item of its group
     * was found.
     */
    private boolean canPlaceAny(Vector list, int pieceZone, int pawnZone, boolean onlyFirst, int seat, boolean flag) {
        int size = list.size();
        if (onlyFirst && size > 1) {
            size = 1;
        }
        boolean hasPawn = false;
        boolean hasKingPawn = false;
        boolean hasKingOther = false;
        boolean hasOther = false;
        for (int idx = 0; idx < size; idx++) {
            int value = ((Integer)list.elementAt(idx)).intValue();
            if (isPawn(value)) {
                if (hasKingMark(value)) {
                    hasKingPawn = true;
                }
                else {
                    hasPawn = true;
                }
            }
            else if (hasKingMark(value)) {
                hasKingOther = true;
            }
            else if (value != 0) {
                hasOther = true;
            }
            // Once both plain groups are seen, later items cannot change which probes run.
            if (hasPawn && hasOther) {
                break;
            }
        }
        if (hasPawn && markTargetRows(pawnZone, seat, KIND_ONE, flag, false)) {
            return true;
        }
        if (!hasPawn && hasKingPawn && markTargetRows(pawnZone, seat, FLAG_KING, flag, false)) {
            return true;
        }
        if (hasOther && markTargetRows(pieceZone, seat, PIECE_ROOK, flag, false)) {
            return true;
        }
        if (!hasOther && hasKingOther && markTargetRows(pieceZone, seat, FLAG_KING, flag, false)) {
            return true;
        }
        return false;
    }

    /**
     * Maps zone to a half-open row range for seat 1 and mirrors it for seat 2. ZONE_HALF is tested
     * as a bit first, so ZONE_PAIR and ZONE_PAIR_ALT also cover the own half. For example, height
     * 8 with ZONE_HALF gives seat 1 rows 0-3, and seat 2 from 8 - 4 = 4 to 8 - 0 = 8, rows 4-7.
     */
    private boolean markTargetRows(int zone, int seat, int pieceKind, boolean all, boolean mark) {
        int fromRow;
        int toRow;
        if ((zone & ZONE_HALF) != 0) {
            fromRow = 0;
            toRow = settings.boardHeight / 2;
        }
        else if (zone == ZONE_RANK_ONE) {
            fromRow = 0;
            toRow = KIND_ONE;
        }
        else if (zone == ZONE_RANK_TWO) {
            fromRow = KIND_ONE;
            toRow = 2;
        }
        else if (zone == ZONE_RANKS_ONE_TWO) {
            fromRow = 0;
            toRow = 2;
        }
        else if (zone == ZONE_RANKS_TWO_THREE) {
            fromRow = KIND_ONE;
            toRow = CODE_3;
        }
        else if ((zone & ZONE_LAST) != 0) {
            fromRow = KIND_ONE;
            toRow = settings.boardHeight - 1;
        }
        else {
            fromRow = 0;
            toRow = settings.boardHeight;
        }
        if (seat == KIND_TWO) {
            int swap = fromRow;
            fromRow = settings.boardHeight - toRow;
            toRow = settings.boardHeight - swap;
        }
        for (int col = 0; col < settings.boardWidth; col++) {
            // Pair zones limit pawns per column within the range, counting pawns of both owners:
            // ZONE_PAIR skips a column that already holds one pawn and ZONE_PAIR_ALT one that
            // holds two.
            if (zone == ZONE_PAIR || zone == ZONE_PAIR_ALT) {
                int pawns = 0;
                for (int r = fromRow; r < toRow; r++) {
                    if (getPrimaryPieceAt(col, r) == PIECE_PAWN || getSecondaryPieceAt(col, r) == PIECE_PAWN) {
                        pawns++;
                    }
                }
                if (pawns > KIND_ONE || (pawns == KIND_ONE && zone == ZONE_PAIR)) {
                    continue;
                }
            }
            for (int row = fromRow; row < toRow; row++) {
                // A square qualifies if it passes the colour filter, has no owner and, unless all
                // is set, a probe of pieceKind owned by seat classifies as a legal empty square.
                // With mark false the first such square returns true; with mark true all are
                // marked and the result is false.
                if (((zone & 4) != 0 && (((row ^ col) & 1) != ((zone | seat) & 1)))
                        || getOwnerAt(col, row) != 0
                        || (!all && classifyTarget(col, row, pieceKind | (seat << OWNER_SHIFT), seat, false) != KIND_TWO)) {
                    continue;
                }
                if (!mark) {
                    return true;
                }
                markMoveTarget(col, row);
            }
        }
        return false;
    }

    /**
     * True if any king-marked piece of owner is attacked; with several kings, one attacked king is
     * enough.
     */
    private boolean isSideAttacking(int owner) {
        for (int row = 0; row < settings.boardHeight; row++) {
            for (int col = 0; col < settings.boardWidth; col++) {
                if (hasKingMarkAt(col, row) && getOwnerAt(col, row) == owner && isAttacked(col, row, owner ^ 3)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Here owner is the attacking side. Each ray runs over free squares to the first blocker,
     * which attacks if either of its piece fields holds a slider of the matching kind, or if it
     * has the king bit at distance one. Knights and pawns are checked at their fixed offsets.
     */
    private boolean isAttacked(int col, int row, int owner) {
        for (int dir = 0; dir < 4; dir++) {
            int step = 1;
            int cell;
            while (isFreeFlags(cell = getCell(col + step * rookDx[dir], row + step * rookDy[dir]))) {
                step++;
            }
            if (getOwner(cell) == owner) {
                int primary = getPrimaryPiece(cell);
                if (primary == 4 || primary == 5) {
                    return true;
                }
                int secondary = getSecondaryPiece(cell);
                if (secondary == 4 || secondary == 5) {
                    return true;
                }
                if (step == KIND_ONE && hasKingMark(cell)) {
                    return true;
                }
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            int step = 1;
            int cell;
            while (isFreeFlags(cell = getCell(col + step * bishopDx[dir], row + step * bishopDy[dir]))) {
                step++;
            }
            if (getOwner(cell) == owner) {
                int primary = getPrimaryPiece(cell);
                if (primary == 3 || primary == 5) {
                    return true;
                }
                int secondary = getSecondaryPiece(cell);
                if (secondary == 3 || secondary == 5) {
                    return true;
                }
                if (step == KIND_ONE && hasKingMark(cell)) {
                    return true;
                }
            }
        }
        for (int dir = 0; dir < 8; dir++) {
            int cell = getCell(col + knightDx[dir], row + knightDy[dir]);
            if (getOwner(cell) == owner && (getPrimaryPiece(cell) == 2 || getSecondaryPiece(cell) == 2)) {
                return true;
            }
        }
        // Pawn attacks are found by stepping back along the attacker's diagonal steps; for owner
        // 1, whose pawns move toward higher rows, the pawns looked for stand at row - 1.
        for (int dir = 0; dir < KIND_TWO; dir++) {
            int cell = getCell(col + orthDx[dir], row - pawnRowSteps[owner - 1][dir]);
            if (getOwner(cell) == owner && (getPrimaryPiece(cell) == 1 || getSecondaryPiece(cell) == 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A clickable own piece exists only in the movement phase and only for the seat to move.
     */
    public boolean isOwnPieceAt(int col, int row) {
        return canMove() && getOwnerAt(col, row) == lastMove;
    }

    /**
     * base offsets the list numbers: with base 1 this allows derived list 7 while moving with loop
     * on, and lay list 1 while dropping. Lay mode 2 allows only index 0, and a pending promotion
     * allows only list 9.
     */
    public boolean canSelectForSeat(int index, int listIndex, int base) {
        if (isChainPending()) {
            return listIndex == CODE_9;
        }
        if (listIndex == CODE_6 + base && settings.loop != MODE_OFF && canMove()) {
            return true;
        }
        if (listIndex == CODE_0 + base && (settings.lay != KIND_TWO || index == 0)
                && canLay()) {
            return true;
        }
        return false;
    }

    /**
     * Lifts the piece off its square before marking so trial placements see the origin empty;
     * selSaved keeps it for moveTo to put back if the target is refused.
     */
    public void selectPiece(int col, int row) {
        selCol = col;
        selRow = row;
        selList = 0;
        movingPiece = selSaved = getCell(col, row);
        setCell(col, row, 0);
        markMoves(selCol, selRow, movingPiece, true);
    }

    /**
     * Leaves a fresh Integer(0) placeholder wherever the chosen object sits in lists 1 to 9, so a
     * derived list shows the gap too. moveTo later removes or restores that placeholder by
     * identity.
     */
    public void selectFromList(int index, int listIndex) {
        selCol = index;
        selRow = SPECTATOR_SEAT;
        selList = listIndex;
        Integer item = (Integer)pieceLists[listIndex].elementAt(index);
        selSaved = item.intValue();
        if (listIndex == KIND_ONE || listIndex == KIND_TWO) {
            movingPiece = selSaved;
        }
        else {
            // Items from capture, derived and promotion lists take the owner of the side to move;
            // lay-list items already carry their owner.
            movingPiece = withOwner(selSaved, lastMove);
        }
        replaceListItem(item, new Integer(0));
        boolean pawn = isPawn(movingPiece);
        int pieceZone;
        if (selList == KIND_ONE || selList == KIND_TWO) {
            pieceZone = pawn ? settings.layPawn : settings.layPiece;
        }
        else {
            pieceZone = pawn ? settings.loopPawn : settings.loopPiece;
        }
        // In the shared turn the local seat places without the legality probe; otherwise the side
        // to move places with the full test.
        markTargetRows(pieceZone, isSharedTurn() ? currentSeat : lastMove, movingPiece, isSharedTurn(), true);
    }

    /**
     * The origin is written as list number plus 1-based index, or as column letter plus 1-based
     * row. A board move from column 4, row 1 to column 4, row 3 gives "E2-E4", and the first item
     * of list 7 dropped on column 0, row 5 gives "71-A6".
     */
    void appendMove(int toCol, int toRow) {
        if (selList != 0) {
            moveLog.append(selList);
            moveLog.append(selCol + 1);
        }
        else {
            moveLog.append((char)(65 + selCol));
            moveLog.append(selRow + 1);
        }
        moveLog.append('-');
        moveLog.append((char)(65 + toCol));
        moveLog.append(toRow + 1);
    }

    /**
     * Applies chameleon rules when a mover carrying FLAG_CASTLE captures outside a pending
     * promotion, then files what remains of the victim in capture list 4 + lastMove. Mode 4, and
     * mode 3 for kings, merge: a queen taking a rook keeps queen as primary and gains rook as
     * secondary, and the rook, left with no piece bits, is not listed. Mode 2, and modes 1 and 3
     * for non-kings, exchange the low seven bits, so the two pieces trade types and king bit.
     */
    private int resolveSwap(int value, int other) {
        if (!chainPending && isCastlable(value)) {
            if (settings.chameleon == TARGET_FOUR || (settings.chameleon == CODE_3 && hasKingMark(value))) {
                int primary = getPrimaryPiece(value);
                int secondary = getSecondaryPiece(value);
                int otherPrimary = getPrimaryPiece(other);
                int otherSecondary = getSecondaryPiece(other);
                int p1 = (primary != 0) ? primary : otherPrimary;
                int p2 = (primary != 0) ? otherPrimary : 0;
                if (p1 == p2) {
                    p2 = 0;
                }
                value = packPieces(value, p1, p2);
                int s1 = (secondary != 0) ? secondary : otherSecondary;
                int s2 = (secondary != 0) ? otherSecondary : 0;
                if (s1 == s2) {
                    s2 = 0;
                }
                other = packPieces(other, s1, s2);
            }
            else if (settings.chameleon == MODE_TWO || ((settings.chameleon == KIND_ONE || settings.chameleon == CODE_3) && !hasKingMark(value))) {
                int swapped = (value & 0xff80) | (other & 0x007f);
                other = (other & 0xff80) | (value & 0x007f);
                value = swapped;
            }
        }
        // Only a victim with a piece or king bit left is listed; stripFlags removes its
        // short-lived bits while the victim keeps its own owner.
        if ((other & 0x007f) != 0) {
            pieceLists[KIND_TWO + KIND_TWO + lastMove].addElement(new Integer(stripFlags(other)));
            refreshDerivedLists(lastMove);
        }
        return value;
    }

    /**
     * Completes the selected move. Returns true when the turn has passed, and false when the
     * target was refused, a promotion choice is pending or a shared-turn seat still has drops
     * left.
     */
    public boolean moveTo(int col, int row, boolean log) {
        markDirty(4176);
        boolean doubleStep;
        if (isJumpTarget(col, row)) {
            // col is either the rook square or the king's landing square, and scanning from col
            // over free squares finds the rook. With castling 2, a king from column 4 and a rook
            // on 7, the king lands on 4 + 2 = 6, the rook moves to 5 and column 7 is cleared. With
            // castling 100 the king stops next to the rook's square and the rook goes one further
            // inward.
            int step = selCol > col ? -1 : 1;
            int scan = col;
            while (isFreeAt(scan, row)) {
                scan += step;
            }
            int landing = settings.castling == 100 ? scan - step : selCol + step * settings.castling;
            setCell(landing, row, movingPiece | FLAG_MOVED);
            setCell(landing - step, row, getCell(scan, row) | FLAG_MOVED);
            setCell(scan, row, 0);
            if (log) {
                appendMove(col, row);
            }
            clearJumpMarks();
            movingPiece = 0;
            chainPending = false;
        }
        else {
            // On a refused target the lifted piece goes back from selSaved, either into the list
            // placeholder or onto its square.
            if (!isMoveTarget(col, row)) {
                if (selList != 0) {
                    replaceListItem((Integer)pieceLists[selList].elementAt(selCol), new Integer(selSaved));
                }
                else {
                    setCell(selCol, selRow, selSaved);
                }
                movingPiece = 0;
                chainPending = false;
                clearMoveMarks();
                return false;
            }
            int target = getCell(col, row);
            int targetOwner = getOwner(target);
            // The square of an en passant victim, one row behind the target for the side to move.
            int capturedRow = row + lastMove * KIND_TWO - 3;
            // En passant applies only to board moves onto an empty marked square: mode 2 lets any
            // piece take, and mode 1 only a pawn moving one column sideways from the victim's row.
            boolean enPassant = (targetOwner == 0 && isEnPassantMarked(target)
                    && selList == 0
                    && (settings.enPassant == KIND_TWO
                    || (settings.enPassant == KIND_ONE && isPawn(movingPiece)
                    && (col == selCol + 1 || col == selCol - 1)
                    && selRow == capturedRow)));
            chainPending = isChainTarget(col, row);
            if (targetOwner != 0 || enPassant) {
                if (enPassant) {
                    target = getCell(col, capturedRow);
                }
                movingPiece = resolveSwap(movingPiece, target);
            }
            // Stepping onto an empty FLAG_CASTLE square moves the mark onto the piece, except for
            // kings in chameleon mode 1; that mark is what makes resolveSwap act on a later
            // capture.
            if (targetOwner == 0 && isCastlableAt(col, row)
                    && selList == 0
                    && (settings.chameleon != KIND_ONE || !hasKingMark(movingPiece))) {
                movingPiece |= FLAG_CASTLE;
            }
            if (enPassant) {
                setCell(col, capturedRow, 0);
            }
            // Read before setCell below overwrites the target and its marks.
            doubleStep = isDoubleStep(col, row);
            setCell(col, row, movingPiece | FLAG_MOVED);
            if (selList != 0) {
                removeListItem((Integer)pieceLists[selList].elementAt(selCol));
            }
            if (log) {
                appendMove(col, row);
            }
            // Old en passant marks expire here, before the new one is set, so the chance lasts one
            // reply.
            clearJumpMarks();
            movingPiece = 0;
            if (doubleStep && settings.enPassant != 0) {
                // For example, a pawn moving from row 1 to row 3 marks row (3 + 1) / 2 = 2.
                markEnPassant(col, (row + selRow) / KIND_TWO);
            }
            // A pending promotion keeps the turn, and the landing square stays in selCol and
            // selRow for choosePromotion.
            if (chainPending && hasPromotionChoices()) {
                selCol = col;
                selRow = row;
                markChainTarget(col, row);
                return false;
            }
            chainPending = false;
        }
        // In the shared drop turn a seat keeps placing while it can; once it cannot, its lay list
        // is emptied and its player marked away instead of passing the turn.
        if (isSharedTurn()) {
            if (canDropFor(currentSeat)) {
                return false;
            }
            pieceLists[KIND_NONE + currentSeat].removeAllElements();
            players[currentSeat - 1].away = true;
            updateClocks();
            return true;
        }
        // updateCheck reads lastMove, so it runs only after advanceSeat.
        advanceSeat();
        updateCheck();
        return true;
    }

    /**
     * Replaces by object identity in lists 1 to 9, so a derived list holding the same Integer is
     * updated too; equal values held in other objects are left alone.
     */
    private void replaceListItem(Integer oldItem, Integer replacement) {
        for (int listIndex = KIND_ONE; listIndex < 10; listIndex++) {
            Vector list = pieceLists[listIndex];
            for (int idx = 0; idx < list.size(); idx++) {
                if (list.elementAt(idx) == oldItem) {
                    list.setElementAt(replacement, idx);
                }
            }
        }
    }

    /**
     * Removes by identity across lists 1 to 9; idx-- rechecks the slot that the removal shifted
     * down.
     */
    private void removeListItem(Integer item) {
        for (int listIndex = KIND_ONE; listIndex < 10; listIndex++) {
            Vector list = pieceLists[listIndex];
            for (int idx = 0; idx < list.size(); idx++) {
                if (list.elementAt(idx) == item) {
                    list.removeElementAt(idx);
                    idx--;
                }
            }
        }
    }

    /**
     * Appends the same Integer objects after filtering. Toward list 9 kings and pawns are skipped;
     * toward a derived list pawns and other pieces follow loopPawn and loopPiece, and loop mode 3
     * stops once the target holds one item. A limit of -1 means no cap, because a size never
     * equals it.
     */
    private void copyListItems(int fromList, int toList) {
        Vector source = pieceLists[fromList];
        Vector target = pieceLists[toList];
        boolean pieceAllowed;
        boolean pawnAllowed;
        boolean kingAllowed;
        int limit = -1;
        if (toList == CODE_9) {
            pieceAllowed = true;
            pawnAllowed = false;
            kingAllowed = false;
        }
        else {
            pawnAllowed = settings.loopPawn != 0;
            pieceAllowed = settings.loopPiece != 0;
            kingAllowed = true;
            if (settings.loop == LAY_THREE) {
                limit = KIND_ONE;
            }
        }
        boolean bothAllowed = pieceAllowed & pawnAllowed;
        for (int idx = 0; idx < source.size() && target.size() != limit; idx++) {
            Integer item = (Integer)source.elementAt(idx);
            if (!kingAllowed && hasKingMark(item.intValue())) {
                continue;
            }
            if (bothAllowed) {
                target.addElement(item);
            }
            else if (isPawn(item)) {
                if (pawnAllowed) {
                    target.addElement(item);
                }
            }
            else if (pieceAllowed) {
                target.addElement(item);
            }
        }
    }

    /**
     * Rebuilds derived list 6 + seat from lists 2 + seat and 4 + seat, and must run after either
     * changes; with loop off the list stays empty. Seat 2, for example, rebuilds list 8 from lists
     * 4 and 6.
     */
    private void refreshDerivedLists(int seat) {
        pieceLists[CODE_6 + seat].removeAllElements();
        if (settings.loop != 0) {
            copyListItems(KIND_TWO + seat, CODE_6 + seat);
            copyListItems(4 + seat, CODE_6 + seat);
        }
    }

    /**
     * In promotion mode 1, list 9 is a fixed set and is left alone. Otherwise it is refilled from
     * the mover's capture list in modes 3 and 4 and from the other seat's in modes 2 and 4.
     * Returns whether anything is available.
     */
    private boolean hasPromotionChoices() {
        if (settings.promotion != KIND_ONE) {
            pieceLists[CODE_9].removeAllElements();
            if (settings.promotion == CODE_3 || settings.promotion == CODE_4) {
                copyListItems(4 + lastMove, CODE_9);
            }
            if (settings.promotion == KIND_TWO || settings.promotion == CODE_4) {
                copyListItems(4 + (lastMove ^ 3), CODE_9);
            }
        }
        return pieceLists[CODE_9].size() > 0;
    }

    /**
     * Finishes a promotion at selCol, selRow. Outside mode 1 the chosen object is removed from
     * every list, so it is also used up from its capture list, and the derived lists are rebuilt.
     * The piece takes the mover's owner while lastMove still names the mover, before advanceSeat.
     */
    public void choosePromotion(int index, boolean log) {
        markDirty(4176);
        Integer item = (Integer)pieceLists[9].elementAt(index);
        if (settings.promotion != KIND_ONE) {
            removeListItem(item);
            refreshDerivedLists(KIND_ONE);
            refreshDerivedLists(KIND_TWO);
            pieceLists[CODE_9].removeAllElements();
        }
        setCell(selCol, selRow, withOwner(item.intValue(), lastMove));
        // Logged as "+n" with the 1-based index, for example "E7-E8+1" for the first choice.
        if (log) {
            moveLog.append('+');
            moveLog.append(index + 1);
        }
        advanceSeat();
        chainPending = false;
        clearMoveMarks();
        updateCheck();
    }

    /**
     * Reports whether the side to move could drop from its derived list; loop mode 2 looks only at
     * the first item.
     */
    private boolean hasPendingDrops() {
        if (settings.loop == MODE_OFF) {
            return false;
        }
        return canPlaceAny(pieceLists[CODE_6 + lastMove], settings.loopPiece, settings.loopPawn, settings.loop == KIND_TWO, lastMove,
                false);
    }

    /**
     * Lifts each own piece in turn, asks markMoves whether it has any legal target without
     * marking, and puts it back; stops at the first piece that can move.
     */
    private boolean canAnyPieceMove() {
        for (int row = 0; row < settings.boardHeight; row++) {
            for (int col = 0; col < settings.boardWidth; col++) {
                if (getOwnerAt(col, row) != lastMove) {
                    continue;
                }
                int cell = getCell(col, row);
                setCell(col, row, 0);
                boolean movable = markMoves(col, row, cell, false);
                setCell(col, row, cell);
                if (movable) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 1 or 2 when only that owner has pieces on the board, and 0 when both or neither do;
     * scanning stops once both are seen.
     */
    private int getSoleOwner() {
        boolean sawOne = false;
        boolean sawTwo = false;
        for (int row = 0; row < settings.boardHeight; row++) {
            for (int col = 0; col < settings.boardWidth; col++) {
                int owner = getOwnerAt(col, row);
                if (owner == KIND_ONE) {
                    sawOne = true;
                }
                else if (owner == KIND_TWO) {
                    sawTwo = true;
                }
                if (sawOne && sawTwo) {
                    return 0;
                }
            }
        }
        return sawOne ? KIND_ONE : (sawTwo ? KIND_TWO : 0);
    }

    /**
     * In lay modes 1 and 2, once the side to move cannot drop anything, the drop phase ends for
     * both seats. Its lay list is cleared, the opponent's remaining lay items are copied into list
     * 2 + other when loop is on, and the opponent's lay list is cleared.
     */
    private void pruneLists() {
        if (!canLay()) {
            return;
        }
        if (settings.lay == KIND_ONE || settings.lay == KIND_TWO) {
            if (!canDropFor(lastMove)) {
                pieceLists[KIND_NONE + lastMove].removeAllElements();
                int other = lastMove ^ 3;
                if (settings.loop != MODE_OFF) {
                    copyListItems(KIND_NONE + other, KIND_TWO + other);
                    refreshDerivedLists(other);
                }
                pieceLists[KIND_NONE + other].removeAllElements();
            }
        }
    }

    /**
     * Called after moves and loads. It prunes drop lists and finds which side has an attacked
     * king, testing seat 1 first. When the side to move has no drop, pending drop or legal move,
     * it passes to startSeatTurn either nextOccupiedSeat of the checked side or the only owner
     * left on the board.
     */
    protected void updateCheck() {
        pruneLists();
        int side = 0;
        // No check is reported during the shared drop turn.
        if (!isSharedTurn()) {
            if (isSideAttacking(KIND_ONE)) {
                side = KIND_ONE;
            }
            else if (isSideAttacking(KIND_TWO)) {
                side = KIND_TWO;
            }
        }
        inCheck = side != 0;
        if (canLay() || hasPendingDrops() || canAnyPieceMove()) {
            return;
        }
        if (inCheck) {
            startSeatTurn(nextOccupiedSeat(side));
        }
        else {
            startSeatTurn(getSoleOwner());
        }
    }

    /**
     * Lay mode 3 starts with the shared turn, and seats with nothing to place are marked away at
     * once; if both are, their lay lists are dropped and seat 1 moves normally.
     */
    public void beginPlay() {
        state = 3;
        lastMove = settings.lay == LAY_THREE ? SPECTATOR_SEAT : KIND_ONE;
        if (settings.lay == LAY_THREE) {
            if (!canDropFor(KIND_ONE)) {
                players[0].away = true;
            }
            if (!canDropFor(KIND_TWO)) {
                players[1].away = true;
            }
            if (players[0].away && players[1].away) {
                pieceLists[KIND_ONE].removeAllElements();
                pieceLists[KIND_TWO].removeAllElements();
                lastMove = KIND_ONE;
            }
        }
        markDirty(ALL_BITS);
        updateCheck();
        updateClocks();
    }

    /**
     * Rebuilds from a position string with seat 1 to move; cells are zeroed first because
     * loadPosition writes only the cells it names.
     */
    public void loadFromString(String text) throws SeqMismatchException {
        resetSelection();
        clearFlags(0);
        loadPosition(text);
        lastMove = KIND_ONE;
        updateCheck();
        markDirty(4144);
        updateClocks();
    }

    /**
     * Replays a remote move. In the shared turn, text from a known player only marks that player's
     * drops as finished. Otherwise the text is "from-to" with an optional "+n": from is a list
     * digit and 1-based index or a column letter and 1-based row, to is a column letter and row,
     * and n picks the promotion. Malformed text, an unknown player, a bad list index or a missing
     * promotion choice raise SeqMismatchException.
     */
    public void receiveMove(String moveText, String playerName) throws SeqMismatchException {
        Tokenizer tokenizer;
        String first;
        if (isSharedTurn()) {
            int seat = findPlayerIndex(playerName);
            if (seat == 0) {
                throw new SeqMismatchException();
            }
            players[seat - 1].away = true;
            pieceLists[KIND_NONE + seat].removeAllElements();
            updateClocks();
            return;
        }
        tokenizer = new Tokenizer(moveText, "-+");
        int listKind = 0;
        int fromRow = 0;
        if (!tokenizer.hasMoreTokens() || (first = tokenizer.nextToken()).length() == 0) {
            throw new SeqMismatchException();
        }
        int fromPos;
        char head = first.charAt(0);
        if (head >= '0' && head <= '9') {
            listKind = head - '0';
            try {
                fromPos = Integer.parseInt(first.substring(1)) - 1;
            }
            catch (NumberFormatException e) {
                throw new SeqMismatchException();
            }
        }
        else {
            fromPos = first.charAt(0) - 'A';
            try {
                fromRow = Integer.parseInt(first.substring(1)) - 1;
            }
            catch (NumberFormatException e) {
                throw new SeqMismatchException();
            }
        }
        if (!tokenizer.hasMoreTokens()) {
            throw new SeqMismatchException();
        }
        String second = tokenizer.nextToken();
        if (second.length() == 0) {
            throw new SeqMismatchException();
        }
        int toCol = second.charAt(0) - 'A';
        int toRow;
        try {
            toRow = Integer.parseInt(second.substring(1)) - 1;
        }
        catch (NumberFormatException e) {
            throw new SeqMismatchException();
        }
        if (listKind != 0) {
            if (fromPos < 0 || fromPos >= pieceLists[listKind].size()) {
                throw new SeqMismatchException();
            }
            selectFromList(fromPos, listKind);
        }
        else {
            selectPiece(fromPos, fromRow);
        }
        // Logging stays off for a received move; if a promotion is pending afterwards, a promotion
        // token must follow.
        moveTo(toCol, toRow, false);
        if (isChainPending()) {
            if (!tokenizer.hasMoreTokens()) {
                throw new SeqMismatchException();
            }
            String promo = tokenizer.nextToken();
            if (promo.length() == 0) {
                throw new SeqMismatchException();
            }
            int promoIndex;
            try {
                promoIndex = Integer.parseInt(promo) - 1;
            }
            catch (NumberFormatException e) {
                throw new SeqMismatchException();
            }
            if (promoIndex < 0 || promoIndex >= pieceLists[CODE_9].size()) {
                throw new SeqMismatchException();
            }
            choosePromotion(promoIndex, false);
        }
    }

    /**
     * In the shared turn the whole board, without lists, is sent instead of a move; otherwise the
     * log is returned and emptied.
     */
    public String getMoveText() {
        if (isSharedTurn()) {
            return encodeBoard(0, settings.boardHeight, false);
        }
        String text = moveLog.toString();
        moveLog.setLength(0);
        return text;
    }

    /**
     * Unlike loadFromString, this also recreates lists 1 to 9 before loading the tree's string, so
     * the loaded lists replace the old contents.
     */
    protected void loadBoard(PropTree tree) throws SeqMismatchException {
        resetSelection();
        clearFlags(0);
        initLists();
        loadPosition(tree.getString());
    }

    /**
     * After the base class loads, check state and turn handling are recomputed when a game is
     * running.
     */
    public void loadFromTree(PropTree tree, String extra) throws SeqMismatchException {
        super.loadFromTree(tree, extra);
        if (isPlaying()) {
            updateCheck();
        }
    }
}
