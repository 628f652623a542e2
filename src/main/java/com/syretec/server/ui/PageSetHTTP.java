/*
 * Settings page for the internal HTTP server. The constructor lays out a grid of label and input
 * fields. prepareValues gives the labels translated text and fills each input with the string form
 * of its current config value. apply writes each input back under the same ServerConfigKeys
 * constant it was loaded from, so every field round-trips to one key.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;

public class PageSetHTTP extends PageAbstract{

	/**
	 * Labels are created without text; they only receive it in prepareValues, so they have none
	 * until that method runs.
	 */
	private UiLabel lblPort;
	private UiLabel lblHost;
	private UiLabel lblDefPage;
	private UiLabel lblTimeout;
	private UiLabel lblConLimit;
	private UiLabel lblConTransfer;
	private UiLabel lblTotalTransfer;
	private UiLabel lblRequestLimit;	
	private UiLabel lblPhpCgi;	
	private UiSpinner spPort;
	private UiCheckBox cbEnable;
	private UiSpinner spConTransfer;
	private UiSpinner spTotalTransfer;
	private UiSpinner spRequestLimit;
	private UiSpinner spTimeout;
	private UiSpinner spConLimit;
	private UiTextField tfDefPage;
	private UiFileField ffPhpCgi;
	private UiTextField tfHost;


	/**
	 * Each inner array is one panel row, usually a label followed by its input, and the fields are
	 * assigned inside the array so the other methods can reach them. The lone UiLabel row is never
	 * given text by this class. Spinner bounds limit what can be entered: for example the port
	 * runs from 1 to 19999, the timeout from 0 upward and the request size limit from 10000
	 * upward.
	 */
	public PageSetHTTP(ServerUI ui) {
		super(ui, "stp_http","amp_settings");
		setContext(new UiPanel(new UiField[][]{
			{cbEnable=new UiCheckBox("uif_enable")},					
			{lblPort=new UiLabel(), spPort=new UiSpinner("uif_port", 1, 19999)},
			{lblHost=new UiLabel(), tfHost=new UiTextField("uif_host",20)},
			{lblDefPage=new UiLabel(), tfDefPage=new UiTextField("uif_defpage",20)},
			{new UiLabel()},
			{lblTimeout=new UiLabel(), spTimeout=new UiSpinner("uif_timeout", 0, Integer.MAX_VALUE)},
			{lblConLimit=new UiLabel(), spConLimit=new UiSpinner("uif_con_limit", 1, Integer.MAX_VALUE)},
			{lblConTransfer=new UiLabel(), spConTransfer=new UiSpinner("uif_con_transfer", 100, Integer.MAX_VALUE)},
			{lblTotalTransfer=new UiLabel(), spTotalTransfer=new UiSpinner("uif_total_transfer", 1000, Integer.MAX_VALUE)},
			{lblRequestLimit=new UiLabel(), spRequestLimit=new UiSpinner("uif_head_limit", 10000, Integer.MAX_VALUE)},
			{lblPhpCgi=new UiLabel(), ffPhpCgi=new UiFileField("uif_php_path", 30, true, false, true)}			
		}));
	}

	public void prepareValues(JavuServerConfig config, Lang lang){
		title=lang.get("HTTP Server");
		cbEnable.setLabel(lang.get("Enable internal HTTP server"));
		lblPort.setLabel(lang.get("HTTP port:"));
		lblHost.setLabel(lang.get("HTTP host:"));
		lblDefPage.setLabel(lang.get("Default page:"));		
		// Units such as [s], [bytes/s] and [bytes] follow a newline inside the text passed to
		// lang.get, after the field name.
		lblTimeout.setLabel(lang.get("Connection timeout:\n[s]"));
		lblConLimit.setLabel(lang.get("Connection limit:"));
		lblConTransfer.setLabel(lang.get("Connection transfer limit:\n[bytes/s]"));
		lblTotalTransfer.setLabel(lang.get("Total transfer limit:\n[bytes/s]"));
		lblRequestLimit.setLabel(lang.get("Request size limit:\n[bytes]"));
		lblPhpCgi.setLabel(lang.get("Path to php-cgi:"));
		ffPhpCgi.setButtonTitle(lang.get("Browse"));
		
		// Each input is set from the string form of its config value, and each call touches a
		// different field, so these lines can be reordered freely.
		cbEnable.setValue(config.getString(ServerConfigKeys.HTTP_ON));
		spPort.setValue(config.getString(ServerConfigKeys.HTTP_PORT));
		tfHost.setValue(config.getString(ServerConfigKeys.HTTP_HOST));
		tfDefPage.setValue(config.getString(ServerConfigKeys.HTTP_DEFAULT_PAGE));
		spTimeout.setValue(config.getString(ServerConfigKeys.HTTP_TIMEOUT));
		spConLimit.setValue(config.getString(ServerConfigKeys.HTTP_LIMIT_CONNECTIONS));
		spConTransfer.setValue(config.getString(ServerConfigKeys.HTTP_LIMIT_TRANSFER_CONNECTION));
		spTotalTransfer.setValue(config.getString(ServerConfigKeys.HTTP_LIMIT_TRANSFER_TOTAL));
		spRequestLimit.setValue(config.getString(ServerConfigKeys.HTTP_LIMIT_REQUEST_LENGTH));
		ffPhpCgi.setValue(config.getString(ServerConfigKeys.HTTP_PHP_CGI_PATH));
	}
	
	public String getShortTitle(Lang lang){
		return lang.get("HTTP Server");		
	}
		
	/**
	 * Copies each input's string value back under the key prepareValues read it from; the button
	 * is not used and the method always returns null.
	 */
	public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button){
		config.setString(ServerConfigKeys.HTTP_ON, cbEnable.getValue());
		config.setString(ServerConfigKeys.HTTP_PORT, spPort.getValue());
		config.setString(ServerConfigKeys.HTTP_HOST, tfHost.getValue());
		config.setString(ServerConfigKeys.HTTP_DEFAULT_PAGE, tfDefPage.getValue());
		config.setString(ServerConfigKeys.HTTP_TIMEOUT, spTimeout.getValue());
		config.setString(ServerConfigKeys.HTTP_LIMIT_CONNECTIONS, spConLimit.getValue());
		config.setString(ServerConfigKeys.HTTP_LIMIT_TRANSFER_CONNECTION, spConTransfer.getValue());
		config.setString(ServerConfigKeys.HTTP_LIMIT_TRANSFER_TOTAL, spTotalTransfer.getValue());
		config.setString(ServerConfigKeys.HTTP_LIMIT_REQUEST_LENGTH, spRequestLimit.getValue());
		config.setString(ServerConfigKeys.HTTP_PHP_CGI_PATH, ffPhpCgi.getValue());
		return null;	
	}

}
