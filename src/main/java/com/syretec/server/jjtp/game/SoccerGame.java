/*
 * Soccer game whose writeState stores the full move log as the tree's string; profile and clientId
 * do not change the output.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.soccer.SoccerBoardGame;
import com.syretec.javux.proptree.PropTree;

public class SoccerGame extends SoccerBoardGame implements PropTreeWritable
{
  public SoccerGame(String roomId, String gameId, boolean server)
  {
    super(roomId, gameId, server, true);
  }

  public void writeState(PropTree pt, boolean profile, int clientId)
  {
	pt.setString(fullMoveLog.toString());
  }
}
