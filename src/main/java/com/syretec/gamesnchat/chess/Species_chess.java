/*
 * Registers the chess game type, supplying the session controller, the options object, the info
 * object and the species name and localized title that the games framework asks for.
 */
package com.syretec.gamesnchat.chess;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

public class Species_chess
extends AbstractGameModule
{
	/** Create the game session. */
	public GameSessionBase createGameController(
		GamesManager	serv,
		String			nameA,
		String			nameB,
		boolean			lagging)
	{
		return new ChessGame(serv, nameA, nameB, lagging);
	}

	public GameState createGameState() {
		// The no-argument constructor leaves every option at zero, false or null without calling
		// reset.
		return new ChessOptions();
	}
	public GameState2 createGameInfo() {
		return new GameState2(2);
	}
	public String getSpeciesName() {
		return "chess";
	}
	/** Return localized name of this game type. */
	public String getSpeciesTitle(Lang lang) {
		return lang.get("Javu Chess");
	}
}
