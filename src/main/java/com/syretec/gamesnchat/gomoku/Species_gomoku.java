/*
 * Registers gomoku with the game framework by supplying factories for its session controller, its
 * GomokuSettings state and a GameState2 info object, together with the species key and a localized
 * title.
 */
package com.syretec.gamesnchat.gomoku;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

/**
 * Provides factory methods for creating the GomokuGame, its settings and its game info.
 */
public class Species_gomoku extends AbstractGameModule {

  public GameSessionBase createGameController(GamesManager gamesManager, String player1, String player2, boolean isNetwork) {
    return new GomokuGame(gamesManager, player1, player2, isNetwork);
  }

  public GameState createGameState() {
    return new GomokuSettings();
  }

  public GameState2 createGameInfo() {
    return new GameState2(2);
  }

  public String getSpeciesName() {
    return "gomoku";
  }

  public String getSpeciesTitle(Lang lang) {
		// The title is looked up through Lang using the English name as key.
		return lang.get("Javu Gomoku");
  }

}
