package com.syretec.gamesnchat.chess;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

/**
* Options/flags for the variant.
*/
public class ChessOptions extends GameState {
	/** Board width. */
	int		boardWidth;
	/** Board height. */
	public int	boardHeight;
	/** Castling mode. */
	int		castling;
	/** Pawn double jump mode. 0 for none. */
	int		doubleJump;
	/** Promotion mode. */
	int		promotion;
	/** En passant mode (if jump is not 0). */
	int		enPassant;
	/** Use hybrid chess. */
	boolean	hybrid;
	/** Chameleon type. */
	int		chameleon;
	/** Board loop mode. */
	int		loop;
	/** Board loop setting for pieces. */
	int		loopPiece;
	/** Board loop setting for pawns. */
	int		loopPawn;
	/** True if has custom layout. */
	boolean hasLayout;
	/** Starting layout if has. */
	String	layout;
	/** Placement mode. */
	int		lay;
	/** Piece placement setting (lay). */
	int		layPiece;
	/** Pawn placement setting (lay). */
	int		layPawn;

	/**
	 * Saved options store only fields that differ from these values, and save falls back to them.
	 * Changing a value here changes how existing saved options read back.
	 */
	static final ChessOptions DEFAULT = new ChessOptions(
		8, 8, 2, 32, 1, 1, false, 0, 0, 0, 0, 0, 0, 0, null
	);
	public GameState createEmpty() {
		// Returns the shared DEFAULT instance itself, so callers must not modify it: save and load
		// read it.
		return DEFAULT;
	}

	/** Return state version serial. */
	public int getStatus() {
		return 1;
	}

	public ChessOptions() {}

	public ChessOptions(
		int		boardWidth,
		int		boardHeight,
		int		castling,
		int		doubleJump,
		int		promotion,
		int		enPassant,
		boolean	hybrid,
		int		chameleon,
		int		loop,
		int		loopPiece,
		int		loopPawn,
		int		lay,
		int		layPiece,
		int		layPawn,
		String	layout
	) {
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.castling = castling;
		this.doubleJump = doubleJump;
		this.promotion = promotion;
		this.enPassant = enPassant;
		this.hybrid = hybrid;
		this.chameleon = chameleon;
		this.loop = loop;
		this.loopPiece = loopPiece;
		this.loopPawn = loopPawn;
		this.layout = layout;
		// hasLayout is derived, never passed in; reset() depends on it to clear lay.
		this.hasLayout = layout != null;
		this.lay = lay;
		this.layPiece = layPiece;
		this.layPawn = layPawn;
		// Normalizes the fields, so the stored values may differ from the arguments.
		reset();
	}

	public GameState createInstance() {
		return new ChessOptions(
			boardWidth,
			boardHeight,
			castling,
			doubleJump,
			promotion,
			enPassant,
			hybrid,
			chameleon,
			loop,
			loopPiece,
			loopPawn,
			lay,
			layPiece,
			layPawn,
			layout
		);
	}

	/** Compare for equality. */
	protected boolean isSameKind(GameState state) {
		ChessOptions v = (ChessOptions) state;
		// Both hasLayout flags are equal by now, so the layout text is compared only when both
		// sides have one.
		return
			boardWidth		== v.boardWidth		&&
			boardHeight		== v.boardHeight	&&
			castling		== v.castling		&&
			doubleJump		== v.doubleJump		&&
			promotion		== v.promotion		&&
			enPassant		== v.enPassant		&&
			hybrid			== v.hybrid			&&
			chameleon		== v.chameleon		&&
			loop			== v.loop			&&
			loopPiece		== v.loopPiece		&&
			loopPawn		== v.loopPawn		&&
			lay				== v.lay			&&
			layPiece		== v.layPiece		&&
			layPawn			== v.layPawn		&&
			hasLayout		== v.hasLayout		&&
			(!hasLayout || layout != null && layout.equals(v.layout));
	}

	/** Write the options that differ from the defaults. */
	public void load(PropTree dst) {
		// Fields equal to DEFAULT are left out; save restores them from DEFAULT.
		if (boardWidth != DEFAULT.boardWidth) {
			dst.setInteger("boardX", boardWidth);
		}
		if (boardHeight != DEFAULT.boardHeight) {
			dst.setInteger("boardY", boardHeight);
		}
		if (castling != DEFAULT.castling) {
			dst.setInteger("castling", castling);
		}
		if (doubleJump != DEFAULT.doubleJump) {
			dst.setInteger("doubleJump", doubleJump);
		}
		if (promotion != DEFAULT.promotion) {
			dst.setInteger("promotion", promotion);
		}
		if (enPassant != DEFAULT.enPassant) {
			dst.setInteger("enPassant", enPassant);
		}
		if (hybrid != DEFAULT.hybrid) {
			dst.setBoolean("hybrid", hybrid);
		}
		if (chameleon != DEFAULT.chameleon) {
			dst.setInteger("chameleon", chameleon);
		}
		if (loop != DEFAULT.loop) {
			dst.setInteger("loop", loop);
		}
		if (loopPiece != DEFAULT.loopPiece) {
			dst.setInteger("loopPiece", loopPiece);
		}
		if (loopPawn != DEFAULT.loopPawn) {
			dst.setInteger("loopPawn", loopPawn);
		}
		// The default layout is null, so any layout present is written.
		if (layout != null) {
			dst.setString("layout", layout);
		}
		if (lay != DEFAULT.lay) {
			dst.setInteger("lay", lay);
		}
		if (layPiece != DEFAULT.layPiece) {
			dst.setInteger("layPiece", layPiece);
		}
		if (layPawn != DEFAULT.layPawn) {
			dst.setInteger("layPawn", layPawn);
		}
	}

	/** Parse the options. */
	public void save(PropTree src) {
		boardWidth = src.getInteger("boardX", DEFAULT.boardWidth);
		boardHeight = src.getInteger("boardY", DEFAULT.boardHeight);
		castling = src.getInteger("castling", DEFAULT.castling);
		doubleJump = src.getInteger("doubleJump", DEFAULT.doubleJump);
		promotion = src.getInteger("promotion", DEFAULT.promotion);
		enPassant = src.getInteger("enPassant", DEFAULT.enPassant);
		hybrid = src.getBoolean("hybrid", DEFAULT.hybrid);
		chameleon = src.getInteger("chameleon", DEFAULT.chameleon);
		loop = src.getInteger("loop", DEFAULT.loop);
		loopPiece = src.getInteger("loopPiece", DEFAULT.loopPiece);
		loopPawn = src.getInteger("loopPawn", DEFAULT.loopPawn);
		layout = src.getString("layout", DEFAULT.layout);
		// Must be recomputed before reset(), which reads hasLayout.
		hasLayout = layout != null;
		lay = src.getInteger("lay", DEFAULT.lay);
		layPiece = src.getInteger("layPiece", DEFAULT.layPiece);
		layPawn = src.getInteger("layPawn", DEFAULT.layPawn);
		// Values read from a stored tree are bounded and normalized here like constructor
		// arguments.
		reset();
	}

	/** Fix things up. */
	public void reset() {
		// Bounds passed to TableGame.clamp are 5 and 16, for width and height alike.
		boardWidth = TableGame.clamp(boardWidth, 4 + 1, 15 + 1);
		boardHeight = TableGame.clamp(boardHeight, 4 + 1, 15 + 1);
		// En passant has no effect without a double jump, so it is cleared.
		if (doubleJump == 0) {
			enPassant = 0;
		}
		// This must run before the lay check, so that a missing layout also clears layPiece and
		// layPawn.
		if (!hasLayout) {
			lay = 0;
		}
		if (lay == 0) {
			layPiece = 0;
			layPawn = 0;
		}
		// The loop sub-settings are zeroed when looping is off, so equal option sets compare
		// equal.
		if (loop == 0) {
			loopPiece = 0;
			loopPawn = 0;
		}
		// Chameleon modes 3 and 4 are kept only with hybrid on; otherwise they fall back to 1.
		if (!hybrid
		&&	(chameleon == 4
		||	 chameleon == 3)) {
			chameleon = 1;
		}
	}
}
