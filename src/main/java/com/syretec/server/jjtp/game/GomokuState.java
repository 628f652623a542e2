package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.gomoku.GomokuGame2;
import com.syretec.javux.proptree.PropTree;

/**
 * Used on server to keep state of current Gomoku game.
 */
public class GomokuState extends GomokuGame2 implements PropTreeWritable
{
	/**
	 * Create new Gomoku state.
	 * @param p1 player 1 name
	 * @param p2 player 2 name
	 * @param blitz blitz settings
	 */
	public GomokuState(String p1, String p2, boolean blitz)
	{
		super(p1, p2, blitz, true);
		}

	public void writeState(PropTree pt, boolean spec, int revision)
	{
		// empty counts the run of cells since the last stone. appendBase26 writes that run before
		// each stone and returns the reset count. The run after the last stone is never written.
		int empty=0;
		StringBuffer sb=new StringBuffer();
		for (int h=0; h<height; h++)
			for (int w=0; w<width; w++)
			{
				// A stone of the winning line (its color + 4) is written as its color.
				int state=getCell(w, h)&3;
				if (state==1 || state==2)
					{
					empty=appendBase26(sb, empty);
					sb.append(state);
					}
				else
					++empty;
				}
		pt.setString(sb.toString());
		// The move count goes alongside the board string.
		pt.setInteger("move", moveCount);
		}
	}
