/*
 * Page that shows the server log: a label naming the log file above a log table. prepareValues
 * sets both labels and reloads the table, and getHtml passes the request options to the table
 * before the panel renders. The page has no apply action and no scroll pane.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;

public 
class PageAdmLog extends PageAbstract {
	private
	UixServerLog		table;
	private
	UiLabel				fileLabel;
	
	public PageAdmLog(ServerUI ui){
		super(ui, "amp_log");
		
		UiField panel;
		this.setContext(panel = new UiPanel(new UiField[][]{
			{fileLabel = new UiLabel()},
			{table = new UixServerLog(ui.getJavuServer())}
			},
			0, 4, 8
		));
		
		panel.setLayout(3, 1, 1);
		this.table.setLayout(3, 1, 1);
	}

	public void prepareValues(
		JavuServerConfig				config,
		Lang							lang
	){
		title = lang.get("Server log");
		fileLabel.setLabel(lang.get("log file: ??1", ui.getJavuServer().getLogFile()));
		// The table gets the same text as the file label.
		table.setLabel(lang.get("log file: ??1", ui.getJavuServer().getLogFile()));
		table.refreshLog();
		
	}
	
	public void refreshLog(){
		table.refreshLog();
	}
	
	public boolean hasApply(){
		return false;
	}

	public ActionResult apply(
		JavuServerConfig				config,
		Lang							lang,
		UiButton						btn
	){
		return null;
	}

	public boolean hasScroll(){
		return false;
	}
	
	public String getHtml(SortMap optionsSet){
		// The options go in as values with a null value map, so the table has read them before the
		// panel's HTML is built.
		table.setHtmlValues(optionsSet, null);
		return super.getHtml(optionsSet);
	}

	public String getShortTitle(Lang lang){
		return lang.get("Log");
	}
	
}
