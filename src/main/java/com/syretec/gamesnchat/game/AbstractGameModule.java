/*
 * Base for one game type: subclasses supply its names and the factories for game controllers, game
 * info and game state. enterRoom builds the single GamesManager for the room and announces entry,
 * and the other methods act on that manager.
 */
package com.syretec.gamesnchat.game;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.Species;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingComponent;

public abstract class AbstractGameModule implements Species {
	private GamesManager room;

	public abstract String getSpeciesName();

	public abstract GameSessionBase createGameController(GamesManager gamesManager,
	                                                     String roomId, String playerList, boolean playing);

	public abstract GameState2 createGameInfo();

	public abstract GameState createGameState();

	public void enterRoom(ChatHost client, String appId) {
		room = new GamesManager(client, this, getSpeciesName(), appId);
		room.sendRoomEnter();
	}

	public void onDisconnect() {
		// This guard covers a disconnect that arrives before enterRoom ever ran.
		if (room != null) {
			room.closeAll();
		}
	}

	public WingComponent getRoomComponent() {
		// room is assigned only in enterRoom, so this needs enterRoom to have run first.
		return room.layout;
	}

	public abstract String getSpeciesTitle(Lang lang);
}
