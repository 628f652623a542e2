/*
 * Snapshot of a TableGame as a GameState2 sized to its player count, copying ids, time, kind,
 * owner, state and each seat's name and ready flag.
 */
package com.syretec.server.jjtp.game;

import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.TableGame;

public class GameStateCopy extends GameState2
{
	public GameStateCopy(TableGame exampleGame)
	{
      super(exampleGame.players.length);
      copyFrom(exampleGame);
	}

	public void copyFrom(TableGame game)
	{
      // optionId comes from a fresh saveState() call, while gameId comes from the live game.
      optionId = game.saveState().gameId;
      gameId = game.gameId;

      gameTime = game.gameTime;
      gameKind = game.gameKind;
      ownerId = game.ownerId;

      // Indexes game.players with this copy's length, so the game needs at least as many seats;
      // the constructor sizes the copy from the game to ensure that.
      for(int i = 0; i < players.length; i++)
      {
      	players[i].userName = game.players[i].userName;
      	players[i].ready = game.players[i].ready;
	  }

      state = game.state;
   }
}
