/*
 * Lets the user choose the integration plugin from the server's list of plugins and stores the
 * choice. When the type changes, apply first calls cleanConfig on the old plugin. If a plugin of
 * another type is still installed, apply returns an ActionResult that uninstalls it in runLop.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.integration.IntegrationPlug;

import java.util.Vector;

public class PageSetWizIntegration extends PageAbstract
{
		public static final String ID_WIZARD="cwp_integration";
		public static final String ID_SET="amp_integration";
		
		private UiCombo inst;
		private UiLabel  installLabel;
			
		public PageSetWizIntegration(ServerUI ui, boolean wizardPage){
			super(ui, wizardPage? ID_WIZARD: ID_SET, wizardPage? null: "amp_settings");
			
			UiField content[][]=new UiField[][]{
				{installLabel=new UiLabel(), inst=new UiCombo("cwf_inst")},
				};
				
			setContext(new UiPanel(content));
			}
		
		public String getShortTitle(final Lang lang){
			return lang.get("Integration Plugin");
			}
		
		public void prepareValues(final JavuServerConfig config, final Lang lang){
			title=lang.get("Choose installation type.");
			description=lang.get("Choose installation type.");
			
			installLabel.setLabel (lang.get("Installation:"));
						
			// Clearing the combo first keeps repeated calls from adding the list twice. The first
			// entry is the "-- choose --" placeholder.
			inst.removeAllItems();
			
			Vector plugs=ui.getJavuServer().getIntegrationPlugs();
			
			inst.addItem("", lang.get("-- choose --"));
			
			for(int idx=0; idx<plugs.size(); idx++){
				IntegrationPlug plug=(IntegrationPlug)plugs.elementAt(idx);
				inst.addItem(plug.getPlugId(), plug.getTypeTitle(lang));
				}
			// The selection comes from the server's own configuration, not from the config
			// argument.
			inst.setValue(ui.getJavuServer().getConfig().getString(ServerConfigKeys.INTEGRATION_TYPE));
			}
		
		/** Stores the chosen integration type and uninstalls a previously installed plugin of another type.
		 **/
		public ActionResult apply(final JavuServerConfig config, final Lang lang, UiButton button){
			final String type=inst.getValue();
				
			if(type==null)
				{return new ActionResult(lang.get("Choose installation type."));}
				
			final String previous=config.getString(ServerConfigKeys.INTEGRATION_TYPE);
			// cleanConfig runs only when the type really changes and the server knows the old
			// plugin.
			if(!previous.equals(type)){
				IntegrationPlug previousPlug=ui.getJavuServer().getIntegrator(previous);
				if(previousPlug!=null)
					previousPlug.cleanConfig();
				}
			
			config.setString(ServerConfigKeys.INTEGRATION_TYPE, type);
			
			String installed_type=config.getString(ServerConfigKeys.INTEGRATION_INSTALLED_TYPE);
			
			// If nothing is installed, or the installed plugin is the chosen type, nothing more is
			// done.
			if(installed_type==null || installed_type.equals(type))
				return null;
			
			final IntegrationPlug it=ui.getJavuServer().getIntegrator(installed_type);
			if(it==null)
				return null;
			// The ??1 placeholder is filled with the installed type's id. The uninstall itself
			// runs later in runLop.
			return new ActionResult(this, ActionResult.LOP, lang.get("Uninstalling ??1", installed_type)){
				public void runLop(){
					it.uninstallPlug();
					}
				};
			}
		}
