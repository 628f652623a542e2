package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameInfo;
import com.syretec.gamesnchat.game.GameSettings;
import com.syretec.gamesnchat.game.GameController;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

/**
 * Minesweeper module (species) uses classes for options, board and controller. 
 */
public class Species_minesweeper extends AbstractGameModule {

    @Override
    public GameController createGameController(GamesManager gamesManager, String gameId, String gameRoomId, boolean isAlertNotified) {
        // isAlertNotified is passed on as the controller's initState.
        return new MinesweeperGame(gamesManager, gameId, gameRoomId, isAlertNotified);
    }

    @Override
    public GameSettings createGameState() {
        // Each call returns a new MinesweeperSettings instance.
        return new MinesweeperSettings();
    }

    @Override
    public GameInfo createGameInfo() {
        return new GameInfo(4);
    }

    @Override
    public String getSpeciesName() {
        return "minesweeper";
    }

    @Override
    public String getSpeciesTitle(Lang lang) {
        return lang.get("Javu Minesweeper");
    }
}
