/*
 * Holds one table's Ludo rule settings as public int and boolean fields, with DEFAULT as the
 * baseline. load copies the non-default fields into a PropTree and save reads them back, filling
 * absent keys from DEFAULT, so a load then save round trip restores the same values. The full
 * constructor and save both end in reset, which clamps pieces.
 */
package com.syretec.gamesnchat.ludo;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

/**
 * Ludo rule options. start, firstStart and repeat are dice bit masks (bit n-1 = face n), overlap
 * is one of 0, 1, 2, 4, 10, 12, a shortcut is 100 * player + index or 0, shortcutFor 0 = all.
 */
public class LudoOptions extends GameState {
	
	/**
	 * Four pieces, and 32 has only bit 5 set, so with the class comment's masks start, firstStart
	 * and repeat each use face 6 alone; overlap, capture on start and shortcuts are all 0 or
	 * false.
	 */
	static final LudoOptions DEFAULT = new LudoOptions(4, 32, 32, 32, 0, false, 0, 0, 0);
	
	public int pieces;
	public int start;
	public int firstStart;
	public int repeat;
	public int overlap;
	public boolean captureOnStart;
	public int shortcut1;
	public int shortcut2;
	public int shortcutFor;
	
	public GameState createEmpty() {
		// Returns the shared DEFAULT instance itself rather than a new object.
		return DEFAULT;
	}
	
	public int getStatus() {
		return 1;
	}
	
	public LudoOptions() {
	}
	
	public LudoOptions(int pieces, int start, int firstStart, int repeat, int overlap,
			boolean captureOnStart, int shortcut1, int shortcut2, int shortcutFor) {
		this.pieces = pieces;
		this.start = start;
		this.firstStart = firstStart;
		this.repeat = repeat;
		this.overlap = overlap;
		this.captureOnStart = captureOnStart;
		this.shortcut1 = shortcut1;
		this.shortcut2 = shortcut2;
		this.shortcutFor = shortcutFor;
		reset();
	}
	
	public GameState createInstance() {
		// Copies through the full constructor, so the copy is also clamped by reset.
		return new LudoOptions(pieces, start, firstStart, repeat, overlap,
			captureOnStart, shortcut1, shortcut2, shortcutFor);
	}
	
	protected boolean isSameKind(GameState src) {
		// The cast throws ClassCastException if src is not a LudoOptions; all nine fields must
		// match for true.
		LudoOptions o = (LudoOptions) src;
		return pieces == o.pieces && start == o.start && firstStart == o.firstStart
			&& repeat == o.repeat && overlap == o.overlap && captureOnStart == o.captureOnStart
			&& shortcut1 == o.shortcut1 && shortcut2 == o.shortcut2 && shortcutFor == o.shortcutFor;
	}
	
	/**
	 * Writes only values that differ from DEFAULT; save reads missing keys back as DEFAULT.
	 */
	public void load(PropTree tree) {
		if (pieces != DEFAULT.pieces) tree.setInteger("pieces", pieces);
		if (start != DEFAULT.start) tree.setInteger("start", start);
		if (firstStart != DEFAULT.firstStart) tree.setInteger("firstStart", firstStart);
		if (repeat != DEFAULT.repeat) tree.setInteger("repeat", repeat);
		if (overlap != DEFAULT.overlap) tree.setInteger("overlap", overlap);
		if (captureOnStart != DEFAULT.captureOnStart) tree.setBoolean("captureOnStart", captureOnStart);
		if (shortcut1 != DEFAULT.shortcut1) tree.setInteger("shortcut1", shortcut1);
		if (shortcut2 != DEFAULT.shortcut2) tree.setInteger("shortcut2", shortcut2);
		if (shortcutFor != DEFAULT.shortcutFor) tree.setInteger("shortcutFor", shortcutFor);
	}
	
	public void save(PropTree tree) {
		pieces = tree.getInteger("pieces", DEFAULT.pieces);
		start = tree.getInteger("start", DEFAULT.start);
		firstStart = tree.getInteger("firstStart", DEFAULT.firstStart);
		repeat = tree.getInteger("repeat", DEFAULT.repeat);
		overlap = tree.getInteger("overlap", DEFAULT.overlap);
		captureOnStart = tree.getBoolean("captureOnStart", DEFAULT.captureOnStart);
		shortcut1 = tree.getInteger("shortcut1", DEFAULT.shortcut1);
		shortcut2 = tree.getInteger("shortcut2", DEFAULT.shortcut2);
		shortcutFor = tree.getInteger("shortcutFor", DEFAULT.shortcutFor);
		// Clamping here also catches an out-of-range pieces value read from the tree.
		reset();
	}
	
	/**
	 * Keeps the piece count in the options panel's range 1..9.
	 */
	public void reset() {
		// For example 0 becomes 1 and 12 becomes 9; values already in 1..9 are unchanged.
		pieces = TableGame.clamp(pieces, 1, 9);
	}
}
