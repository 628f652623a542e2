package com.syretec.gamesnchat.checkers;

import com.syretec.gamesnchat.game.Communicator;
import com.syretec.gamesnchat.game.GameController;
import com.syretec.gamesnchat.game.GameInfo;
import com.syretec.gamesnchat.game.GameSpecies;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.lang.Lang;

/**
 * Factory tying the "checkers" species to its controller, settings state and game info.
 */
public class Species_checkers extends GameSpecies {

    public GameController createGameController(Communicator communicator,
                                              String mainPlayer,
                                              String slaveTable,
                                              boolean nonInteractive) {
        return new CheckersGame(communicator, mainPlayer, slaveTable, nonInteractive);
    }

    public GameState createGameState() {
        // A blank settings object, not DEFAULT. Its fields stay zero until save() fills them.
        return new CheckersSettings();
    }

    public GameInfo createGameInfo() {
        return new GameInfo(2);
    }

    public String getSpeciesName() {
        return "checkers";
    }

    public String getSpeciesTitle(Lang lang) {
        return lang.get("Javu Checkers");
    }
}
