/*
 * Registers checkers as a game module: it supplies the species name and title and creates the
 * controller, settings and info objects that the games framework asks for.
 */
package com.syretec.gamesnchat.checkers;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

public class Species_checkers extends AbstractGameModule {

    public GameSessionBase createGameController(GamesManager communicator,
                                              String mainPlayer,
                                              String slaveTable,
                                              boolean nonInteractive) {
        // Passes its arguments straight to CheckersGame.
        return new CheckersGame(communicator, mainPlayer, slaveTable, nonInteractive);
    }

    public GameState createGameState() {
        // Built with the no-arg constructor, so its fields start at Java defaults rather than at
        // DEFAULT's values until something reads values into it.
        return new CheckersSettings();
    }

    public GameState2 createGameInfo() {
        return new GameState2(2);
    }

    public String getSpeciesName() {
        // Key string for this species; getSpeciesTitle supplies the localized display title.
        return "checkers";
    }

    public String getSpeciesTitle(Lang lang) {
        return lang.get("Javu Checkers");
    }
}
