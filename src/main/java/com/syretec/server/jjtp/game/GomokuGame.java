package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.TableGame;
import com.syretec.server.chatroom.RoomHandler;

/**
 * Game session for Gomoku.
 */
public class GomokuGame extends GameSession
{
	/**
	 * Game state.
	 */
	private GomokuState state;

	/** 
	 * Create game session.
	 * @param room room handler
	 * @param black first player
	 * @param white second player
	 */
	public GomokuGame(RoomHandler room, String black, String white)
	{
		super(room, "gomoku", black, 2 , white);

		// The field and super.game hold the same object, so the base session and this class share
		// one state.
		super.game=state=new GomokuState(black, white, true);
		// 60*15 gives a 900 second timeout.
		state.timeLimit=60*15;
		}

	/**
	 * Get game state. 
	 */
	public TableGame getState()
	{
		return state;
		}
	}
