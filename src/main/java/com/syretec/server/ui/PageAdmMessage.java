/*
 * Page that edits the admin message shown to all users. prepareValues loads the stored message
 * into the text area; apply writes it back together with the time it was posted, then asks the
 * server to refresh its chat rooms.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

import java.text.SimpleDateFormat;
import java.util.Date;

public 
class PageAdmMessage extends PageAbstract
{
	private
	UiTextArea			tfMessage;
	private
	UiLabel				messageLabel;
	
	public PageAdmMessage(ServerUI ui){
		super(ui, "amp_message");
		
		setContext(new UiPanel(new UiField[][]{
			{messageLabel = new UiLabel()},
			{tfMessage = new UiTextArea("uif_message", 60, 4)}
			}
		));
	}
	
	protected boolean hasScroll(){
		return false;
	}
		
	public void prepareValues(
		JavuServerConfig				config,
		Lang							lang
	){
		title = lang.get("Admin message.");
		description = lang.get("Post message to all users.");
		messageLabel.setLabel(lang.get("Message:"));
		tfMessage.setValue(config.getString(JjtpConfigKeys.adminMessage));
	}
	
	public ActionResult apply(
		JavuServerConfig				config,
		Lang							lang,
		UiButton						btn
	){
		// ne stores null for an empty text area, so clearing the area removes the message.
		config.setString(JjtpConfigKeys.adminMessage, 
			PageAbstract.ne(tfMessage.getValue()));
			
		// Local time as year-month-day and 24-hour hours:minutes:seconds. It is written even when
		// the message was cleared.
		config.setString(JjtpConfigKeys.adminMessageTime, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		
		// Runs only after both keys are set.
		ui.getJavuServer().jjtpServer.refreshChatRooms();
		return null;
	}

	public String getShortTitle(Lang lang){
		return lang.get("Admin message");
	}

}
