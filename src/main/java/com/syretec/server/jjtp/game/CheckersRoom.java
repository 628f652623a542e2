/*
 * Two-seat checkers room that registers type "checkers" with GameSession and owns a CheckersGame
 * built with server true and a 900 time limit.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.TableGame;
import com.syretec.server.chatroom.RoomHandler;

public class CheckersRoom extends GameSession
{
  private CheckersGame game;

  public CheckersRoom(RoomHandler handler, String roomId, String gameId)
  {
    super(handler, "checkers", roomId, 2, gameId);
    // Stored in both the base field and the typed one so GameSession and getGame share one
    // instance.
    super.game = game = new CheckersGame(roomId, gameId, true);
    game.timeLimit = 900;
  }

  public TableGame getGame() { return game; }
}
