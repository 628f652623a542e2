/*
 * Registers minesweeper with the games framework: its factory methods build the session
 * controller, a fresh options state and the info record, and the name and title identify the game.
 */
package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

/**
 * Minesweeper module (species) uses classes for options, board and controller. 
 */
public class Species_minesweeper extends AbstractGameModule {

    @Override
    public GameSessionBase createGameController(GamesManager gamesManager, String gameId, String gameRoomId, boolean isAlertNotified) {
        // isAlertNotified is passed on as the controller's initState argument.
        return new MinesweeperGame(gamesManager, gameId, gameRoomId, isAlertNotified);
    }

    @Override
    public GameState createGameState() {
        // Each call returns a new MinesweeperOptions instance.
        return new MinesweeperOptions();
    }

    @Override
    public GameState2 createGameInfo() {
        return new GameState2(4);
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
