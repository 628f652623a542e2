/*
 * Database settings page that chooses between JavuSQL and MySQL and edits the MySQL connection
 * fields. prepareValues selects a radio and enables the MySQL controls only when a MySQL driver is
 * found. apply saves the host, database, user, an optional password and the chosen type.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.DatabaseFuns;

public class PageSetDatabase extends PageAbstract {
    public PageSetDatabase(ServerUI ui) {
        super(ui, "stp_database", "amp_settings");
        UiField mysqlPanel;
        // One UiRadioGroup is shared by both checkboxes, so they act as a pair of radio buttons.
        final UiRadioGroup group = new UiRadioGroup("uif_type");
        setContext(new UiPanel(new UiField[][] {
                {this.rbJavuSQL = new UiCheckBox(group)},
                {this.rbMySQL = new UiCheckBox(group)},
                {mysqlPanel = new UiPanel(new UiField[][] {
                        {this.mysqlHostLabel = new UiLabel(), this.tfMyHost = new UiTextField ("uif_my_host", 30)},
                        {this.mysqlDbLabel = new UiLabel(), this.tfMyDB = new UiTextField ("uif_my_db", 20)},
                        {this.mysqlUserLabel = new UiLabel(), this.tfMyUser = new UiTextField ("uif_my_user", 20)},
                        {this.mysqlPwdLabel = new UiLabel(), this.tfMyPwd = new UiTextField ("uif_my_pwd", 20)}
                }, 1, 4, 8)}
        }));
        mysqlPanel.setLayout(3, 0, 2);
        tfMyPwd.setPassword(true);
    }

    public String getShortTitle(Lang lang) {
        return lang.get("Database");
    }

    public void prepareValues(JavuServerConfig config, Lang lang) {
        title = lang.get("Database");
        description = "";
        rbJavuSQL.setLabel("JavuSQL");
        rbMySQL.setLabel("MySQL");
        mysqlHostLabel.setLabel(lang.get("MySQL host:"));
        mysqlDbLabel.setLabel(lang.get("MySQL database name:"));
        mysqlUserLabel.setLabel(lang.get("MySQL user name:"));
        mysqlPwdLabel.setLabel(lang.get("MySQL password:"));

        // MySQL is selected only if the driver is found and the stored type equals "mysql"
        // ignoring case. For example, "MySQL" with a driver selects MySQL, but the same value
        // without a driver falls back to JavuSQL.
        final String db = config.getString(ServerConfigKeys.DATA_DATABASE);
        boolean enableMysql = DatabaseFuns.isDriver(config.getString(ServerConfigKeys.DATA_MYSQL_DRIVER));
        if (enableMysql && db.equalsIgnoreCase("mysql")) rbMySQL.setBooleanValue(true);
        else rbJavuSQL.setBooleanValue(true);
        rbMySQL.setInitialEnable(enableMysql);
        tfMyHost.setInitialEnable(enableMysql);
        tfMyDB.setInitialEnable(enableMysql);
        tfMyPwd.setInitialEnable(enableMysql);
        tfMyUser.setInitialEnable(enableMysql);
        // Without a driver, the description gains a hint naming the lib folder under the start
        // path; rbJavuSQL stays enabled, so JavuSQL can still be chosen.
        if (!enableMysql) {
            description += lang.get("\nTo use MySQL database put MySQL's JDBC driver \nmysql-connector-java-xxx.jar\nto ??1 and restart application.", ui.getJavuServer().getStartPath() + "lib");
        }
        // The password field is not filled, so the stored MySQL password is never shown.
        tfMyHost.setValue(config.getString(ServerConfigKeys.DATA_MYSQL_HOST));
        tfMyDB.setValue(config.getString(ServerConfigKeys.DATA_MYSQL_DBNAME));
        tfMyUser.setValue(config.getString(ServerConfigKeys.DATA_MYSQL_USER));
    }

    public ActionResult apply(JavuServerConfig config, Lang lang, UiButton button) {
        config.setString(ServerConfigKeys.DATA_MYSQL_HOST, tfMyHost.getValue());
        config.setString(ServerConfigKeys.DATA_MYSQL_DBNAME, tfMyDB.getValue());
        config.setString(ServerConfigKeys.DATA_MYSQL_USER, tfMyUser.getValue());
        // The password is written only when getValue gives non-null; a null value keeps the stored
        // password.
        String mysqlPwd = tfMyPwd.getValue();
        if (mysqlPwd != null) config.setString(ServerConfigKeys.DATA_MYSQL_PWD, mysqlPwd);

        // The stored type is "mysql" only when the MySQL radio is checked, otherwise "javusql".
        config.setString(ServerConfigKeys.DATA_DATABASE, rbMySQL.getBooleanValue() ? "mysql" : "javusql");
        return null;
    }

    private UiLabel mysqlHostLabel;
    private UiLabel mysqlDbLabel;
    private UiLabel mysqlUserLabel;
    private UiLabel mysqlPwdLabel;

    private UiCheckBox rbJavuSQL;
    private UiCheckBox rbMySQL;

    private UiTextField tfMyDB;
    private UiTextField tfMyUser;
    private UiTextField tfMyPwd;
    private UiTextField tfMyHost;
}
