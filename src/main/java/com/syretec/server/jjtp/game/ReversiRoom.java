/*
 * Two-seat reversi room that registers type "reversi" with GameSession and owns a ReversiState
 * built with server true and a 900 time limit.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.TableGame;
import com.syretec.server.chatroom.RoomHandler;

public class ReversiRoom extends GameSession
{
  private ReversiState game;

  public ReversiRoom(RoomHandler handler, String roomId, String gameId)
  {
    super(handler, "reversi", roomId, 2, gameId);
    super.game = game = new ReversiState(roomId, gameId, true);
    game.timeLimit = 900;
  }

  public TableGame getGame() { return game; }
}
