/*
 * Game module for soccer: factories give a SoccerSession for each match, a fresh SoccerSettings as
 * the game state and a GameState2 built with 2, together with the "soccer" name and a localized
 * title.
 */
package com.syretec.gamesnchat.soccer;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

public class Species_soccer extends AbstractGameModule {
    public GameSessionBase createGameController(GamesManager gamesManager, String playerName, String opponentName, boolean host) {
        return new SoccerSession(gamesManager, playerName, opponentName, host);
    }

    public GameState createGameState()
    {
        return new SoccerSettings();
    }

    public GameState2 createGameInfo() {
        return new GameState2(2);
    }

    public String getSpeciesName() {
        return "soccer";
    }

    public String getSpeciesTitle(Lang lang) {
        // The title passes through Lang, so a language without this key depends on how Lang
        // handles it.
        return lang.get("Javu Soccer");
    } 
}
