/*
 * Builds the settings page for the universal PHP plugin, used either as a setup wizard step or as
 * an admin page depending on the wizard flag. The constructor lays out the shared fields and, on
 * the admin page only, adds install, uninstall and refresh buttons. prepareValues fills the
 * widgets from the config, and apply reads them back, checks them, stores them and returns a
 * long-running action that calls the shared plug. The base URL is stored without the file name and
 * shown with it.
 */
package com.syretec.server.plugs.php;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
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
 * Setup PHP integration page
 */
public class PageSetWizPhpUniversal extends PageAbstract {

    /**
     * The plug that apply's actions install, uninstall or refresh; prepareValues compares it by
     * identity with the server's current integrator.
     */
    final IntegrationPlugPhp plug;

    private UiLabel fileNameLabel;
    private UiLabel pathLabel;
    private UiLabel urlLabel;
    private UiLabel charsetLabel;
    private UiFileField ffPath;
    private UiTextField tfUrl;
    private UiTextField tfFile;
    private UiButton bInstall;
    private UiButton bUninstall;
    private UiButton bRefresh;
    /**
     * Decides the page id and parent, whether the three buttons exist, whether apply resets the
     * auth mode, and whether apply always installs.
     */
    private final boolean wizard;
    private UiCombo cbCharset;

    public PageSetWizPhpUniversal(ServerUI ui, IntegrationPlugPhp plug, boolean wizard) {
        // Wizard pages get no parent here; admin pages sit under "amp_integration".
        super(ui, wizard ? "cwp_integration_php_universal" : "stp_integration_php_universal", wizard ? null : "amp_integration");
        this.plug = plug;
        this.wizard = wizard;
        // Each inner array is one row; labels take their own row above their input, except the
        // charset row, which pairs label and combo.
        UiField[][] fields = {
            {fileNameLabel = new UiLabel()},
            {tfFile = new UiTextField("cwf_file", 20)},
            {pathLabel = new UiLabel()},
            {ffPath = new UiFileField("cwf_path", 50, false, false, false)},
            {urlLabel = new UiLabel()},
            {tfUrl = new UiTextField("cwf_url", 50)},
            {charsetLabel = new UiLabel(), cbCharset = new UiCombo("uif_charset")}
        };
        // In wizard mode the button fields stay null, so every use of them below is guarded by the
        // wizard flag.
        if (wizard) {
            setContext(new UiPanel(fields));
        } else {
            UiField actionPanel;
            UiField contentPanel;
            setContext(new UiPanel(new UiField[][]{{actionPanel = new UiPanel(new UiField[][]{
                            {
                                bInstall = new UiButton("uif_install"),
                                bUninstall = new UiButton("uif_uninstall"),
                                bRefresh = new UiButton("uif_refresh")
                            }
                        }, 1, 4, 8)},
                {contentPanel = new UiPanel(fields, 1, 4, 8)}
                    }, 0, 16, 8));
            actionPanel.setLayout(3, 2, 2);
            contentPanel.setLayout(3, 2, 2);
            bInstall.setLayout(3, 2, 2);
            bUninstall.setLayout(3, 2, 2);
            bRefresh.setLayout(3, 2, 2);
            addActionButton(bInstall);
            addActionButton(bUninstall);
            addActionButton(bRefresh);
        }
        // The JVM's charset names come from a sorted map, so they appear alphabetically, after an
        // empty first entry.
        Object[] os = Charset.availableCharsets().keySet().toArray();
        cbCharset.addItem("", "");
        for (int i = 0; i < os.length; i++) {
            cbCharset.addItem((String) os[i], (String) os[i]);
        }
    }

    public String getShortTitle(Lang lang) {
        return lang.get("Plugin for PHP");
    }

    public boolean isEnabled() {
        // Only the exact configured type "php-universal" enables this page.
        return "php-universal".equals(super.ui.getJavuServer().getConfig()
                .getString(ServerConfigKeys.INTEGRATION_TYPE));
    }

    // overrides PageAbstract
    public void prepareValues(JavuServerConfig config, Lang lang) {
        super.title = lang.get("Integration with PHP site");
        super.description = lang.get("Specify file name for the PHP games & chat page that will be installed\nand URL of this new page.\nYour web server must be running now.");
        fileNameLabel.setLabel(lang.get("File name"));
        pathLabel.setLabel(lang.get("Path where to install the file"));
        urlLabel.setLabel(lang.get("URL of the file"));
        charsetLabel.setLabel(lang.get("Page charset:"));
        ffPath.setDialogTitle(lang.get(lang.get("Specify the path where to put the page.")));
        ffPath.setButtonTitle(lang.get("Browse"));
        ffPath.setValue(config.getString(PhpConfigKeys.INTEGRATION_PHP_BASE_PATH));
        String fn = config.getString(PhpConfigKeys.INTEGRATION_PHP_FILE);
        tfFile.setValue(fn);
        String url = config.getString(PhpConfigKeys.INTEGRATION_PHP_BASE_URL);
        if (url == null) {
            url = "http://" + super.ui.getJavuServer().httpServer.findHttpHostOrLoopback() + "/";
        }
        if (url.endsWith("/")) {
            url = url + PageAbstract.nn(fn);
        }
        tfUrl.setValue(url);
        cbCharset.setValue(config.getString(PhpConfigKeys.INTEGRATION_PHP_CHARSET));
        if (!wizard) {
            bInstall.setLabel(lang.get("Install plugin"));
            bUninstall.setLabel(lang.get("Uninstall plugin"));
            bRefresh.setLabel(lang.get("Refresh plugin files"));

            // Installed means this very plug instance is the server's integrator, so install is
            // enabled only when it is not, and uninstall and refresh only when it is.
            boolean isInstalled = super.ui.getJavuServer().getIntegrator(true) == plug;
            bInstall.setInitialEnable(!isInstalled);
            bUninstall.setInitialEnable(isInstalled);
            bRefresh.setInitialEnable(isInstalled);
        }
    }

    // overrides PageAbstract
    public ActionResult apply(JavuServerConfig config, final Lang lang, UiButton button) {
        // Each value is stored as soon as it passes its check, so an early error return leaves the
        // earlier keys already written to config.
        String v = ffPath.getValue();
        if (v == null) {
            return new ActionResult(lang.get("Empty path"));
        }
        // The path is stored with a trailing separator so the file name can be appended directly.
        if (!v.endsWith(File.separator)) {
            v = v + File.separator;
        }
        config.setString(PhpConfigKeys.INTEGRATION_PHP_BASE_PATH, v);
        String fn = tfFile.getValue();
        if (fn == null) {
            return new ActionResult(lang.get("Empty file name"));
        }
        config.setString(PhpConfigKeys.INTEGRATION_PHP_FILE, fn);
        v = tfUrl.getValue();
        if (v == null) {
            return new ActionResult(lang.get("Empty URL"));
        }
        if (!v.endsWith(fn)) {
            return new ActionResult(lang.get("URL must contain ??1 file", fn));
        }
        v = v.substring(0, v.length() - fn.length());
        config.setString(PhpConfigKeys.INTEGRATION_PHP_BASE_URL, v);
        config.setString(PhpConfigKeys.INTEGRATION_PHP_CHARSET, cbCharset.getValue());

        // The wizard always resets authentication to AUTH_NONE.
        if (wizard) {
            config.setInteger(PhpConfigKeys.INTEGRATION_PHP_AUTH, IntegrationPlugPhp.AUTH_NONE);
        }
        // In the wizard, apply installs whichever button was passed. Each returned action runs the
        // plug call in runLop and keeps its result as the error.
        if (wizard || button == bInstall) {
            return new ActionResult(this,
                    ActionResult.LOP,
                    lang.get("Creating site")) {
                        public void runLop() {
                            super.error = plug.installPlug(lang);
                        }
                    };
        } else if (button == bUninstall) {
            return new ActionResult(this,
                    ActionResult.LOP,
                    lang.get("Uninstalling")) {
                        public void runLop() {
                            super.error = plug.uninstallPlug();
                        }
                    };
        } else if (button == bRefresh) {
            return new ActionResult(this,
                    ActionResult.LOP,
                    lang.get("Updating files")) {
                        public void runLop() {
                            super.error = plug.updatePlugFiles();
                        }
                    };
        }
        // Reached only on the admin page when the button is none of the three.
        return null;
    }
}
