/*
 * Shows and saves the Javu Web Directory settings in one of three layouts chosen by the page
 * number: the registration wizard step (0), the account settings (1) and the page-info form (2).
 * The constructor builds only the panels its layout needs, so every later method checks the page
 * before touching a field that may be null. prepareValues fills labels and fields from the config
 * and localised strings, and updateDynamicEnable turns fields on and off as choices change. apply
 * writes the fields back, validates the server ID and password and, for a new registration,
 * returns an action that sends the request and maps its error code to a message.
 */
package com.syretec.server.ui;

import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.StringCodec;
import com.syretec.jj.server.TokenCodec;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.integration.IntegrationFuns;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.chatroom.CountryList;
import com.syretec.server.chatroom.JwdSessionClient;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

import java.awt.event.ItemEvent;

public class PageSetWizJWD extends PageAbstract
{
    /**
     * Same string as the page-1 identifier, and passed as the second constructor string for page
     * 2.
     */
    public static final String ID_JWD = "stp_jwd";

    /**
     * rbReg, rbHave and rbLater share one radio group; rbReg starts selected, while page 1 hides
     * rbLater and switches the choice to rbHave in prepareValues.
     */
    private UiCheckBox rbReg;
    private UiCheckBox rbHave;
    private UiLabel idLabel;
    private UiLabel emailLabel;
    private UiLabel emailHintLabel;
    private UiLabel passwordLabel;
    private UiLabel retypeLabel;
    private UiLabel titleLabel;
    private UiLabel categoryLabel;
    private UiLabel otherCategoryLabel;
    private UiLabel accessLabel;
    private UiLabel countryLabel;
    private UiLabel cityLabel;
    private UiLabel ageLabel;
    private UiLabel ageToLabel;
    /**
     * Holds the server ID; prepareValues fills it from the stored ID or, if none is stored, from
     * the integrated site's host.
     */
    private UiTextField tfId;
    private UiTextField tfEmail;
    private UiTextField tfPwd1;
    private UiTextField tfPwd2;
    private UiTextField tfTitle;
    private UiCombo cbCat;
    private UiTextField tfOther;
    private UiCombo cbAccess;
    private UiCombo cbCountry;
    private UiTextField tfCity;
    private UiSpinner spAge;
	private UiSpinner spAgeTo;

    private UiCheckBox rbLater;

    // 0 = registration wizard, 1 = JWD account settings, 2 = JWD page info
    private final int page;

    /**
     * regPanel exists only on pages 0 and 1, pagePanel only on pages 0 and 2, so each stays null
     * on the other page.
     */
    private UiPanel regPanel;
    private UiPanel pagePanel;

    /**
     * The second string handed to the superclass is null on page 0, "amp_settings" on page 1 and
     * ID_JWD on page 2.
     */
    public PageSetWizJWD(ServerUI ui, int page)
    {
        super(ui,page==0 ? "cwp_jwd"
            :page==1 ? "stp_jwd" : "stp_jwdinfo",
            page==0 ? null
            :page==1 ? "amp_settings" : "stp_jwd");
        this.page=page;
        if (page==0 || page == 1)
        {
            UiRadioGroup group = new UiRadioGroup("cwf_regorhave");
            regPanel = new UiPanel(new UiField[][]
            {
                {
                    null, rbReg = new UiCheckBox(group)
                }
                , 
                {
                    null, rbHave = new UiCheckBox(group)
                }
                , 
                {
                    null, rbLater = new UiCheckBox(group)
                }
                , 
                {
                    idLabel = new UiLabel(), tfId = new UiTextField("cwf_id", 30)
                }
                , 
                {
                    emailLabel = new UiLabel(), tfEmail = new UiTextField("cwf_email", 30)
                }
                , 
                {
                    emailHintLabel = new UiLabel()
                }
                , 
                {
                    passwordLabel = new UiLabel(), tfPwd1 = new UiTextField("cwf_pwd1", 20)
                }
                , 
                {
                    retypeLabel = new UiLabel(), tfPwd2 = new UiTextField("cwf_pwd2", 20)
                }
            }, page == 0 ? 2 : 0, 4, 8);
            // Both password fields are masked; the retype field is compared only when registering
            // a new ID.
            tfPwd1.setPassword(true);
            tfPwd2.setPassword(true);
            if (page == 1)
            {
                // Deferring registration is offered only in the wizard, and apply reads rbLater
                // only when page is 0.
                rbLater.setFixedVisible(false);
            }
            // Starts on "register new"; prepareValues overrides this for page 1.
            rbReg.setBooleanValue(true);
            emailHintLabel.setAlignment(3);
            regPanel.setLayout(0x3, 2, 2);
        }
        if (page == 0)
        {
            pagePanel = new UiPanel(new UiField[][]
            {
                {
                    titleLabel = new UiLabel(), tfTitle = new UiTextField("cwf_title", 40)
                }
                , 
                {
                    categoryLabel = new UiLabel(), cbCat = new UiCombo("cwf_category")
                    , otherCategoryLabel = new UiLabel(), tfOther = new UiTextField("cwf_other", 20)
                }
                , 
                {
                    accessLabel = new UiLabel(), cbAccess = new UiCombo("cwf_visibility")
                }
            }, 2, 4, 8);
            pagePanel.setLayout(0x3, 2, 2);
        }
        if (page == 2)
        {
            // Page 2 repeats the title, category and access rows and adds country, city and an age
            // range whose spinners accept 0 to 9999.
            pagePanel = new UiPanel(new UiField[][]
            {
                {
                    titleLabel = new UiLabel(), tfTitle = new UiTextField("cwf_title", 40)
                }
                , 
                {
                    categoryLabel = new UiLabel(), cbCat = new UiCombo("cwf_category")
                    , otherCategoryLabel = new UiLabel(), tfOther = new UiTextField("cwf_other", 20)
                }
                , 
                {
                    accessLabel = new UiLabel(), cbAccess = new UiCombo("cwf_visibility")
                }
                , 
                {
                    countryLabel = new UiLabel(), cbCountry = new UiCombo("cwf_country")
                }
                , 
                {
                    cityLabel = new UiLabel(), tfCity = new UiTextField("cwf_city", 20)
                }
                , 
                {
                    ageLabel = new UiLabel(), new UiPanel(new UiField[][]
                    {
                        {
                            spAge = new UiSpinner("cwf_age", 0, 9999), ageToLabel = new UiLabel(), spAgeTo = new UiSpinner("cwf_ageto", 0, 9999)
                        }
                    })
                }
            });
            pagePanel.setLayout(0x3, 2, 2);
        }
        // Page 0 stacks the registration panel above the page description; pages 1 and 2 show
        // their single panel.
        setContext(new UiPanel(page == 0 ? new UiField[][]
        {
            {
                regPanel
            }
            , {
                pagePanel
            }
        }
        : page == 1 ? new UiField[][]
        {
            {
                regPanel
            }
        }
        : new UiField[][]
        {
            {
                pagePanel
            }
        }, 0, 8, 8));
    }

    /**
     * Page 2 gets its own short title; pages 0 and 1 share one.
     */
    public String getShortTitle(Lang lang)
    {
        return page==2 ? lang.get("JWD Info") : lang.get("JWD");
    }

    /**
     * Each pair is the value stored in the config, then its localised label; the value "other" is
     * what enables the free-text category field in updateDynamicEnable.
     */
    public static String[][] getGroups(Lang lang)
    {
        return new String[][]
            {
                {
                    "regional",lang.get("Regional")
                },
                {
                    "computers",lang.get("Computers & Technology")
                },
                {
                    "games",lang.get("Games")
                },
                {
                    "education_n",lang.get("Education & Schools")
                },
                {
                    "news",lang.get("News")
                },
                {
                    "music",lang.get("Music")
                },
                {
                    "sport",lang.get("Sport")
                },
                {
                    "automotive",lang.get("Automotive")
                },
                {
                    "culture_n",lang.get("Culture & Arts")
                },
                {
                    "hobby",lang.get("Hobby")
                },
                {
                    "home",lang.get("Home")
                },
                {
                    "society",lang.get("Society")
                },
                {
                    "organizations",lang.get("Organizations")
                },
                {
                    "hydepark",lang.get("Hyde Park")
                },
                {
                    "other",lang.get("Other")
                }
            };
    }

    /**
     * Sets the title and description, labels, choice lists and field values for the current page,
     * reading the config and the localised strings.
     */
    public void prepareValues(JavuServerConfig config, Lang lang)
    {
        if (page == 0)
        {
            title = lang.get("Registration in Javu Web Directory");
            description = lang.get("Register your games & chat page in Javu Web Directory");
        }
        if (page == 1)
        {
            title = lang.get("Javu Web Directory");
            description = lang.get("JWD account settings.");
        }
        if (page == 2)
        {
            title = lang.get("JWD Page Info");
            description = lang.get("Describe your games & chat page and preferred visitors.\nAll fields are optional.");
        }
        if (page == 0 || page == 1)
        {
            rbReg.setLabel(lang.get("Register new server ID"));
            rbHave.setLabel(lang.get("Already have a server ID"));
            rbLater.setLabel(lang.get("Set ID, but register later"));
            idLabel.setLabel(lang.get("Server ID:"));
            emailLabel.setLabel(lang.get("Admin e-mail:"));
            emailHintLabel.setLabel(lang.get("Enter a valid email, registration will be verified."));
            passwordLabel.setLabel(lang.get("Password:"));
            retypeLabel.setLabel(lang.get("Re-type password:"));
        }
        if (page == 0)
        {
            regPanel.setLabel(lang.get("Register server ID"));
            pagePanel.setLabel(lang.get("Page description"));
        }
        if (page == 1)
        {
            // Runs on each call, so account settings always open with the existing-ID choice
            // selected.
            rbHave.setBooleanValue(true);
        }
        if ((page == 0 || page == 2))
        {
            titleLabel.setLabel(lang.get("Title:"));
            categoryLabel.setLabel(lang.get("Category:"));
            otherCategoryLabel.setLabel(lang.get("other category:"));
            accessLabel.setLabel(lang.get("Access:"));
            // Cleared and rebuilt on each call so items are not duplicated and labels follow the
            // current language; a placeholder entry comes first.
            cbCat.removeAllItems();
            String[][] groups = getGroups(lang);
            cbCat.addItem("",lang.get("-- choose --"));
            for (int i = 0; i < groups.length; i++)
            {
                cbCat.addItem(groups[i][0],groups[i][1]);
            }
        }
        if (page == 2)
        {
            countryLabel.setLabel(lang.get("Country:"));
            cityLabel.setLabel(lang.get("City/Place:"));
            ageLabel.setLabel(lang.get("Age:"));
            ageToLabel.setLabel(lang.get(" to "));
            cbCountry.removeAllItems();
            for (int i = 0; i < CountryList.COUNTRIES.length; i++)
            {
                // Country rows are added as column 1 for the stored value and column 0 for the
                // shown text.
                cbCountry.addItem(CountryList.COUNTRIES[i][1],CountryList.COUNTRIES[i][0]);
            }
        }
        String defaultId = null;
        {
            // The default ID is the host of the integrated site's URL, kept only when isDomainHost
            // accepts it; with no integrator or a non-domain host it stays null.
            IntegrationPlug jint = ui.getJavuServer().getIntegrator(config.getString(ServerConfigKeys.INTEGRATION_TYPE));
            if (jint != null)
            {
                defaultId = IntegrationFuns.hostFromUrl(jint.getSiteURL());
                if (!IntegrationFuns.isDomainHost(defaultId))
                {
                    defaultId = null;
                }
            }
        }
        // A stored ID always wins; the integration default is used only when none is stored.
        String idval = config.getString(JjtpConfigKeys.jwdIdKey);
        if (idval == null)
        {
            idval = defaultId;
        }
        if (page == 0 || page == 1)
        {
            tfEmail.setValue(config.getString(JjtpConfigKeys.jwdEmail));
            tfId.setValue(idval);
        }
        if ((page == 0 || page == 2))
        {
            tfTitle.setValue(config.getString(JjtpConfigKeys.jwdTitle));
            // Set after the category items are rebuilt, so the stored value can match an item.
            cbCat.setValue(config.getString(JjtpConfigKeys.jwdCategory));
            tfOther.setValue(config.getString(JjtpConfigKeys.jwdCategoryOther));
            cbAccess.removeAllItems();
            cbAccess.addItem("public",lang.get("Public"));
            cbAccess.addItem("private",lang.get("Private"));
            cbAccess.addItem("test",lang.get("Test"));
            // The access choices are also rebuilt before the stored value is selected.
            cbAccess.setValue(config.getString(JjtpConfigKeys.jwdAccess));
        }
        if (page == 2)
        {
            cbCountry.setValue(config.getString(JjtpConfigKeys.jwdCountry));
            tfCity.setValue(config.getString(JjtpConfigKeys.jwdCity));
            spAge.setValue(config.getString(JjtpConfigKeys.jwdAge));
            spAgeTo.setValue(config.getString(JjtpConfigKeys.jwdAgeTo));
        }
    }

    /**
     * Writes the page's fields to the config and validates them; a returned ActionResult carries
     * an error message or the registration action, and null means nothing more to do.
     */
    public ActionResult apply(final JavuServerConfig config, final Lang lang, UiButton button)
    {
        // Page 1 skips these, so its account fields never overwrite the page description.
        if ((page == 0 || page == 2))
        {
            // Save page info
            config.setString(JjtpConfigKeys.jwdAccess, cbAccess.getValue());
            config.setString(JjtpConfigKeys.jwdTitle, tfTitle.getValue());
            config.setString(JjtpConfigKeys.jwdCategory, cbCat.getValue());
            config.setString(JjtpConfigKeys.jwdCategoryOther, tfOther.getValue());
        }
        if (page == 2)
        {
            // save page info
            config.setString(JjtpConfigKeys.jwdCountry, cbCountry.getValue());
            config.setString(JjtpConfigKeys.jwdCity, tfCity.getValue());
            config.setString(JjtpConfigKeys.jwdAge, spAge.getValue());
            config.setString(JjtpConfigKeys.jwdAgeTo, spAgeTo.getValue());
            // Page 2 ends here with no ID or password handling.
            return null; //nothing to do
        }

        String id = tfId.getValue();
        // Written before any check, so an empty or rejected ID still replaces the stored one; the
        // email, by contrast, is stored only when the field is non-null, so clearing it keeps the
        // old address.
        config.setString(JjtpConfigKeys.jwdIdKey, id); // set always
        String email = tfEmail.getValue();
        if (email != null)
        {
            config.setString(JjtpConfigKeys.jwdEmail, email);
        }
        if (id == null)
        {
            return new ActionResult(lang.get("Empty server ID."));
        }
        {
            StringBuffer cs = new StringBuffer();
            // encodeLimited appends to cs; on failure the field is replaced with what it appended
            // and the error names the ID as typed.
            if (!TokenCodec.encodeLimited(id,cs))
            {
                tfId.setValue(cs.toString());
                return new ActionResult(lang.get("Invalid server ID: ??1", id));
            }
        }
        // IDs containing either reserved substring are rejected and the field is left with those
        // substrings removed, e.g. "x.studio.example" becomes "x.".
        if (id.indexOf("studio.example")!=-1 || id.indexOf("games-site.example")!=-1)
        {
            id = StringFuns.replaceAll(StringFuns.replaceAll(id, "studio.example", ""), "games-site.example", "");
            tfId.setValue(id);
            return new ActionResult(lang.get("Invalid server ID."));
        }
        // With "register later" in the wizard, the stored key is cleared and password and
        // registration are skipped; the ID was already saved above.
        if (page == 0 && rbLater.getBooleanValue())
        {
            config.setString(JjtpConfigKeys.jwdKey, null);
            return null;
        }
        String passwordHash = config.getString(JjtpConfigKeys.jwdKey);
        String password = tfPwd1.getValue();
        // A password is required when no hash is stored or a new ID is registered; with "already
        // have" and a stored hash, an empty field keeps the old hash.
        if (password == null && (passwordHash == null || rbReg.getBooleanValue()))
        {
            return new ActionResult(lang.get("Empty password."));
        }
        if (password != null)
        {
            //check passwords
            String pwd2 = tfPwd2.getValue();
            // When the password is given, its MD5 hash replaces the stored one before the email is
            // checked, so a later email error still leaves the new hash saved.
            if (rbReg.getBooleanValue() && !password.equals(pwd2))
            {
                return new ActionResult(lang.get("Passwords don't match."));
            }
            config.setString(JjtpConfigKeys.jwdKey, TokenCodec.md5Hash(password));
        }

        // Only a new registration contacts the directory; "already have" returns null once the ID
        // and key are saved.
        if (rbReg.getBooleanValue())
        {
            if (email == null)
            {
                return new ActionResult(lang.get("Empty admin email."));
            }
            if (!StringCodec.isEmailAddress(email))
            {
                return new ActionResult(lang.get("Wrong email: ??1", email));
            }
            //send registration request
            final JwdSessionClient session = ui.getJavuServer().jjtpServer.getJwdConnector();
            // The result carries runLop, which calls register on the JWD connector; a non-zero
            // return code becomes the result's error text.
            return new ActionResult(this, ActionResult.LOP, lang.get("Sending registration request..."))
            {

                public void runLop()
                {
                    int rc = session.register();
                    if (rc != 0)
                    {
                        error = PageSetWizJWD.getRegErrorText(rc, lang);
                        if (PageSetWizJWD.this.page == 0)
                        {
                            // After a failed wizard registration the "register later" option is
                            // shown, so the ID can be saved without registering.
                            PageSetWizJWD.this.rbLater.setFixedVisible(true);
                        }
                    }
                }
            };
        }
        return null;
    }

    @Override
    public String getHtmlJavaScriptFile()
    {
        return "res/jwd.js";
    }

    /**
     * Pulls component state into the fields first, because updateDynamicEnable reads the field
     * values.
     */
    public void itemStateChanged(ItemEvent e)
    {
        setComponentValues();
        updateDynamicEnable();
    }

    /**
     * Email and retype are enabled only for a new registration, the password is disabled while
     * "register later" is chosen, and the other-category field is enabled only for the category
     * "other".
     */
    public void updateDynamicEnable()
    {
        if (page == 0 || page == 1)
        {
            boolean reg = rbReg.getBooleanValue();
            tfPwd2.setDynmicEnable(reg);
            tfEmail.setDynmicEnable(reg);
            tfPwd1.setDynmicEnable(!rbLater.getBooleanValue());
        }
        if (page == 0 || page == 2)
        {
            tfOther.setDynmicEnable("other".equals(cbCat.getValue()));
        }
    }

    /**
     * Known codes map to fixed messages; any other code gives a generic message with the code
     * inserted, e.g. 42 yields the "Error ??1" text with "42" as its argument.
     */
    protected static String getRegErrorText(int errorCode, Lang lang)
    {
        String error;
        if (errorCode == 5150)
        {
            error = lang.get("Can't connect to syretec.com, please try later.");
        }
        else if (errorCode == 5501)
        {
            error = lang.get("Server ID reserved.");
        }
        else if (errorCode == 5508)
        {
            error = lang.get("Can't send verification email. Check email.");
        }
        else if (errorCode == 5300)
        {
            error = lang.get("Can't register. Wrong data.");
        }
        else
        {
            error = lang.get("Error ??1. Please try later.", ""+errorCode);
        }
        return error;
    }

}
