/*
 * Checkers game whose writeState stores exportPosition() as the tree's string value; profile and
 * seatId do not change the output.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.checkers.CheckersGame2;
import com.syretec.javux.proptree.PropTree;

public class CheckersGame extends CheckersGame2 implements PropTreeWritable
{
  public CheckersGame(String roomId, String gameId, boolean server)
  {
    super(roomId, gameId, server, true);
  }

  public void writeState(PropTree pt, boolean profile, int seatId)
  {
	pt.setString(exportPosition());
  }
}
