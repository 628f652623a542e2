package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.jj.Packet;
import com.syretec.server.chatroom.Member;
import com.syretec.server.chatroom.MirrorMember;
import com.syretec.server.chatroom.RoomHandler;

/**
 * Battleships session.
 */
public class BattleshipsGame extends GameSession
{
	/**
	 * Game state.
	 */
	private BattleshipsState state;

	/**
	 * Create new session.
	 * @param room room handler
	 * @param player1 first player
	 * @param player2 second player
	 */
	public BattleshipsGame(RoomHandler room, String player1,
		String player2)
	{
		super(room, "battleships", player1, 2, player2);

		super.game=state=
			new BattleshipsState(player1, player2, true);
		// 60*15 gives a 900 second timeout.
		state.timeLimit=60*15;
		}

	public TableGame getState()
	{
		return state;
		}

	protected void onStartedChanged(boolean started)
	{
		if (started)
			sendMoveType(0);
		}
		
	protected void onGameStarted()
		{
		sendMoveType(0);
		}

	protected void replyMove(Packet pk, MirrorMember client) throws
		SeqMismatchException
	{
		// Both player views are encoded first, because getMoveText clears the cell flags and must
		// run last.
		String oldMovesImg1=state.encodeForPlayer(1);
		String oldMovesImg2=state.encodeForPlayer(2);

		int type=state.findPlayerIndex(pk.sender);
		if (type==0) throw new SeqMismatchException();
		// type is 1 or 2, so type^3 swaps it to the other player and the minus one gives the array
		// index; type 1 gives players[1].
		String opponentName=state.players[(type^3)-1].userName;

		Member opponent=null;
		Packet pk2;
			
		// Send to the client
		pk2=new Packet("moveAck");
		// The mover gets its own view, taken before the spectator encode clears the flags.
		pk2.setString("move", type==1? oldMovesImg1:oldMovesImg2);
		client.send(pk2);

		// Send to the opponent
		if (opponentName!=null)
			opponent=getUser(opponentName);
		if (opponent!=null)
			{
			pk2=new Packet("moveEho");
			pk2.setString("move", type==1? oldMovesImg2:oldMovesImg1);
			pk2.sender=pk.sender;
			opponent.send(pk2);
			}

		// Send to the spectators
		String movesImg=state.getMoveText();
		pk2=new Packet("moveEho");
		pk2.sender=pk.sender;
		pk2.setString("move", movesImg);
		// The mover and the opponent already got their own views. A null opponent skips no one
		// extra.
		broadcastExcept(pk2, client, opponent);
		}

	/**
	 * Send a packet to the users in the game session, except 2
	 * specified.
	 * @param p packet to send
	 * @param exception1 first user to skip
	 * @param exception2 second user to skip
	 */
	public void broadcastExcept(Packet p, Member exception1, Member
		exception2)
	{
		// The channel defaults to the session key only when the packet has none.
		if (p.channel==null) p.channel=key;
		for (int i=0, j=getUserCount(); i<j; i++)
			{
			Member user=getUser(i);
			if (user!=exception1 && user!=exception2)
				user.send(p);
			}
		}	
	}
