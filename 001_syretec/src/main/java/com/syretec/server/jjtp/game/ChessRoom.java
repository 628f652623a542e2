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
   * Move type 0 is sent only when this packet ends an ongoing game; later packets pass through
   * with no extra send.
   */
  protected void handleMove(Packet packet, MirrorMember conn) throws SeqMismatchException
  {
    if(game.isFinished())
    {
      super.handleMove(packet, conn);
      if(!game.isFinished())
	    sendMoveType(0);
    }
    else
      super.handleMove(packet, conn);
  }
}
