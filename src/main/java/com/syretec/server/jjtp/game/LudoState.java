package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.ludo.LudoEngine;
import com.syretec.javux.proptree.PropTree;

/**
 * Used on server to keep state of current Ludo game.
 */
public class LudoState extends LudoEngine implements PropTreeWritable
{
	/**
	 * Create new Ludo state.
	 * @param p1 player 1 name
	 * @param p2 player 2 name
	 * @param blitz blitz settings
	 */
	public LudoState(String p1, String p2, boolean blitz)
	{
		super(p1, p2, blitz, true);
		}

	public void writeState(PropTree pt, boolean spectator, int revision)
	{
		StringBuffer sb=new StringBuffer();
		// The output is the dice value, then each piece's cell, each followed by ';'.
		sb.append(diceValue);
		sb.append(';');
		for (int i=0; i<pieceLocations.length; i++)
			for (int j=0; j<pieceLocations[i].length; j++)
				{
				// A position is flattened row-major, so x=3, y=2 on a width of 11 gives 25.
				sb.append(pieceLocations[i][j].x+
					pieceLocations[i][j].y*boardWidth);
					sb.append(';');
				}
		pt.setString(sb.toString());
		}
	}
