/*
 * Settings page for game and chat room limits and the chat applet options. The constructor lays
 * out spinners, a checkbox and two combos. prepareValues labels them, loads their values from
 * JjtpConfigKeys entries and rebuilds both combos, and apply writes every field back under the
 * same keys. The emoticon combo is built from the subfolders of the emoticons folder under the
 * server's base path, so its choices reflect what is on disk each time prepareValues runs.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

import java.io.File;

public class PageSetRooms2 extends PageAbstract {
	
	private UiLabel lblGameUsers, lblGameLong, lblChatUsers, lblChatPrivs, lblAppletWidth, lblAppletHeight, lblAppletLayout, lblEmotSet;
	private UiSpinner spGameUsers, spGameLong, spChatUsers, spChatPrivs, spAppletWidth, spAppletHeight;
	private UiCombo cbAppletLayout;
	private UiCheckBox cbGameChatGuests;
	private UiCombo cbEmotSet;

	/**
	 * Spinner bounds: game and chat room users run from 5 to 499, long games and private chats
	 * from 0 to 499, applet width from 50 to 2499 and applet height from 40 to 2499.
	 */
	public PageSetRooms2(ServerUI ui) {
		super(ui, "amp_rooms2", "amp_rooms");		
		setContext(new UiPanel(new UiField[][]{
			{lblGameUsers=new UiLabel(), spGameUsers=new UiSpinner("uif_gameUsers", 5, 499)},
			{lblGameLong=new UiLabel(), spGameLong=new UiSpinner("uif_gameLong",0 , 499)},
			{cbGameChatGuests=new UiCheckBox("uif_gameChatGuests")},
			{lblChatUsers=new UiLabel(), spChatUsers=new UiSpinner("uif_chatUsers",5 , 499)},
			{lblChatPrivs=new UiLabel(), spChatPrivs=new UiSpinner("uif_chatPrivs", 0, 499)},
			{lblAppletWidth=new UiLabel(), spAppletWidth=new UiSpinner("uif_appletWidth",50, 2499)},
			{lblAppletHeight=new UiLabel(), spAppletHeight=new UiSpinner("uif_appletHeight",40 ,2499)},
			{lblAppletLayout=new UiLabel(), cbAppletLayout=new UiCombo("uif_appletLayout")},
			{lblEmotSet=new UiLabel(), cbEmotSet=new UiCombo("uif_emots")}
			
		}));
	}
	
	
	public void prepareValues(JavuServerConfig config, Lang lang){
		title=lang.get("Games & chat rooms.");
		description=lang.get("Specify games & chat room parameters.");
		lblGameUsers.setLabel(lang.get("Game room users limit:"));
		lblGameLong.setLabel(lang.get("Long games per user limit:"));
		lblChatUsers.setLabel(lang.get("Chat room users limit:"));
		lblChatPrivs.setLabel(lang.get("Priv chats per user limit:"));
		lblAppletWidth.setLabel(lang.get("Applet width:"));
		lblAppletHeight.setLabel(lang.get("Applet height:"));
		lblAppletLayout.setLabel(lang.get("Chat applet layout:"));
		lblEmotSet.setLabel(lang.get("Chat emoticon set:"));
		cbGameChatGuests.setLabel(lang.get("Enable game chat for guests"));
		cbGameChatGuests.setValue(config.getString(JjtpConfigKeys.roomGameChatGuests));
		spGameUsers.setValue(config.getString(JjtpConfigKeys.roomGameUsersLimit));
		spGameLong.setValue(config.getString(JjtpConfigKeys.roomGameLongLimit));
		spChatUsers.setValue(config.getString(JjtpConfigKeys.roomChatUsersLimit));
		spChatPrivs.setValue(config.getString(JjtpConfigKeys.roomChatPrivsLimit));
		spAppletWidth.setValue(config.getString(JjtpConfigKeys.roomAppletWidth));
		spAppletHeight.setValue(config.getString(JjtpConfigKeys.roomAppletHeight));
		
		// Items are removed and added again on every call, so repeated calls still leave just two
		// layout entries. The key "0" means windows and "1" means tabs, and that key is the value
		// stored under roomAppletTabs.
		cbAppletLayout.removeAllItems();
		cbAppletLayout.addItem("0", lang.get("windows"), "js.toWindow.icon");
		cbAppletLayout.addItem("1", lang.get("tabs"), "js.toTab.icon");
		cbAppletLayout.setValue(config.getString(JjtpConfigKeys.roomAppletTabs));
		
		//emoticons
		cbEmotSet.removeAllItems();
		String emotPath=ui.getJavuServer().getBasePath()+"emoticons";
		// File.list returns null when the path is not a directory or cannot be read, and the loop
		// condition checks for that before reading the length.
		String[] emotDirs=new File(emotPath).list();
		for (int i=0; emotDirs!=null && i<emotDirs.length; i++){
			// Only folders containing a javugnc.ini file count as emoticon sets:
			// emoticons/classic/javugnc.ini makes "classic" both the key and the shown text, while
			// plain files and folders without that file are skipped.
			if ((new File(emotPath+File.separator+emotDirs[i]+File.separator+"javugnc.ini")).isFile())
			cbEmotSet.addItem(emotDirs[i], emotDirs[i]);
		}
		// Selected after the list is rebuilt so that the stored set name can match one of the new
		// items.
		cbEmotSet.setValue(config.getString(JjtpConfigKeys.roomAppletEmots));
	}
	
	public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button){
		config.setString(JjtpConfigKeys.roomGameUsersLimit, spGameUsers.getValue());
		config.setString(JjtpConfigKeys.roomGameLongLimit, spGameLong.getValue());
		config.setString(JjtpConfigKeys.roomGameChatGuests, cbGameChatGuests.getValue());		
		config.setString(JjtpConfigKeys.roomChatUsersLimit, spChatUsers.getValue());
		config.setString(JjtpConfigKeys.roomChatPrivsLimit, spChatPrivs.getValue());
		config.setString(JjtpConfigKeys.roomAppletWidth, spAppletWidth.getValue());
		config.setString(JjtpConfigKeys.roomAppletHeight, spAppletHeight.getValue());
		config.setString(JjtpConfigKeys.roomAppletTabs, cbAppletLayout.getValue());
		config.setString(JjtpConfigKeys.roomAppletEmots, cbEmotSet.getValue());
		return null;	
	}
	
	public String getShortTitle(Lang lang){
		return lang.get("Applet");
	}

}
