/*
 * Registers chat as a species under the key chat. Each room entry creates and connects a fresh
 * ChatRoom, and a disconnect closes that room's private chats.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.gamesnchat.ChatHost;
import com.syretec.gamesnchat.Species;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingComponent;

public class Species_chat implements Species {
	public static final String CHAT_KEY = "chat";
	private ChatRoom chatModule;
	@Override
	public String getSpeciesTitle(Lang baLang) {
		return baLang.get("Chat");
	}
	@Override
	public String getSpeciesName() {
		return CHAT_KEY;
	}
	@Override
	public void enterRoom(ChatHost connection, String roomId) {
		chatModule = new ChatRoom(connection, this, roomId);
		chatModule.connect();
	}
	@Override
	public void onDisconnect() {
		if(chatModule!=null) {
			chatModule.closeAllPrivs();
		}
	}
	/**
	 * enterRoom must be called first, because chatModule is null until then.
	 */
	@Override
	public WingComponent getRoomComponent() {
		return chatModule.mainPanel;
	}

}
