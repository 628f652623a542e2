/*
 * Sets up the standalone HTML integration in two forms: the wizard variant only asks for the page
 * file name, and the settings variant adds install, uninstall and refresh buttons. apply always
 * stores the file name first. It then returns an ActionResult whose runLop calls the matching
 * plugin operation and keeps its result in error. The page is enabled only while the configured
 * integration type is "html-standalone".
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.integration.IntegrationPlugHtmlStandalone;

public class PageSetWizHtmlStandalone extends PageAbstract
{
		private final IntegrationPlugHtmlStandalone plug;
		private final boolean wizard;
		
		private UiTextField tfFile;
		private UiLabel     fileLabel;
		private UiButton    bInstall, bUninstall, bRefresh;
			
		public PageSetWizHtmlStandalone(ServerUI ui, IntegrationPlugHtmlStandalone plug, boolean wizardPage)
		{
			super(ui, wizardPage? "cwp_integration_html_standalone": "stp_integration_html_standalone", wizardPage? null: "amp_integration");
			
			this.plug=plug;
			this.wizard=wizardPage;
			// Both branches create fileLabel and tfFile. The buttons exist only in the settings
			// variant, so every use of them is guarded by !wizard.
			if(wizard){
				UiField content[][]=new UiField[][]{
					{fileLabel=new UiLabel(), tfFile=new UiTextField("cwf_file", 20)},
					};
				
				setContext(new UiPanel(content));
				}
			else{
				UiField buttons=new UiPanel(new UiField[][]{
					{bInstall=new UiButton("cwf_install"), bUninstall=new UiButton("cwf_uninstall"), bRefresh=new UiButton("cwf_refresh")},
					}, 1, 4, 8);
				UiField tf=new UiPanel(new UiField[][]{
					{fileLabel=new UiLabel(), tfFile=new UiTextField("cwf_file", 20)},
					}, 1, 4, 8);
				
				UiField content[][]=new UiField[][]{
					{buttons},
					{tf},
					};
				setContext(new UiPanel(content, 0, 16, 8));
				buttons.setLayout(3, 2, 2);
				tf	  .setLayout(3, 2, 2);
				
				bInstall  .setLayout(3, 2, 2);
				bUninstall.setLayout(3, 2, 2);
				bRefresh  .setLayout(3, 2, 2);
				
				addActionButton(bInstall);
				addActionButton(bUninstall);
				addActionButton(bRefresh);
				}
			}
		
		public boolean isEnabled()
			{return "html-standalone".equals(ui.getJavuServer().getConfig().getString(ServerConfigKeys.INTEGRATION_TYPE));}
		
		public String getShortTitle(final Lang lang)
			{return lang.get("Standalone HTTP");}
		
		public void prepareValues(final JavuServerConfig config, final Lang lang)
		{
			title=lang.get("Standalone HTTP server.");
			description=lang.get("Specify file name for the games & chat page.");
			if(!wizard){
				bInstall  .setLabel(lang.get("Install"));
				bUninstall.setLabel(lang.get("Uninstall"));
				bRefresh  .setLabel(lang.get("Refresh files"));
				}
			fileLabel .setLabel(lang.get("Games & chat page file:"));
			tfFile    .setValue(config.getString(ServerConfigKeys.INTEGRATION_HTML_FILE ));
			
			if(!wizard){
				// When this type is installed, only uninstall and refresh start enabled; otherwise
				// only install does.
				boolean installed = "html-standalone".equals(config.getString(ServerConfigKeys.INTEGRATION_INSTALLED_TYPE));
				bInstall  .setInitialEnable(!installed);
				bUninstall.setInitialEnable( installed);
				bRefresh  .setInitialEnable( installed);
				}
			}
		
		/** Stores the page file name and runs the install, uninstall or refresh of the plugin.
		 **/
		public ActionResult apply(final JavuServerConfig config, final Lang lang, final UiButton button)
		{
			final String file=tfFile.getValue();
			// A null name is rejected before anything is stored.
			if(file==null)
				{return new ActionResult(lang.get("Empty file name"));}
			
			config.setString(ServerConfigKeys.INTEGRATION_HTML_FILE , file);
			
			// The wizard always installs. In the settings variant, bInstall also falls through to
			// the install, and any button other than the three stores the name and returns null.
			if(!wizard && button!=bInstall){
				if(button==bUninstall)
					return new ActionResult(this, ActionResult.LOP, lang.get("Uninstalling")){
						public void runLop(){
							error=plug.uninstallPlug();
							}
						};
				else if(button==bRefresh)
					return new ActionResult(this, ActionResult.LOP, lang.get("Updating files")){
						public void runLop(){
							error=plug.updatePlugFiles();
							}
						};
				else
					return null;
				}
			
		return new ActionResult(this, ActionResult.LOP, lang.get("Creating site")){
				public void runLop(){
					error=plug.installPlug(lang);
					}
				};
		}
	}
