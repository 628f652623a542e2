/*
 * Describes a Reversi board's size, hex or square grid, empty centre, corner cuts or extensions,
 * and anti mode. reset holds values to what ReversiEngine can build and derives hexCornerSet from
 * hexCorner, and both the full constructor and save run it. load writes values differing from
 * DEFAULT into a PropTree; save reads them back, with DEFAULT for absent keys.
 */
package com.syretec.gamesnchat.reversi;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.proptree.PropTree;

public class ReversiSettings extends GameState {
	
	/**
	 * Shared instance, also returned by createEmpty: an 8x8 square board with no corners.
	 */
	static final ReversiSettings DEFAULT =  new ReversiSettings(8, 8, false, false, 0, 0, 0, 0, 0, false);
	
	protected int boardX;
	protected int boardY;
	
	protected boolean hex;
	protected boolean emptyCenter;

	protected int hexCorner;
	protected int octCorner15;
	protected int octCorner37;
	protected int octCorner04;
	protected int octCorner26;

	protected boolean anti;
	
	/**
	 * Low six bits of hexCorner, one per corner; hexCorner 9 (binary 1001) sets corners 0 and 3.
	 */
	protected boolean[] hexCornerSet;
	
	
	public GameState createEmpty() {
		return DEFAULT;
	}
	
	public int getStatus() {
		return 1;
	}
	
	/**
	 * Fields stay zero and hexCornerSet null until save or reset runs.
	 */
	public ReversiSettings() {
	}
	
	public ReversiSettings(int boardX, int boardY, boolean hex, boolean emptyCenter, int hexCorner,
			int octCorner15, int octCorner37, int octCorner04, int octCorner26, boolean anti) {
		this.boardX = boardX;
		this.boardY = boardY;
		this.hex = hex;
		this.emptyCenter = emptyCenter;
		this.hexCorner = hexCorner;
		this.octCorner15 = octCorner15;
		this.octCorner37 = octCorner37;
		this.octCorner04 = octCorner04;
		this.octCorner26 = octCorner26;
		this.anti = anti;
		reset();
	}
	
	public GameState createInstance() {
		return new ReversiSettings(boardX, boardY, hex, emptyCenter, hexCorner, 
			octCorner15, octCorner37, octCorner04, octCorner26, anti);
	}

	protected boolean isSameKind(GameState src) {
		ReversiSettings rst = (ReversiSettings) src;
		return boardX == rst.boardX && boardY == rst.boardY && hex == rst.hex
			 && emptyCenter == rst.emptyCenter && hexCorner == rst.hexCorner && octCorner15 == rst.octCorner15
			 && octCorner37 == rst.octCorner37 && octCorner04 == rst.octCorner04 && octCorner26 == rst.octCorner26
			 && anti == rst.anti;
	}
	
	public void load(PropTree tree) {
		if (boardX != DEFAULT.boardX) tree.setInteger("boardX", boardX);
		if (boardY != DEFAULT.boardY) tree.setInteger("boardY", boardY);
		if (hex != DEFAULT.hex) tree.setBoolean("hex", hex);
		if (emptyCenter != DEFAULT.emptyCenter) tree.setBoolean("emptyCenter", emptyCenter);
		if (octCorner15 != DEFAULT.octCorner15) tree.setInteger("octCorner15", octCorner15);
		if (octCorner37 != DEFAULT.octCorner37) tree.setInteger("octCorner37", octCorner37);
		if (octCorner04 != DEFAULT.octCorner04) tree.setInteger("octCorner04", octCorner04);
		if (octCorner26 != DEFAULT.octCorner26) tree.setInteger("octCorner26", octCorner26);
		if (hexCorner != DEFAULT.hexCorner) tree.setInteger("hexCorner", hexCorner);
		if (anti != DEFAULT.anti) tree.setBoolean("anti", anti);
	}
	
	public void save(PropTree tree) {
		boardX = tree.getInteger("boardX", DEFAULT.boardX);
		boardY = tree.getInteger("boardY", DEFAULT.boardY);
		hex = tree.getBoolean("hex", DEFAULT.hex);
		emptyCenter = tree.getBoolean("emptyCenter", DEFAULT.emptyCenter);
		hexCorner = tree.getInteger("hexCorner", DEFAULT.hexCorner);
		octCorner15 = tree.getInteger("octCorner15", DEFAULT.octCorner15);
		octCorner37 = tree.getInteger("octCorner37", DEFAULT.octCorner37);
		octCorner04 = tree.getInteger("octCorner04", DEFAULT.octCorner04);
		octCorner26 = tree.getInteger("octCorner26", DEFAULT.octCorner26);	
		anti = tree.getBoolean("anti", DEFAULT.anti);
		reset();				
	}
	
	public void reset() {
		// Hex sizes are made odd, held to 7..15, with the height no larger than the width: 8 wide
		// by 10 high becomes 9 by 11, then 9 by 9.
		if (hex) {
			if (boardY % 2 == 0) boardY++;
			if (boardY < 7) boardY = 7;
			if (boardY > 15) boardY = 15;
			if (boardX % 2 == 0) boardX++;
			if (boardX < 7) boardX = 7;
			if (boardX > 15) boardX = 15;
			if (boardY > boardX) boardY = boardX;
		} else {
			// Square sides get matching parity by lowering the height, then are held to 6..16;
			// clamping can break the match, as 17x16 becomes 16x15.
			if ((boardX % 2 ^ boardY % 2) != 0) boardY--;
			if (boardY < 6) boardY = 6;	
			if (boardY > 16) boardY = 16;
			if (boardX < 6) boardX = 6;
			if (boardX > 16) boardX = 16;
		}
			
		hexCornerSet = new boolean[6];
		if (hex) {
			octCorner37 = 0;
			octCorner26 = 0;
			octCorner15 = 0;
			octCorner04 = 0;
			for (int i = 0; i < 6; i++) 
				hexCornerSet[i] = ((hexCorner >> i) & 1) != 0;
		} else {
			hexCorner = 0;
			// Cuts reach at most min(width, height) / 2 - 1, 3 on 8x8; added edges need an odd
			// width and shrink to what the larger cut leaves, so width 9 with octCorner15 = 2
			// allows octCorner04 up to 4 - 2 = 2.
			int ad = (boardX > boardY ? boardY : boardX) / 2 - 1;
			if (octCorner15 > ad) octCorner15 = ad;
			if (octCorner37 > ad) octCorner37 = ad;
			if (boardX % 2 == 1) {
				ad = octCorner15 > octCorner37 ? octCorner15 : octCorner37;
				int ymax = boardY / 2 - ad;
				int xmax = boardX / 2 - ad;
				if (octCorner04 > xmax) octCorner04 = xmax;
				if (octCorner26 > ymax) octCorner26 = ymax;
			} else {
				octCorner26 = 0;
				octCorner04 = 0;
			}					
		}
	}
}
