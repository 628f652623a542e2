/*
 * Plugs Ludo into the game framework: each factory call builds a new controller, state or
 * seat-info object, and the name and title identify the module.
 */
package com.syretec.gamesnchat.ludo;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

/**
 * Game module named "ludo"; it pairs LudoGame as controller with LudoOptions as state, four seats.
 */
public class Species_ludo extends AbstractGameModule {
	public GameSessionBase createGameController(GamesManager gamesManager, String gameId, String nick, boolean playing) {
		return new LudoGame(gamesManager, gameId, nick, playing);
	}

	public GameState createGameState() {
		// The no-argument LudoOptions skips reset, so every field, pieces included, starts at zero
		// until save fills it.
		return new LudoOptions();
	}

	public GameState2 createGameInfo() {
		return new GameState2(4);
	}

	public String getSpeciesName() {
		return "ludo";
	}

	public String getSpeciesTitle(Lang lang) {
		return lang.get("Javu Ludo");
	}
}
