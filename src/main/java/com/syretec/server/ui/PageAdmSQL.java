/*
 * Page for running SQL against the server database. The upper panel takes a preset or a typed
 * query, and prepareValues runs it and fills the table with up to the spinner's row count, showing
 * a marker when more rows exist. The lower panel runs fixed cleanup actions through apply, and
 * only when the confirmation box is ticked. The page is enabled only while the server reports
 * ready.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.chatroom.Database;

import java.awt.event.ItemEvent;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public
class PageAdmSQL extends PageAbstract
{
	private
	UiLabel				actionLabel;
	private
	UixTable			table;
	private
	UiCombo				cbQuery;
	private
	UiTextArea			tfQuery;
	private
	UiButton			bExec;
	private
	UiSpinner			spRows;
	
	private
	UiCombo				cbXQuery;
	private
	UiCheckBox			cbXSure;
	private
	UiButton			bXExec;
	private
	UiPanel				dangerPanel;
	
	private
	UiLabel				moreRowsLabel;
	
	/**
	 * Presets for the query combo, each used as both key and label. The first one is the default
	 * when the text area is empty.
	 */
	private
	static final String SQLS[] = new String[]{
		"SELECT now(), PI()",
		"SELECT * FROM js_params",
		"SELECT * FROM js_users",
		"SELECT count(*) FROM js_users",
		"SELECT * FROM js_user_score",
		"SELECT * FROM js_user_score ORDER BY score DESC",
		"SELECT * FROM js_options",
		"SELECT count(*) FROM js_options",
		"SELECT gameType, count(*) FROM js_options GROUP BY gameType",
		"SELECT * FROM js_options WHERE gameType='battleships'",
		"SELECT * FROM js_options WHERE gameType='checkers'",
		"SELECT * FROM js_options WHERE gameType='chess'",
		"SELECT * FROM js_options WHERE gameType='gomoku'",
		"SELECT * FROM js_options WHERE gameType='ludo'",
		"SELECT * FROM js_options WHERE gameType='minesweeper'",
		"SELECT * FROM js_options WHERE gameType='reversi'",
		"SELECT * FROM js_options WHERE gameType='soccer'",
		"SELECT * FROM js_option_info",
		"SELECT * FROM js_long_games",
		"SELECT count(*) FROM js_long_games",
		"SELECT roomId, count(*) FROM js_long_games GROUP BY roomId",
		"SELECT * FROM js_long_game_players"
	};
	
	public PageAdmSQL(ServerUI ui){
		super(ui, "amp_sql");
		
		UiField queryPanel;
		UiField rootPanel;
		// The row spinner allows limits from 1 to 9999.
		setContext(rootPanel = new UiPanel(new UiField[][]{
			{queryPanel = new UiPanel(new UiField[][]{
				{cbQuery = new UiCombo("amf_cquery")},
				{tfQuery = new UiTextArea("amf_query", 60, 4)},
				{bExec = new UiButton("amf_exec"), spRows = new UiSpinner("amf_rows", 1, 9999)},
				{table = new UixTable()},
				{moreRowsLabel = new UiLabel()}
			}, 0, 4, 0)},
			{dangerPanel = new UiPanel(new UiField[][]{
				{actionLabel = new UiLabel(), cbXQuery = new UiCombo("amf_xquery")},
				{null, cbXSure = new UiCheckBox("amf_sure"), bXExec = new UiButton("amf_xexec")}
			}, 2, 4, 8)}
			}, 0, 4, 8
		));
		for(int i = 0; i < SQLS.length; i++)
			cbQuery.addItem(SQLS[i], SQLS[i]);
		cbQuery.setValue(SQLS[0]);
		spRows.setIntValue(30);
		// Both buttons are registered so findActionButton can map a click or a submitted id to
		// them.
		addActionButton(bExec);
		addActionButton(bXExec);
		
		queryPanel.setLayout(3, 1, 1);
		rootPanel.setLayout(3, 1, 1);
		this.dangerPanel.setAlignment(2);
		this.bExec.setAlignment(1);
		this.tfQuery.setLayout(1, 2, 2);
		this.table.setLayout(3, 1, 1);
	}
	
	public String getHtmlJavaScriptFile(){
		return "res/amp_sql.js";
	}

	public void prepareValues(
		JavuServerConfig				config,
		Lang							lang
	){
		title = lang.get("Database SQL");
		// With the server closed only the title is set, and no labels or query run.
		if(ui.getJavuServer().jjtpServer.isClosed()){
			return;
		}
		dangerPanel.setLabel(lang.get("Dangerous actions - database cleaning!"));
		actionLabel.setLabel(lang.get("Action:"));
		// Cleared on every prepare, so the confirmation has to be ticked again before each action.
		cbXSure.setBooleanValue(false);
		cbXSure.setLabel(lang.get("I'm sure"));
		// Rebuilt each time so labels follow the current language. The empty first item selects no
		// action, and the keys match those tested in apply.
		cbXQuery.removeAllItems();
		cbXQuery.addItem("", "");
		cbXQuery.addItem("users", lang.get("Clean user cache"));
		cbXQuery.addItem("long_games", lang.get("Delete long games"));
		cbXQuery.addItem("options", lang.get("Delete custom game options"));
		cbXQuery.addItem("database", lang.get("Create new database - destroy old"));
		
		bXExec.setLabel(lang.get("Execute action"));
		bExec.setLabel(lang.get("Execute query"));
		moreRowsLabel.setLabel(lang.get("-- more rows --"));
		
		String query = tfQuery.getValue();
		if(query == null || query.trim().length() == 0){
			query = SQLS[0];
			tfQuery.setValue(query);
		}
		int rows_limit = spRows.getIntValue();
		
		Vector values = new Vector();
		String headers[];
		moreRowsLabel.setFixedVisible(false);
		// For example, "SELECT" alone (6 chars) is rejected, "select 1" passes, and "DELETE FROM
		// t" is disallowed. The "x" test is case-sensitive.
		if(query.length() > 6 && (query.substring(0, 6).equalsIgnoreCase("SELECT")
			 || query.startsWith("x")
		)){
			// a leading "x" runs the statement as an update instead of a query
			boolean xquery = false;
			if(query.startsWith("x")){
				xquery = true;
				query = query.substring(1);
			}
			// Only one trailing semicolon is removed.
			if(query.endsWith(";")){
				query = query.substring(0, query.length()-1);
			}
			
			try{
				if(xquery){
					int cnt = ui.getJavuServer().jjtpServer.database.update(query);
					values.addElement(new String[]{lang.get(
						"??1 rows updated", ""+cnt)
					});
					headers = new String[]{
						lang.get("data updated")
					};
				}else{
					ResultSet rset = ui.getJavuServer().jjtpServer.database.rawQuery(query);
					// A null result becomes an SQLException, so the catch below shows it as an
					// error row.
					if(rset == null){
						throw new SQLException("error");
					}
					try{
					ResultSetMetaData meta = rset.getMetaData();
					int col_cnt = meta.getColumnCount();
					headers = new String[col_cnt];
					for(int i = 1; i <= col_cnt; i++){
						// JDBC columns are numbered from 1, while the array starts at 0.
						headers[i-1] = meta.getColumnLabel(i);
					}
					int r;
					for(r = 0; r < rows_limit && rset.next(); r++){
						String row[] = new String[col_cnt];
						for(int i = 1; i <= col_cnt; i++){
							row[i-1] = rset.getString(i);
						}
						values.addElement(row);
					}
					// One extra next() probes for overflow. With a limit of 30, 31 rows show 30
					// plus the marker, while exactly 30 rows leave it hidden. The probed row is
					// not shown.
					if(r == rows_limit && rset.next()){
						moreRowsLabel.setFixedVisible(true);
					}
					
					}finally{
						// The statement is taken from the result set before it is closed, and both
						// are closed even when reading fails.
						Statement stmt = rset.getStatement();
						rset.close();
						stmt.close();
					}
				}
			}catch(SQLException e){
				// Every path assigns headers, so the table always gets a header row matching the
				// single-cell rows.
				values.addElement(new String[]{e.getMessage()});
				headers = new String[]{
					lang.get("error")
				};
			}
		}else{
			values.addElement(new String[]{lang.get("disallowed query")});
			headers = new String[]{
				lang.get("error")
			};
		}
		table.setValues(headers, values);
	}

	public void itemStateChanged(ItemEvent e){
		setComponentValues();
		// Item events come from any component, because getComponent registers this page as item
		// listener. Only combo changes copy the chosen preset into the text area.
		if(e.getSource() == cbQuery.getComponent(false)){
			String query = cbQuery.getValue();
			if(query != null){
				tfQuery.setValue(query);
			}
		}
	}

	public boolean isEnabled(){
		return ui.getJavuServer().jjtpServer.isReady();
	}

	public boolean hasApply(){
		return false;
	}
	
	public boolean hasScroll(){
		return false;
	}
	
	public String getShortTitle(Lang lang){
		return lang.get("Database SQL");
	}

	public ActionResult apply(
		JavuServerConfig				config,
		Lang							lang,
		UiButton						btn
	){
		// bExec falls through to null because its query runs in prepareValues, not here.
		if(btn == bXExec){
			if(cbXSure.getBooleanValue()){
				Database db = ui.getJavuServer().jjtpServer.database;
				// nn lets equals run on an empty selection, and "" matches no action.
				String cmd = PageAbstract.nn(cbXQuery.getValue());
				try{
					if(cmd.equals("users")){
						db.update("delete from js_users");
					}
					if(cmd.equals("long_games")){
						// "long_games" clears both the games table and the game players table.
						db.update("delete from js_long_games");
						db.update("delete from js_long_game_players");
					}
					if(cmd.equals("options")){
						db.update("delete from js_options where showFlag='N'");
					}
					if(cmd.equals("database")){
						db.reopen();
					}
				}catch(SQLException e){
					// An SQLException stops the action at the failing statement and returns its
					// message. For long_games, a failure on the first delete skips the second.
					return new ActionResult(lang.get("error") + ": " + e.getMessage());
				}
			}
		
		}
		return null;
	}
}
