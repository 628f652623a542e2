/*
 * Builds and runs the settings page that chooses how users of the PHP site are authorized: through
 * a PHP script or directly through a MySQL database. The constructor lays out the widgets once and
 * keeps them in fields. prepareValues fills labels, combo items and current values from the
 * config. apply writes them back. Both methods, and isEnabled, act only when the server's current
 * integrator is an IntegrationPlugPhp. The MySQL option and its fields start enabled only when the
 * configured MySQL JDBC driver is found.
 */
package com.syretec.server.plugs.php;

import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.DatabaseFuns;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.ui.ActionResult;
import com.syretec.server.ui.PageAbstract;
import com.syretec.server.ui.ServerUI;
import com.syretec.server.ui.UiButton;
import com.syretec.server.ui.UiCheckBox;
import com.syretec.server.ui.UiCombo;
import com.syretec.server.ui.UiField;
import com.syretec.server.ui.UiLabel;
import com.syretec.server.ui.UiPanel;
import com.syretec.server.ui.UiRadioGroup;
import com.syretec.server.ui.UiTextField;

import java.nio.charset.Charset;

/**
 * Web page for configuring of user authorization.
 */
public class PageSetPhpAuth extends PageAbstract implements PhpConfigKeys  {
    /**
     * Both check boxes are built on one shared UiRadioGroup, and apply treats them as a single
     * choice in which only the database box is read.
     */
    private UiCheckBox rbAuthScript, rbAuthDB;
    private UiLabel lHost, lDb, lUser, lPwd, lQuery, lEnc, lHtmlDecode;
    private UiTextField tfMyHost, tfMyDB, tfMyUser, tfMyPwd, tfMyQuery;
    private UiCheckBox cbImportName;
    private UiCombo cbEnc, cbHtmlDecode;

    /**
     * Constructor.
     *
     * @param ui Server UI
     */
    public PageSetPhpAuth(ServerUI ui) {
        // The first string is this page's own id and the second is the id of the group the page is
        // listed under.
        super(ui, "stp_integration_php_auth", "amp_integration");
        UiRadioGroup rg = new UiRadioGroup("uif_auth");
        UiField dbPanel, optionsPanel;
        // Every widget field is assigned inside this nested array, so all of them are set once the
        // constructor returns and before prepareValues uses them.
        setContext(new UiPanel(new UiField[][]{{rbAuthScript = new UiCheckBox(rg)}, {rbAuthDB = new UiCheckBox(rg)},
        {dbPanel = new UiPanel(new UiField[][]{{lHost = new UiLabel(), tfMyHost = new UiTextField("uif_my_host", 30)},
            {lDb = new UiLabel(), tfMyDB = new UiTextField("uif_my_db", 20)},
            {lUser = new UiLabel(), tfMyUser = new UiTextField("uif_my_user", 20)},
            {lPwd = new UiLabel(), tfMyPwd = new UiTextField("uif_my_pwd", 20)},
            {lQuery = new UiLabel()},
            {tfMyQuery = new UiTextField("uif_my_query", 50)}}, 1, 4, 8)},
        {optionsPanel = new UiPanel(
                new UiField[][]{{cbImportName = new UiCheckBox("uif_import_name")},
                    {lEnc = new UiLabel(), cbEnc = new UiCombo("uif_enc")},
                    {lHtmlDecode = new UiLabel(), cbHtmlDecode = new UiCombo("uif_html_dec")}},
                1, 4, 8)}}));
        // The sub-panels are kept in locals only so their layout can be adjusted after the outer
        // panel is built.
        dbPanel.setLayout(3, 0, 2);
        optionsPanel.setLayout(3, 0, 2);
    }

    /**
     * Check if page is enabled, i.e. whether correct integration plugin is used.
     *
     * @return true if page is enabled
     */
    @Override
    public boolean isEnabled() {
        return super.ui.getJavuServer().getIntegrator(false) instanceof IntegrationPlugPhp;
    }

    /**
     * Get short title of the page.
     *
     * @param lang Source for localized texts
     * @return Short title of the page
     */
    @Override
    public String getShortTitle(Lang lang) {
        return lang.get("User authorization");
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
        String systemName = ((IntegrationPlugPhp) ip).getShortTitle();
        // Decides whether the database choice can be used: when the driver named in
        // DATA_MYSQL_DRIVER is not found, a hint about where to put the driver jar is shown and
        // the database widgets start disabled.
        boolean jdbcFound = DatabaseFuns.isDriver(cfg.getString(ServerConfigKeys.DATA_MYSQL_DRIVER));

        super.title = lang.get("Games & chat user authorization");
        if (!jdbcFound) {
            description = lang.get(
                    "\nTo use MySQL database put MySQL's JDBC driver \nmysql-connector-java-xxx.jar\nto ??1 and restart application.",
                    new StringBuffer().append(super.ui.getJavuServer().getStartPath()).append("lib").toString());
        }
        rbAuthScript.setLabel(
                lang.get("Authorize ??1 users through PHP script", systemName));
        rbAuthDB.setLabel(lang.get("Authorize ??1 users through MySQL database", systemName));
        lHost.setLabel(lang.get("MySQL host:"));
        lDb.setLabel(lang.get("??1 MySQL database:", systemName));
        lUser.setLabel(lang.get("??1 MySQL database user:", systemName));
        lPwd.setLabel(lang.get("??1 MySQL database password:", systemName));
        lQuery.setLabel(lang.get("MySQL query:"));
        cbImportName.setLabel(lang.get("Import full user name"));
        cbImportName.setBooleanValue(cfg.getBoolean(PhpConfigKeys.INTEGRATION_PHP_IMPORT_NAME));
        lEnc.setLabel(lang.get("Extra text encoding:"));
        lHtmlDecode.setLabel(lang.get("Decode HTML entities:"));
        // Items are cleared before they are added because prepareValues runs each time the page is
        // prepared, and without this the entries would repeat.
        cbHtmlDecode.removeAllItems();
        cbHtmlDecode.addItem("0", lang.get("no"));
        cbHtmlDecode.addItem("1", lang.get("once"));
        cbHtmlDecode.addItem("2", lang.get("twice"));
        // The JVM's installed charset names are listed after three special entries: "" for none,
        // "[page]" and "[page-iso]".
        Object[] charsets = Charset.availableCharsets().keySet().toArray();
        cbEnc.removeAllItems();
        cbEnc.addItem("", lang.get("no"));
        // The two special labels show the site's page charset. For example, with "ISO-8859-2" both
        // labels show it, while with "UTF-8" the page entry shows UTF-8 and the ISO entry shows
        // "no".
        String s = nn(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_CHARSET));
        cbEnc.addItem("[page]", lang.get("page charset: ??1", s));
        if (!s.startsWith("ISO")) {
            s = lang.get("no");
        }
        cbEnc.addItem("[page-iso]", lang.get("page ISO charset: ??1", s));
        for (int i = 0; i < charsets.length; i++) {
            cbEnc.addItem((String) charsets[i], (String) charsets[i]);
        }
        // The stored values are selected only after all items exist, so they can match an entry.
        cbEnc.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_TEXT_ENC));
        cbHtmlDecode.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_TEXT_DEC_HTML));
        rbAuthDB.setInitialEnable(jdbcFound);
        tfMyHost.setInitialEnable(jdbcFound);
        tfMyDB.setInitialEnable(jdbcFound);
        tfMyPwd.setInitialEnable(jdbcFound);
        tfMyUser.setInitialEnable(jdbcFound);
        tfMyQuery.setInitialEnable(jdbcFound);
        // A stored AUTH_DB selects the database box only when the driver was found, so otherwise
        // neither box starts checked.
        int authType = cfg.getInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH);
        if (authType == IntegrationPlugPhp.AUTH_SCRIPT) {
            rbAuthScript.setBooleanValue(true);
        }
        if (authType == IntegrationPlugPhp.AUTH_DB && jdbcFound) {
            rbAuthDB.setBooleanValue(true);
        }
        // The password field is not filled from the config; apply writes a password only when the
        // field returns one.
        tfMyHost.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_DB_HOST));
        tfMyDB.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_DB_NAME));
        tfMyUser.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_DB_USER));
        tfMyQuery.setValue(cfg.getString(PhpConfigKeys.INTEGRATION_PHP_DB_QUERY));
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
        // Returns null without saving anything when the PHP integrator is not active.
        IntegrationPlug ip = super.ui.getJavuServer().getIntegrator(false);
        if (!(ip instanceof IntegrationPlugPhp)) {
            return null;
        }
        IntegrationPlugPhp integrator = (IntegrationPlugPhp) ip;

        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_DB_HOST, tfMyHost.getValue());
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_DB_NAME, tfMyDB.getValue());
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_DB_USER, tfMyUser.getValue());
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_DB_QUERY, tfMyQuery.getValue());
        String password = tfMyPwd.getValue();
        if (password != null) {
            cfg.setString(PhpConfigKeys.INTEGRATION_PHP_DB_PASS, password);
        }
        String curenc = cfg.getString(PhpConfigKeys.INTEGRATION_PHP_TEXT_ENC);
        String newenc = cbEnc.getValue();
        // The old auth type is read before it is overwritten, so the code can tell whether the
        // choice changed.
        int curauth = cfg.getInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH);
        // Anything other than the database option checked is saved as AUTH_SCRIPT.
        int newauth = rbAuthDB.getBooleanValue() ? IntegrationPlugPhp.AUTH_DB : IntegrationPlugPhp.AUTH_SCRIPT;
        cfg.setInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH, newauth);
        // When the auth type changed and the encoding combo was left unchanged, the encoding is
        // replaced by the plugin default for the new type. For example, switching from script to
        // database with "[page]" still selected stores the plugin property "text.enc.db". The
        // config is read back after the setInteger above, so it already holds the new type.
        if ((newauth != curauth) && StringFuns.equal(newenc, curenc)) {
            // Default text encoding depends on the authorization type
            newenc = integrator.getPlugProps().getString(
                    cfg.getInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH) == IntegrationPlugPhp.AUTH_DB ? "text.enc.db" : "text.enc.script");
        }
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_TEXT_ENC, newenc);
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_TEXT_DEC_HTML, cbHtmlDecode.getValue());
        cfg.setString(PhpConfigKeys.INTEGRATION_PHP_IMPORT_NAME, cbImportName.getValue());
        return null;
    }
}
