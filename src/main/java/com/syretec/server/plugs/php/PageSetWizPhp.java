/*
 * Builds and runs one PHP integration page in one of three roles: the first wizard step, the
 * second wizard step or the settings page, chosen by the page argument. The constructor builds the
 * path, URL, charset and config-file fields, and adds Install, Uninstall and Refresh buttons only
 * on the settings page. prepareValues sets labels, the description and which fields are visible,
 * using the role and whether the site's URL can be read from its config file. apply saves the
 * path, config file, URL and charset. It may import the site config, and it returns a long-running
 * ActionResult that installs, uninstalls or refreshes the plugin. Each method fetches the
 * integrator anew and does nothing for a non-PHP or universal integrator.
 */
package com.syretec.server.plugs.php;

import com.syretec.javux.util.lang.Lang;
import com.syretec.jj.SupportContact;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.ui.ActionResult;
import com.syretec.server.ui.PageAbstract;
import com.syretec.server.ui.ServerUI;
import com.syretec.server.ui.UiButton;
import com.syretec.server.ui.UiCombo;
import com.syretec.server.ui.UiField;
import com.syretec.server.ui.UiFileField;
import com.syretec.server.ui.UiLabel;
import com.syretec.server.ui.UiPanel;
import com.syretec.server.ui.UiTextField;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Web page for installing and configuring of PHP integration plugin.
 */
public class PageSetWizPhp extends PageAbstract {
    /**
     * First wizard page.
     */
    public static final int PAGE_WIZ_1 = 1;

    /**
     * Second wizard page.
     */
    public static final int PAGE_WIZ_2 = 2;

    /**
     * Setting page.
     */
    public static final int PAGE_SET = 3;

    /**
     * Role of this page, one of PAGE_WIZ_1, PAGE_WIZ_2 or PAGE_SET, fixed at construction and used
     * to decide layout, visibility and what apply saves.
     */
    private final int page;
    private UiLabel lPath;
    private UiFileField ffPath;
    private UiLabel lUrl, lConfig, lCharset;
    private UiTextField tfUrl, tfConfig;
    private UiButton bImportConfig, bInstall, bUninstall, bRefresh;
    private UiCombo cbCharset;
    private UiLabel lComatibility;

    /**
     * Constructor.
     *
     * @param ui   Server UI
     * @param page Type of page to be created: PAGE_WIZ_1, PAGE_WIZ_2 or PAGE_SET.
     */
    public PageSetWizPhp(ServerUI ui, int page) {
        // The settings page uses a fixed id under "amp_integration", while wizard pages get
        // "cwp_integration_php_1" or "_2" and no group.
        super(ui, page == PAGE_SET ? "stp_integration_php" : new StringBuffer().append("cwp_integration_php_").append(page).toString(), page == PAGE_SET ? "amp_integration" : null);
        this.page = page;
        UiField[][] fields = new UiField[][]{{lPath = new UiLabel()},
        {ffPath = new UiFileField("uif_path", 50, false, false, true)},
        {lUrl = new UiLabel()},
        {tfUrl = new UiTextField("uif_url", 50)},
        {lCharset = new UiLabel(), cbCharset = new UiCombo("uif_charset")},
        {lConfig = new UiLabel()},
        {tfConfig = new UiTextField("uif_config", 40)},
        {bImportConfig = new UiButton("uif_import_config")},};

        // The install, uninstall and refresh buttons exist only on the settings page, so on wizard
        // pages they stay null and the button comparisons in apply never match.
        if (page == PAGE_SET) {
            addActionButton(bImportConfig);
            UiField buttonsPanel, fieldsPanel;
            setContext(new UiPanel(new UiField[][]{{lComatibility = new UiLabel()},
            {buttonsPanel = new UiPanel(new UiField[][]{{bInstall = new UiButton("uif_install"),
                bUninstall = new UiButton("uif_uninstall"),
                bRefresh = new UiButton("uif_refresh")}}, 1, 4, 8)},
            {fieldsPanel = new UiPanel(fields, 1, 4, 8)}}, 0, 16, 8));
            buttonsPanel.setLayout(3, 2, 2);
            fieldsPanel.setLayout(3, 2, 2);
            bInstall.setLayout(3, 2, 2);
            bUninstall.setLayout(3, 2, 2);
            bRefresh.setLayout(3, 2, 2);
            addActionButton(bInstall);
            addActionButton(bUninstall);
            addActionButton(bRefresh);
        } else {
            // The import button is in the shared field array, so on wizard pages it is hidden
            // rather than left out.
            bImportConfig.setFixedVisible(false);
            UiField fieldsPanel;
            setContext(new UiPanel(new UiField[][]{{lComatibility = new UiLabel()},
            {fieldsPanel = new UiPanel(fields, 1, 4, 8)}}, 0, 16, 8));
            fieldsPanel.setLayout(3, 2, 2);
            setContext(new UiPanel(fields));
        }
        // An empty first entry lets the page charset be left unset.
        Object[] charsets = Charset.availableCharsets().keySet().toArray();
        cbCharset.addItem("", "");
        for (int i = 0; i < charsets.length; i++) {
            cbCharset.addItem((String) charsets[i], (String) charsets[i]);
        }
    }

    /**
     * Get short title of the page.
     *
     * @param lang Source for localized texts
     * @return Short title of the page
     */
    @Override
    public String getShortTitle(Lang lang) {
        IntegrationPlug ip = super.ui.getJavuServer().getIntegrator(false);
        String systemName = null;
        if (ip instanceof IntegrationPlugPhp) {
            systemName = ((IntegrationPlugPhp) ip).getShortTitle();
        }
        // When the PHP integrator is not active, systemName stays null and is passed to the text
        // as is.
        return lang.get("Plugin for ??1", systemName);
    }

    /**
     * Check if page is enabled, i.e. whether correct integration plugin is used.
     *
     * @return true if page is enabled
     */
    @Override
    public boolean isEnabled() {
        IntegrationPlug ip = super.ui.getJavuServer().getIntegrator(false);
        if (!(ip instanceof IntegrationPlugPhp)) {
            return false;
        }
        IntegrationPlugPhp integrator = (IntegrationPlugPhp) ip;
        // Pages are hidden for a universal integrator. Otherwise the second step and the settings
        // page are always shown, and the first step only when the URL comes from the site config;
        // for example, with urlInConfig false, only PAGE_WIZ_2 and PAGE_SET are enabled.
        return (!integrator.isUniversal() && (page == PAGE_WIZ_2 || page == PAGE_SET || integrator.isUrlInConfig()));
    }

    /**
     * Called to prepare page to be displayed.
     *
     * @param cfg  Config storage to read values from
     * @param lang Source for localized texts
     */
    @Override
    public void prepareValues(JavuServerConfig cfg, Lang lang) {
        IntegrationPlug ip = super.ui.getJavuServer().getIntegrator(false);
        if (!(ip instanceof IntegrationPlugPhp)) {
            return;
        }
        IntegrationPlugPhp integrator = (IntegrationPlugPhp) ip;
        if (integrator.isUniversal()) {
            // Page is not used for universal integration 
            return;
        }
        String systemName = integrator.getShortTitle();

        super.title = integrator.getTypeTitle(lang);
        lPath.setLabel(lang.get("Path to ??1 main directory:", systemName));
        lUrl.setLabel(lang.get("URL of ??1 main page:", systemName));
        lConfig.setLabel(lang.get("??1 config file:", systemName));
        lCharset.setLabel(lang.get("??1 page charset:", systemName));
        lComatibility.setLabel(lang.get("Plugin tested for compatibility with ??1 version ??2\nTo get plugins for other versions mail ??3", systemName, integrator.getComptibility(), SupportContact.EMAIL));
        ffPath.setDialogTitle(lang.get(lang.get("Specify path to ??1 main directory.", systemName)));
        ffPath.setButtonTitle(lang.get("Browse"));
        boolean urlInConfig = integrator.isUrlInConfig();
        // The text asks only for the path on step one and the settings page, and only for the URL
        // on step two, when the URL is in the config. Otherwise it asks for both.
        description = (
                (page == PAGE_WIZ_1 || page == PAGE_SET) && urlInConfig ?
                lang.get("Specify path to ??1 main directory, where to install integration plugin.", systemName) :
                page == PAGE_WIZ_2 && urlInConfig ?
                lang.get("Specify URL of the main page of your ??1 site.", systemName) :
                lang.get("Specify path to ??1 main directory, where to install integration plugin\n and URL of the main page of your ??1 site.", systemName));
        if (page == PAGE_WIZ_2 || page == PAGE_SET) {
            description = new StringBuffer().append(description).append(lang.get("\nYour ??1 site must be running now.", systemName)).toString();
        }
        // URL fields appear on step two and the settings page. Config-file fields appear on step
        // one and the settings page, and also on step two when the URL is not in the config,
        // because then the config file has not been asked for yet.
        lUrl.setFixedVisible(page == PAGE_SET || page == PAGE_WIZ_2);
        tfUrl.setFixedVisible(page == PAGE_SET || page == PAGE_WIZ_2);
        lConfig.setFixedVisible(page == PAGE_SET || page == PAGE_WIZ_1 || !urlInConfig);
        tfConfig.setFixedVisible(page == PAGE_SET || page == PAGE_WIZ_1 || !urlInConfig);
        ffPath.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_BASE_PATH));
        String url = cfg.getString(PhpConfigKeys.INTEGRATION_PHP_BASE_URL);
        if (url == null) {
            url = new StringBuffer().append("http://").append(super.ui.getJavuServer().httpServer.findHttpHostOrLoopback()).append("/").toString();
        }
        tfUrl.setValue(url);
        String value = cfg.getString(PhpConfigKeys.INTEGRATION_PHP_CONFIG);
        if (value == null) {
            value = integrator.getDefaultConfigPath();
        }
        tfConfig.setValue(value);
        cbCharset.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_CHARSET));
        if (page == PAGE_SET) {
            bImportConfig.setLabel(lang.get("Import setting from ??1's config file", systemName));
            bInstall.setLabel(lang.get("Install plugin"));
            bUninstall.setLabel(lang.get("Uninstall plugin"));
            bRefresh.setLabel(lang.get("Refresh plugin files"));
            // The plugin counts as installed when the integrator returned for true is this same
            // object, and that state enables either Install or the other two buttons.
            boolean installed = super.ui.getJavuServer().getIntegrator(true) == integrator;
            bInstall.setInitialEnable(!installed);
            bUninstall.setInitialEnable(installed);
            bRefresh.setInitialEnable(installed);
        }
    }

    /**
     * Applies values from the page to config storage.
     *
     * @param cfg       Config storage to write values to
     * @param lang      Source for localized texts
     * @param actButton Button pressed to cause this call
     * @return Result of the action or null
     */
    @Override
    public ActionResult apply(JavuServerConfig cfg, Lang lang, UiButton actButton) {
        IntegrationPlug ip = super.ui.getJavuServer().getIntegrator(false);
        if (!(ip instanceof IntegrationPlugPhp)) {
            return null;
        }
        IntegrationPlugPhp integrator = (IntegrationPlugPhp) ip;
        if (integrator.isUniversal()) {
            // Universal integration does not use this page
            return null;
        }
        boolean urlInConfig = integrator.isUrlInConfig();
        // A null path stops apply with an error before anything is stored.
        String s = ffPath.getValue();
        if (s == null) {
            return new ActionResult(lang.get("Empty path"));
        }
        // A trailing separator is ensured, so "/var/www" on a system that uses "/" is stored as
        // "/var/www/".
        if (!s.endsWith(File.separator)) {
            s = new StringBuffer().append(s).append(File.separator).toString();
        }
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_BASE_PATH, s);

        // The config path is saved on the pages where its field is visible.
        if (page == PAGE_SET || page == PAGE_WIZ_1 || (page == PAGE_WIZ_2 && !urlInConfig)) {
            cfg.setString(PhpConfigKeys.INTEGRATION_PHP_CONFIG, tfConfig.getValue());
        }
        String url = null;
        // The site config is imported on step one, on the import button, or on step two when step
        // one was skipped. If import fails, apply stops with the full config path in the message.
        if (page == PAGE_WIZ_1 || actButton == bImportConfig
            || (page == PAGE_WIZ_2 && !urlInConfig)) {
            if (!integrator.importConfig()) {
                return new ActionResult(lang.get("Can't open config file: \n??1", UiField.nn(integrator.getFullConfigPath())));
            }
            // When the URL is in the config, the stored base URL read after the import takes the
            // place of the typed one.
            if (urlInConfig) {
                url = cfg.getString(PhpConfigKeys.INTEGRATION_PHP_BASE_URL);
            }
        }

        if (url == null) {
            url = tfUrl.getValue();
            if (url != null && !url.endsWith("/")) {
                int phppos = url.indexOf(".php");
                if (phppos != -1) {
                    int slashPos = url.lastIndexOf('/', phppos);
                    if (slashPos != -1) {
                        url = url.substring(0, slashPos + 1);
                    }
                }
            }
            if (url != null && !url.endsWith("/")) {
                int phppos = url.indexOf("?");
                if (phppos != -1) {
                    int slashPos = url.lastIndexOf('/', phppos);
                    if (slashPos != -1) {
                        url = url.substring(0, slashPos + 1);
                    }
                }
            }
            if (url != null && !url.endsWith("/")) {
                url = new StringBuffer().append(url).append("/").toString();
            }
        }
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_BASE_URL, url);
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_CHARSET, cbCharset.getValue());
        // Step one ends here, so the URL is not required yet.
        if (page == PAGE_WIZ_1) {
            return null;
        }
        if (url == null) {
            return new ActionResult(lang.get("Empty ??1 site URL", integrator.getShortTitle()));
        }
        // Step two also resets authorization to the PHP script method.
        if (page == PAGE_WIZ_2) {
            cfg.setInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH, IntegrationPlugPhp.AUTH_SCRIPT);
        }

        // Install runs as a long operation on step two or on the Install button. Its runLop stores
        // the result of installPlug as the error of the action.
        if (page == PAGE_WIZ_2 || actButton == bInstall) {
            return new ActionResult(this, ActionResult.LOP, lang.get("Creating site")) {
                @Override
                public void runLop() {
                    super.error = integrator.installPlug(lang);
                }
            };
        }

        // Uninstall and refresh also run as long operations, each storing its result as the error
        // of the action.
        if (actButton == bUninstall) {
            return new ActionResult(this, ActionResult.LOP, lang.get("Uninstalling")) {
                @Override
                public void runLop() {
                    super.error = integrator.uninstallPlug();
                }
            };
        }

        if (actButton == bRefresh) {
            return new ActionResult(this, ActionResult.LOP, lang.get("Updating files")) {
                @Override
                public void runLop() {
                    super.error = integrator.updatePlugFiles();
                }
            };

        }
        // Any other button, or the settings page with no button matched, only saves the values.
        return null;
    }
}
