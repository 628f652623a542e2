/*
 * Builds the banner page in both the setup wizard and the settings pages. The banner is either a
 * text banner with four colors or an image banner loaded from a file. prepareValues loads the
 * stored banner keys into the fields. setHtmlValues and the event handlers keep each color's hue,
 * saturation, brightness and alpha spinners in step with its hex field, and then redraw the
 * preview through refreshBanner. buildBanner assembles a ChatMessage that feeds both the preview
 * and apply, which writes it back to the configuration.
 */
package com.syretec.server.ui;

import com.syretec.gamesnchat.ChatMessage;
import com.syretec.javux.desktop.JavuDesktop;
import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.code.CodeHex;
import com.syretec.javux.util.code.CodeUrl;
import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.io.OutputStream;

public class PageSetWizBanner extends PageAbstract
{
		/**
		 * Largest image, in bytes, that apply accepts; the image label also shows this number to
		 * the user.
		 */
		private static final int BANNER_LIMIT=4500;
		
		private UixBannerPanel bannerPanel;
		
		private UiCheckBox   cbText    , cbGraph;
		private UiLabel      imageLabel, textLabel, linkLabel, colorHeaderLabel, colorLabel, textColorLabel;
		/**
		 * Each spinner array holds hue, saturation, brightness and alpha at indexes 0 to 3. The
		 * UixColorField of the same name holds that color as hex, and setColor and setSpColor copy
		 * one form into the other.
		 */
		private UiSpinner[] spColor ;
		private UiSpinner[] spForeground;
		private UiSpinner[] spShadow;
		private UiSpinner[] spHilight ;
		private UixColorField cfColor     ,cfForeground,  cfShadow    ,  cfHilight ;
		private UiCheckBox   cbShadow    , cbHilight ;
		private UiTextField  tfLink      , tfText;
		private UiFileField  ffImage     ;
			
		public PageSetWizBanner(ServerUI ui, boolean wizardPage)
		{
			// The wizard and settings variants use different page ids, and only the settings
			// variant passes a second id.
			super(ui, wizardPage? "cwp_banner": "amp_banner", wizardPage? null: "amp_rooms");
			
			UiRadioGroup group=new UiRadioGroup("cwf_type");
			spColor   =new UiSpinner[4];
			spForeground=new UiSpinner[4];
			spShadow	  =new UiSpinner[4];
			spHilight =new UiSpinner[4];
			
			// hue 0-360, saturation and brightness 0-100, alpha 0-255
			for(int i=0; i<4; i++){
				int max=(i==0)? 360: (i==3)? 255: 100;
				spColor   [i]=new UiSpinner("cwf_color"+i, 0, max);
				spForeground[i]=new UiSpinner("cwf_foreground"+i, 0, max);
				spShadow   [i]=new UiSpinner("cwf_shadow"   +i, 0, max);
				spHilight [i]=new UiSpinner("cwf_hilight" +i, 0, max);
				}
			
			cfColor     =new UixColorField("cwf_color");
			cfForeground=new UixColorField("cwf_foreground");
			cfShadow	 =new UixColorField("cwf_shadow");
			cfHilight =new UixColorField("cwf_hilight");

		
			// One row per color: a label or enabling checkbox, the four spinners, then the hex
			// field. Only the shadow and highlight rows start with a checkbox, because only those
			// colors can be switched off.
			UiField colorFields[][]=new UiField[][]{
				{null, colorHeaderLabel=new UiLabel() },
				{colorLabel=new UiLabel(), spColor[0], spColor[1], spColor[2], spColor[3], cfColor		},
				{textColorLabel=new UiLabel(), spForeground[0], spForeground[1], spForeground[2], spForeground[3], cfForeground},
				{cbShadow=new UiCheckBox("cwf_is_shadow") , spShadow [0], spShadow [1], spShadow [2], spShadow [3], cfShadow },
				{cbHilight=new UiCheckBox("cwf_is_hilight"), spHilight[0], spHilight[1], spHilight[2], spHilight[3], cfHilight},
				};
			colorHeaderLabel.setAlignment(3);
			UiField colorCol=new UiPanel(colorFields, 0, 4, 2);

			UiField imgCol=new UiPanel(new UiField[][]{
				{imageLabel=new UiLabel()},
				{ffImage=new UiFileField("cwf_image", 50, true, true, true)}}, 1, 4, 8);
			
			ffImage.setFilters(new Object[][]{
				{"Image File (*.jpeg;*.jpg;*.gif;*.png)", new String[]{".jpeg", ".jpg", ".gif", ".png"}},
				});
			
			UiField textCol=new UiPanel(new UiField[][]{
				{textLabel=new UiLabel(), tfText=new UiTextField("cwf_text", 50)},
				{colorCol}}, 1, 4, 8);
			
			textCol.setLayout(3, 0, 2);
			imgCol .setLayout(3, 0, 2);
			
			// Registers this page so each keystroke in the text reaches textValueChanged and
			// redraws the preview.
			tfText.setTextListener(this);
			
			UiField content[][]=new UiField[][]{
				{linkLabel=new UiLabel(), tfLink=new UiTextField("cwf_link",50)},
				{cbText=new UiCheckBox(group)},
				{textCol},
				{cbGraph=new UiCheckBox(group)},
				{imgCol},
				};
			
			// bannerPanel is also checked as an event source in actionPerformed, where its action
			// opens the banner link.
			bannerPanel=new UixBannerPanel(new UiPanel(content), pageId);
			setContext(bannerPanel);
		}
		public String getShortTitle(final Lang lang)
			{return lang.get("Banner");}
		
		/**
		 * The form carries the image file field, whose upload arrives in the files map of
		 * setHtmlValues.
		 */
		public boolean isMultipartFormData()
			{return true;}
		
		public void getHtmlResource(String name, OutputStream out)
			{bannerPanel.getHtmlResource(name, out, ui.getJavuServer().getClass());}

		public String getHtmlJavaScriptFile()
			{return "res/banner.js";}

		public void prepareValues(final JavuServerConfig config, final Lang lang)
		{
			title=lang.get("Build your banner.");
			description=lang.get("Banner time is divided 50/50. 50% for you and 50% for bannerhost.example");
			
			// The ??1 placeholder is filled with BANNER_LIMIT, so the label and the check in apply
			// use the same number.
			imageLabel.setLabel(lang.get("Image file: (gif, jpg or png - height 24px - size limited to ??1 bytes)", ""+BANNER_LIMIT));
			textLabel.setLabel(lang.get("Text:"));
			linkLabel.setLabel(lang.get("Banner link: http://"));
			
			colorHeaderLabel.setLabel(lang.get("Hue - Saturation - Brightness - Alpha - ARGB"));
			
			colorLabel.setLabel(lang.get("Color:"));
			textColorLabel.setLabel(lang.get("Text Color:"));
			
			cbGraph.setLabel(lang.get("Graphical banner"));
			cbText .setLabel(lang.get("Text banner"));
			
			cbHilight.setLabel(lang.get("Text Highlight:"));
			cbShadow.setLabel(lang.get("Text Shadow:"));
			
			ffImage.setButtonTitle(lang.get("Open file"));
						
			final boolean wizardPage=isWizardPage();
			String link      =config.getString(JjtpConfigKeys.jwdBannerLink);
			String imageBytes=config.getString(JjtpConfigKeys.jwdBannerImage);
			String text	  =config.getString(JjtpConfigKeys.jwdBannerText);
			String color     =config.getString(JjtpConfigKeys.jwdBannerColor);
			String foreground=config.getString(JjtpConfigKeys.jwdBannerForeground);
			String shadow	  =config.getString(JjtpConfigKeys.jwdBannerShadow);
			String hilight=config.getString(JjtpConfigKeys.jwdBannerHilight);
			
			if(wizardPage){
				if(text==null)
					text=lang.get("  *   *   Build your banner   * ");
				if(link==null){
					IntegrationPlug integrator=ui.getJavuServer()
							.getIntegrator(config.getString(ServerConfigKeys.INTEGRATION_TYPE));
					if(integrator!=null)
						link=integrator.getSiteURL();
					if(link!=null && link.startsWith("http://"))
						link=link.substring(7);
					else if(link!=null && link.startsWith("https://"))
						link=link.substring(8);
					}
				}
			
			tfLink.setValue(link);
			tfText.setValue(text);
			
			// A stored text selects the text banner. Without one, the graphical banner is selected
			// and the image is loaded from its hex form. apply stores a null text for image
			// banners, so this choice round-trips.
			if(text==null){
				cbGraph.setBooleanValue(true);
				ffImage.setBytes(CodeHex.hexToBytes(imageBytes));
				}
			else{
				cbText.setBooleanValue(true);
				}
			
			setColor(spColor, cfColor, null, color);
			setColor(spForeground, cfForeground, null, foreground);
			// For shadow and highlight, setColor also checks the box exactly when the stored color
			// is nonzero.
			setColor(spShadow, cfShadow, cbShadow, shadow);
			setColor(spHilight, cfHilight, cbHilight, hilight);
			refreshBanner();
			}
		
		/**
		 * Hex values are captured before super applies the submitted form. A hex field that
		 * changed wins and its spinners are recomputed from it. Otherwise the spinners rebuild the
		 * hex value. A shadow or highlight whose checkbox is off is reset to "0", which keeps
		 * the box unchecked.
		 */
		public void setHtmlValues(final SortMap values, SortMap files)
		{
			String cCol	 =cfColor    .getValue();
			String cForeground=cfForeground.getValue();
			String cShadow =cfShadow   .getValue();
			String cHilight=cfHilight.getValue();
			super.setHtmlValues(values, files);
			
			if(!cCol.equals(cfColor.getValue()))
				setColor(spColor, cfColor, null, cfColor.getValue());
			else
				setSpColor(spColor, cfColor, null);
			if(!cForeground.equals(cfForeground.getValue()))
				setColor(spForeground, cfForeground, null, cfForeground.getValue());
			else
				setSpColor(spForeground, cfForeground, null);
			
			if(!cShadow.equals(cfShadow.getValue()))
				setColor(spShadow, cfShadow, cbShadow, cfShadow.getValue());
			else
				if(cbShadow.getBooleanValue())
					setSpColor(spShadow, cfShadow, cbShadow);
				else
					setColor(spShadow, cfShadow, cbShadow, "0");
			
			if(!cHilight.equals(cfHilight.getValue()))
				setColor(spHilight, cfHilight, cbHilight, cfHilight.getValue());
			else
				if(cbHilight.getBooleanValue())
					setSpColor(spHilight, cfHilight, cbHilight);
				else
					setColor(spHilight, cfHilight, cbHilight, "0");
			}
		private void refreshBanner()
			{bannerPanel.setBannerStyle(buildBanner());}
		
		/**
		 * link goes into sender, and either data or text is filled, depending on the banner type.
		 * The shadow and highlight colors go into style and fontSize, and they are 0 when their
		 * box is unchecked, so apply stores 0 for a switched-off color.
		 */
		private ChatMessage buildBanner(){
			ChatMessage banner=new ChatMessage();
			banner.sender   =tfLink.getValue();
			if(cbGraph.getBooleanValue())
				banner.data=ffImage.getBytes();
			else
				banner.text =tfText.getValue();
			banner.color	  =cfColor	 .getIntValue();
			banner.foreground=cfForeground.getIntValue();
			banner.style	  =cbShadow		.getBooleanValue()? cfShadow	 .getIntValue(): 0;
			banner.fontSize=cbHilight	 .getBooleanValue()? cfHilight.getIntValue(): 0;
			return banner;
			}

		/**
		 * Drops a leading "#" and parses the rest as a hex number. Example: "7F00FF00" gives a
		 * pure green with hue 120, saturation 100, brightness 100, and alpha 0x7F, which is 127.
		 * Color(int) ignores the top byte, so alpha comes from shifting rgb. The hex field keeps
		 * the string without "#", and a nonzero value checks enableBox.
		 */
		private void setColor(UiSpinner[] sp, UixColorField colorField, UiCheckBox enableBox, String color)
		{
			if(color.startsWith("#"))
				color=color.substring(1);
			int rgb=IntegerFuns.parseInt(color, 0, 16);
			Color c=new Color(rgb);
			float[] hsb=Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
			sp[0].setIntValue(Math.round(hsb[0]*360));
			sp[1].setIntValue(Math.round(hsb[1]*100));
			sp[2].setIntValue(Math.round(hsb[2]*100));
			sp[3].setIntValue((rgb>>24)&0x000000FF);
			colorField.setValue(color);
			if(enableBox!=null)
				enableBox.setBooleanValue(rgb!=0);
		}
		
		/**
		 * apply stores colors in this "#"-prefixed form, and setColor strips the "#" again when it
		 * loads them.
		 */
		private static String toHexColor(int color)
			{return "#"+CodeUrl.toHexString(color, 8);}
		
		/**
		 * HSBtoRGB always returns an opaque value, so the mask keeps only the RGB bits and puts
		 * the alpha spinner into the top byte. Example: 120/100/100 with alpha 127 gives
		 * 0xFF00FF00, then 0x0000FF00, then 0x7F00FF00. A fully transparent black comes out as 0
		 * and unchecks enableBox.
		 */
		private void setSpColor(UiSpinner[] sp, UixColorField colorField, UiCheckBox enableBox)
		{
			int rgb  =Color.HSBtoRGB((float)(sp[0].getIntValue()/360.0), (float)(sp[1].getIntValue()/100.0), (float)(sp[2].getIntValue()/100.0));
			rgb=(rgb&0x00FFFFFF)|(sp[3].getIntValue()<<24);
			
			colorField.setIntValue(rgb);
			if(enableBox!=null)
				enableBox.setBooleanValue(rgb!=0);
			}
		
		/** Checks the image size and stores the banner in the configuration.
		 **/
		public ActionResult apply(final JavuServerConfig config, final Lang lang, UiButton button){
			ChatMessage banner=buildBanner();
			// Only an image banner is size-checked, and nothing is stored when the check fails.
			if(banner.data!=null && banner.data.length>BANNER_LIMIT)
				return new ActionResult(lang.get("Size of the image file must not exceed ??1 bytes.", ""+BANNER_LIMIT));

			config.setString(JjtpConfigKeys.jwdBannerLink      , banner.sender);
			config.setString(JjtpConfigKeys.jwdBannerImage     , banner.data!=null? CodeHex.bytesToHex(banner.data): null);
			config.setString(JjtpConfigKeys.jwdBannerText,banner.text);
			
			config.setString(JjtpConfigKeys.jwdBannerColor     , toHexColor(banner.color     ));
			config.setString(JjtpConfigKeys.jwdBannerForeground, toHexColor(banner.foreground));
			config.setString(JjtpConfigKeys.jwdBannerShadow	 , toHexColor(banner.style	 ));
			config.setString(JjtpConfigKeys.jwdBannerHilight	 , toHexColor(banner.fontSize));
			
			return null;
		}

		/* ActionListener interface */
		public void actionPerformed(final ActionEvent e)
		{
			// setComponentValues runs first, so the values read below are the ones currently on
			// screen.
			Object src=e.getSource();
			setComponentValues();
			
			// A click on the preview opens the link in a browser and returns without redrawing. A
			// change in a hex field recomputes its spinners, and a change in any of the four
			// spinners of a color recomputes its hex field.
			if(src==bannerPanel.getComponent(false))
				{JavuDesktop.the().openBrowser("http://"+e.getActionCommand()); return;}
			else if(src==cfColor.getComponent(false))
				setColor(spColor, cfColor, null, cfColor.getValue());
			else if(src==cfForeground.getComponent(false))
				setColor(spForeground, cfForeground, null, cfForeground.getValue());
			else if(src==cfShadow.getComponent(false))
				setColor(spShadow, cfShadow, cbShadow, cfShadow.getValue());
			else if(src==cfHilight.getComponent(false))
				setColor(spHilight, cfHilight, cbHilight, cfHilight.getValue());
			else
				for(int i=0; i<4; i++)
					if(src==spColor[i].getComponent(false))
						setSpColor(spColor, cfColor, null);
					else if(src==spForeground[i].getComponent(false))
						setSpColor(spForeground, cfForeground, null);
					else
						if(src==spShadow[i].getComponent(false))
							setSpColor(spShadow, cfShadow, cbShadow);
						else
							if(src==spHilight[i].getComponent(false))
								setSpColor(spHilight, cfHilight, cbHilight);

			refreshBanner();
			}
		
		/**
		 * Switching the banner type changes which fields are enabled. Checking shadow or highlight
		 * while its color is 0 loads the key's default, and setColor then sets the box from
		 * whether that default is nonzero.
		 */
		public void itemStateChanged(final ItemEvent e){
			setComponentValues();
			Object src=e.getSource();
			if(src==cbGraph.getComponent(false) || src==cbText .getComponent(false))
				updateDynamicEnable();
			else if(src==cbShadow.getComponent(false)){
				if(cbShadow.getBooleanValue() && cfShadow.getIntValue()==0)
					setColor(spShadow, cfShadow, cbShadow, JjtpConfigKeys.jwdBannerShadow.getDefault());
				}
			else if(src==cbHilight.getComponent(false)){
				if(cbHilight.getBooleanValue() && cfHilight.getIntValue()==0)
					setColor(spHilight, cfHilight, cbHilight, JjtpConfigKeys.jwdBannerHilight.getDefault());
				}
			
			refreshBanner();
			}

		/**
		 * Only the text field is pulled into its value here, which is enough for the preview text.
		 */
		public void textValueChanged(final TextEvent e){
			if(e.getSource()==tfText.getComponent(false)){
				tfText.setComponentValues();
				refreshBanner();
				}
			}

		/** Enables the text or the image fields depending on the chosen banner type.
		 **/
		public void updateDynamicEnable(){
			// ti is true for a text banner. The image field gets the opposite state, and the link
			// field stays enabled in both modes.
			final boolean ti=cbText.getBooleanValue();
			
			cbHilight.setDynmicEnable(ti);
			cbShadow .setDynmicEnable(ti);
			tfText   .setDynmicEnable(ti);
			
			ffImage.setDynmicEnable(!ti);
			
			cfColor      .setDynmicEnable(ti);
			cfForeground.setDynmicEnable(ti);
			cfShadow	  .setDynmicEnable(ti);
			cfHilight .setDynmicEnable(ti);
			
			for(int i=0; i<4; i++){
				spColor   [i].setDynmicEnable(ti);
				spForeground[i].setDynmicEnable(ti);
				spShadow	[i].setDynmicEnable(ti);
				spHilight[i].setDynmicEnable(ti);
				}
		}
	}
