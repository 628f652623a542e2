package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.chess.ChessBoard;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.proptree.PropTree;

/**
 * Used on server to keep state of current Chess game.
 */
public class ChessState extends ChessBoard implements PropTreeWritable
{
	/**
	 * Create new Chess state.
	 * @param p1 player 1 name
	 * @param p2 player 2 name
	 * @param blitz blitz settings
	 */
	public ChessState(String p1, String p2, boolean blitz)
	{
		super(p1, p2, blitz, true);
		}

 	public void writeState(PropTree pt, boolean spec, int seat)
	{
		int min;
		int max;
		// Bit 1 selects the first half of the rows, bit 2 the second half
		if (spec || !isSharedTurn()) seat=3;
		if ((seat&1)!=0) min=0;
		else min=settings.boardHeight/2;
		if ((seat&2)!=0) max=settings.boardHeight;
		else max=settings.boardHeight-settings.boardHeight/2;

		pt.setString(encodeBoard(min, max, true));
		}

	/**
	 * The detail text covers the full board, with false as the last encode flag.
	 */
	public String getDetailText()
		{ return encodeBoard(0, settings.boardHeight, false); }

	public void receiveMove(String setup, String player) throws
		SeqMismatchException
	{
		if (isSharedTurn())
			{
			int type=findPlayerIndex(player);
			if (type==0) throw new SeqMismatchException();
			loadPosition(setup);
			pieceLists[type].removeAllElements();
			players[type-1].ready=true;
			if (players[0].ready && players[1].ready)
				{
				// Once both sides are ready, lastMove is set to 1 and check is updated.
				lastMove=1;
				updateCheck();
				}
			updateClocks();
			}
		else
			{
			super.receiveMove(setup, player);
			// The setup text is logged only after the base call returns, so a move rejected by an
			// exception is not logged.
			moveLog.append(setup);
			}
		}
	}
