/*
 * Page hosting the translation editor. With no button, apply saves the editor's work and reloads
 * the UI language; with a button, it passes the button to the editor.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;

public class PageSetLangedit extends PageAbstract{

	private UixLangEdit editor;	
	
	/**
	 * Set by setHtmlValues and cleared after each save; it chooses between editor.apply() and
	 * editor.saveCurrentFile().
	 */
	private boolean wasHtml;

	public PageSetLangedit(ServerUI ui) {
		super(ui, "stp_langedit", PageSetLang.ID);		
		setContext(editor=new UixLangEdit(this));
		editor.setLayout(3, 1, 1);
		editor.setPath(ui.getJavuServer().getBasePath()+"lang");
	}


	public String getShortTitle(Lang lang){
		return lang.get("Translation Editor");
	}
	
	public boolean hasScroll(){
		return false;
	}
	
	
	public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button){		
		// A null button means a save: values submitted as HTML are applied through editor.apply(),
		// otherwise the current file is saved directly.
		if (button==null){
			if (!wasHtml){
				editor.saveCurrentFile();
			} else {
				editor.apply();
			}
			wasHtml=false;
			ui.reloadLang();
		} else {
			editor.actionButton(button);
		} 
		return null;
	}

	
	@Override
	public void setHtmlValues(SortMap values, SortMap otherValues) {
		wasHtml=true;
		super.setHtmlValues(values, otherValues);
	}
	
	public void prepareValues(JavuServerConfig config, Lang lang){
		editor.setPath(ui.getJavuServer().getBasePath()+"lang");
		title=lang.get("Translation Editor");
	}
	
}
