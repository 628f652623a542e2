package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.jj.Packet;
import com.syretec.server.chatroom.MirrorMember;
import com.syretec.server.chatroom.RoomHandler;

public class ChessRoom extends GameSession
{
  private ChessState game;

  public ChessRoom(RoomHandler handler, String roomId, String gameId)
  {
    super(handler, "chess", roomId, 2, gameId);
    super.game = game = new ChessState(roomId, gameId, true);
    game.timeLimit = 900;
  }

  public TableGame getGame() { return game; }

  /**
   * Move type 0 (the full board) is sent only when this packet ends the shared laying turn, in which
   * each side saw only its own half; later packets pass through with no extra send.
   */
  protected void handleMove(Packet packet, MirrorMember conn) throws SeqMismatchException
  {
    if(game.isSharedTurn())
    {
      super.handleMove(packet, conn);
      if(!game.isSharedTurn())
	    sendMoveType(0);
    }
    else
      super.handleMove(packet, conn);
  }
}
