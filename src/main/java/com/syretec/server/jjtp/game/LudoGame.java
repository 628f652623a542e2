package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.jj.Packet;
import com.syretec.server.chatroom.MirrorMember;
import com.syretec.server.chatroom.RoomHandler;

/**
 * Session for Ludo game.
 */
public class LudoGame extends GameSession
{
	/**
	 * Ludo state.
	 */
	private LudoState state;

	/**
	 * Create new session.
	 * @param room room handler
	 * @param player1 first player
	 * @param player2 second player
	 */
	public LudoGame(RoomHandler room, String player1, String player2)
	{
		super(room, "ludo", player1, 4, player2);

		super.game=state=new LudoState(player1, player2, true);
		state.timeLimit=60*15;
		}

	public TableGame getState()
	{
		return state;
		}

	protected void handleStart(Packet pk, MirrorMember client) throws
		SeqMismatchException
	{
		super.handleStart(pk, client);

		// The start that begins play rolls the first die; the players learn it as after a move.
		if (state.isPlaying())
			sendMoveType(0);
		}

	protected void replyMove(Packet pk, MirrorMember client) throws
		SeqMismatchException
	{
		// The base handling runs first, so isPlaying sees the applied move.
		super.replyMove(pk, client);

		// While play goes on (isPlaying), every move also sends move type 0 with the next die;
		// a move that ends the game sends nothing extra.
		if (state.isPlaying())
			sendMoveType(0);		
		}
	}
