/*
 * Settings page for the JJTP server. The constructor builds a panel of spinners for the port,
 * connection limits, transfer limits and message size. prepareValues sets their translated labels
 * and loads each spinner from a JjtpConfigKeys entry, and apply stores each spinner's string value
 * back under that same key. The page keeps no state apart from its fields, so apply writes
 * whatever the spinners hold at that moment.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

public class PageSetJJTP extends PageAbstract{

	private UiLabel lblPort;
	private UiLabel lblUserConLimit;
	private UiLabel lblConLimit;
	private UiLabel lblConTransfer;
	private UiLabel lblTotalTransfer;
	private UiLabel lblRequestLimit;
	private UiSpinner spPort;
	private UiSpinner spConTransfer;
	private UiSpinner spTotalTransfer;
	private UiSpinner spRequestLimit;
	private UiSpinner spConLimit;
	private UiSpinner spUserConLimit;


	/**
	 * Rows pair a label with a spinner, except the second row, which holds only a UiLabel that is
	 * never given text. The lower bounds differ by field: the port runs from 1 to 19999, the user
	 * connection limit starts at 1, the total connection limit at 10, the per-connection transfer
	 * at 100, the total transfer at 1000 and the message size at 10000, each up to
	 * Integer.MAX_VALUE.
	 */
	public PageSetJJTP(ServerUI ui) {
		super(ui, "amp_jjtp","amp_settings");
		setContext(new UiPanel(new UiField[][]{					
			{lblPort=new UiLabel(), spPort=new UiSpinner("spf_port", 1, 19999)},
			{new UiLabel()},
			{lblUserConLimit=new UiLabel(), spUserConLimit=new UiSpinner("spf_user_con_limit", 1, Integer.MAX_VALUE)},
			{lblConLimit=new UiLabel(), spConLimit=new UiSpinner("spf_con_limit", 10, Integer.MAX_VALUE)},
			{lblConTransfer=new UiLabel(), spConTransfer=new UiSpinner("spf_con_transfer", 100, Integer.MAX_VALUE)},
			{lblTotalTransfer=new UiLabel(), spTotalTransfer=new UiSpinner("spf_total_transfer", 1000, Integer.MAX_VALUE)},
			{lblRequestLimit=new UiLabel(), spRequestLimit=new UiSpinner("spf_request_limit", 10000, Integer.MAX_VALUE)}			
		}));
	}

	public void prepareValues(JavuServerConfig config, Lang lang){
		title=lang.get("JJTP Server");
		lblPort.setLabel(lang.get("JJTP port:"));
		lblUserConLimit.setLabel(lang.get("User connection limit:"));
		lblConLimit.setLabel(lang.get("Total connection limit:"));	
		lblConTransfer.setLabel(lang.get("Connection transfer limit:\n[bytes/s]"));
		lblTotalTransfer.setLabel(lang.get("Total transfer limit:\n[bytes/s]"));
		lblRequestLimit.setLabel(lang.get("Message size limit:\n[bytes]"));

		spPort.setValue(config.getString(JjtpConfigKeys.jjtpPort));
		spUserConLimit.setValue(config.getString(JjtpConfigKeys.jjtpUserConnectionsLimit));
		spConLimit.setValue(config.getString(JjtpConfigKeys.httpConnectionsLimit));
		spConTransfer.setValue(config.getString(JjtpConfigKeys.jjtpTransferConnectionLimit));
		spTotalTransfer.setValue(config.getString(JjtpConfigKeys.jjtpTransferTotalLimit));
		spRequestLimit.setValue(config.getString(JjtpConfigKeys.jjtpRequestLengthLimit));
	}
	
	public String getShortTitle(Lang lang){
		return lang.get("JJTP Server");		
	}
		
	/**
	 * Writes the six values under the keys prepareValues loaded them from; the button is ignored
	 * and null is returned.
	 */
	public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button){
		config.setString(JjtpConfigKeys.jjtpPort, spPort.getValue());
		config.setString(JjtpConfigKeys.jjtpUserConnectionsLimit, spUserConLimit.getValue());
		config.setString(JjtpConfigKeys.httpConnectionsLimit, spConLimit.getValue());
		config.setString(JjtpConfigKeys.jjtpTransferConnectionLimit, spConTransfer.getValue());
		config.setString(JjtpConfigKeys.jjtpTransferTotalLimit, spTotalTransfer.getValue());
		config.setString(JjtpConfigKeys.jjtpRequestLengthLimit, spRequestLimit.getValue());
		return null;	
	}

}
