/*
 * Holds the field size, goal width and corner size for a game, stores them in a PropTree and keeps
 * them within legal ranges. reset clamps these inputs and derives goalSlots and goalRemainder,
 * which SoccerBoardGame uses to shape the goal mouths.
 */
package com.syretec.gamesnchat.soccer;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.proptree.PropTree;

public class SoccerSettings extends GameState
{
	/**
	 * Goal width is counted in tenths of a cell, so 20 means a two-cell goal.
	 */
	final static SoccerSettings DEFAULT=new SoccerSettings(8, 10, 20, 0);
	int boardWidth;
	int boardHeight;
	int goalWidth;
	int cornerSize;
	
	int goalSlots;
	int goalRemainder;

	public GameState createEmpty()
	{
		return DEFAULT;
	}

	public int getStatus()
	{
		return 1;
	}

	public SoccerSettings()
	{
		
	}
	public SoccerSettings(int w, int h, int goal, int corner)
	{
		boardWidth = w;
		boardHeight = h;
		goalWidth=goal;
		cornerSize=corner;
		reset();
	}

	public GameState createInstance()
	{
		return new SoccerSettings(boardWidth, boardHeight, goalWidth, cornerSize);
	}
	
	protected boolean isSameKind(GameState other)
	{
		SoccerSettings opt=(SoccerSettings)other;
		return boardWidth==opt.boardWidth && boardHeight==opt.boardHeight && goalWidth==opt.goalWidth && cornerSize==opt.cornerSize;
	}

	public void load(PropTree node)
	{
		// Writes into node, storing only values that differ from DEFAULT; save reads them back,
		// falling back to DEFAULT.
		if (boardWidth!=DEFAULT.boardWidth) node.setInteger("boardX", boardWidth);
		if (boardHeight!=DEFAULT.boardHeight) node.setInteger("boardY", boardHeight);
		if (goalWidth!=DEFAULT.goalWidth) node.setInteger("goal", goalWidth);
		if (cornerSize!=DEFAULT.cornerSize) node.setInteger("corner", cornerSize);
	}

	public void save(PropTree node)
	{
		boardWidth=node.getInteger("boardX", DEFAULT.boardWidth);
		boardHeight=node.getInteger("boardY", DEFAULT.boardHeight);
		goalWidth=node.getInteger("goal", DEFAULT.goalWidth);
		cornerSize=node.getInteger("corner", DEFAULT.cornerSize);
		reset();
	}
	public void reset() {
		// Masking with 0xfe rounds down to an even value (9 becomes 8) and also drops any bits
		// above 255.
		boardWidth&=0xfe;
		boardHeight&=0xfe;
		if (boardWidth>24) boardWidth=24;
		if (boardWidth<4 ) boardWidth=4;
		if (boardHeight>24) boardHeight=24;
		if (boardHeight<2 ) boardHeight=2;
		if (goalWidth>boardWidth*10) goalWidth=boardWidth*10;
		// For example, 18 gives 2 slots and remainder 8, 22 gives 2 and 2, and 20 gives 2 and 0.
		goalSlots=(goalWidth+2)/10;
		goalRemainder=goalWidth%10; 
		// Corners take at most half the height and half the width left beside the goal: width 8
		// with goal 20 allows (80-20)/20 = 3.
		if (cornerSize*2>boardHeight) cornerSize=boardHeight/2;
		if (cornerSize*20>boardWidth*10-goalWidth) cornerSize=(boardWidth*10-goalWidth)/20;
		
	}

}
