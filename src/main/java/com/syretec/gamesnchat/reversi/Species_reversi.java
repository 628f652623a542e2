/*
 * Registers Reversi with the games framework under the name reversi, creating a ReversiGame
 * controller per session, blank ReversiSettings for the settings state, and a two-slot GameState2
 * for game info.
 */
package com.syretec.gamesnchat.reversi;

import com.syretec.gamesnchat.game.AbstractGameModule;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameState2;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.javux.util.lang.Lang;

public class Species_reversi extends AbstractGameModule {
	
	public Species_reversi() {
	}
	
	public GameSessionBase createGameController(GamesManager manager, String boardId, String sessionId, boolean receiveChat) {
		return new ReversiGame(manager, boardId, sessionId, receiveChat);
	}	
	
	/**
	 * Built by the no-argument constructor, so its values stay zero until save fills them.
	 */
	public GameState createGameState() {
		return new ReversiSettings();
	}
	
	public GameState2 createGameInfo() {
		return new GameState2(2);
	}
	
	public String getSpeciesName() {
		return "reversi";
	}

	public String getSpeciesTitle(Lang lang) {
		return lang.get("Javu Reversi");
	}
}
