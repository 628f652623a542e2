/*
 * Registers Battleships with the game framework under the name "battleships" and a localized
 * title. It creates the BattleshipsGame controller, an empty BattleshipsSettings object whose
 * fields are all zero until filled, and a GameState2 built with the value 2.
 */
package com.syretec.gamesnchat.battleships;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

public class Species_battleships extends AbstractGameModule
{
    public String getSpeciesName()
    {
        return "battleships";
    }

    public String getSpeciesTitle(Lang lang)
    {
        return lang.get("Javu Battleships");
    }

    public GameSessionBase createGameController(GamesManager env, String title, String gameId, boolean weWillBe)
    {
        return new BattleshipsGame(env, title, gameId, weWillBe);
    }

    public GameState createGameState()
    {
        return new BattleshipsSettings();
    }

    public GameState2 createGameInfo()
    {
        return new GameState2(2);
    }
}
