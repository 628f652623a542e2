/*
 * Four-seat minesweeper room around a MinesweeperGame with a 900 time limit. Starting a game
 * settles marks with syncMarks and sends move type 0, while stopping sends type 1 only if a mine
 * count is pending. linkPlayers hands getRanking's name-and-place list to restoreLinks and does
 * nothing when that list is null.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.TableGame;
import com.syretec.server.chatroom.RoomHandler;

import java.util.Vector;

public class MinesweeperRoom extends GameSession
{
  private MinesweeperGame game;

  public MinesweeperRoom(RoomHandler handler, String roomId, String gameId)
  {
    super(handler, "minesweeper", roomId, 4, gameId);
    super.game = game = new MinesweeperGame(roomId, gameId, true);
    game.timeLimit = 900;
  }

  public TableGame getGame() { return game; }

  protected void onStartedChanged(boolean started)
  {
    if(started)
    {
      game.syncMarks();
	  sendMoveType(0);
    }
    else if(game.countPending)
      sendMoveType(1);
  }

  protected void onGameStarted()
  {
    game.syncMarks();
	sendMoveType(0);
  }

  protected void linkPlayers()
  {
	Vector links = game.getRanking();
	if(links != null)
	  restoreLinks(links);
  }
}
