package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.reversi.ReversiEngine;
import com.syretec.javux.proptree.PropTree;

/**
 * Used on server to keep state of current Reversi game.
 */
public class ReversiState extends ReversiEngine implements
	PropTreeWritable
{
	/**
	 * Create new Reversi state.
	 * @param p1 player 1 name
	 * @param p2 player 2 name
	 * @param blitz blitz settings
	 */
	public ReversiState(String p1, String p2, boolean blitz)
		{ super(p1, p2, blitz, true); }

	public void writeState(PropTree pt, boolean spec, int revision)
	{
		// The run-length scheme is the same as Gomoku, but no move count is written.
		int empty=0;
		StringBuffer sb=new StringBuffer();
		for (int h=0; h<boardHeight; h++)
			for (int w=0; w<boardWidth; w++)
			{
				int state=getCell(w, h);
				if (state==1 || state==2)
					{
					empty=appendBase26(sb, empty);
					sb.append(state);
					}
				else
					++empty;
				}
		// Empty cells after the last stone are not written.
		pt.setString(sb.toString());
		}
	}
