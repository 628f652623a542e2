/*
 * Settings page for choosing the server language. prepareValues fills a combo with English plus
 * one entry per translation listed from the lang folder. apply stores the chosen code and then
 * asks the UI to reload its language.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;

public class PageSetLang extends PageAbstract{

	/**
	 * Also passed by PageSetLangedit as its second constructor argument.
	 */
	public static final String ID="stp_lang";
	
	private UiLabel lblLanguage;
	private UiCombo cbLang;


	public PageSetLang(ServerUI ui) {
		super(ui, ID,"amp_settings");
		setContext(new UiPanel(new UiField[][]{
			{lblLanguage=new UiLabel(), cbLang=new UiCombo("uif_lang")}
		}));
	}
	
	public String getShortTitle(Lang lang){
		return lang.get("Language");		
	}

	public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button){
		config.setString(ServerConfigKeys.SERVER_LANGUAGE, cbLang.getValue());
		ui.reloadLang();
		return null;	
	}
	
	public void prepareValues(JavuServerConfig config, Lang lang){
		title=lang.get("Language");
		description=lang.get("Choose one of available translations\nor create own using 'Translation Editor'");	
		lblLanguage.setLabel("Language:");
		// Cleared first so that repeated calls do not add duplicate entries.
		cbLang.removeAllItems();
		String[] langFiles=UixLangEdit.listLangs(ui.getJavuServer().getStartPath()+"lang");
		cbLang.addItem("en", "English");
		for(int i=0; i<langFiles.length; i++){
			// The key is the first two characters of the listed name and the shown text is the
			// full name, so a name beginning with "de" gives the key "de".
			cbLang.addItem(langFiles[i].substring(0, 2), langFiles[i]);
		} 
		cbLang.setValue(config.getString(ServerConfigKeys.SERVER_LANGUAGE));
	}

}
