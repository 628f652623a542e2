/*
 * Runs at server start to register PHP integration plugs and their setup and admin pages. It scans
 * the "webinst" directory under the start path and adds a plug for each "php-" entry, other than
 * the universal one, that holds a matching ini file. Then it adds the shared PHP wizard and auth
 * pages, and finally one universal plug together with its wizard and admin pages.
 */
package com.syretec.server.plugs.php;

import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.ui.PageAbstract;

import java.io.File;

/**
 * Initializing PHP integration Plug
 */
public class PhpIntegrationPlug {

    public static void initPlugin(JavuServerInstance instance) {
        instance.getLog().println("Initialize PHP Integration Plugin");
        // test configuration files and setup corresponding plugins
        File ff = new File(instance.getStartPath() + "webinst");
        String[] names = ff.list();
        for (int i = 0; i < names.length; i++) {
            // The universal plug is added below, once, as the one its pages share.
            if (names[i].startsWith("php-") && !names[i].equals(IntegrationPlugPhp.TYPE_UNIV)) {
                // Builds the ini path from the entry name: "php-Foo" gives
                // "webinst/php-Foo/php-plugin-foo.ini", dropping the four-character "php-" prefix
                // and lowercasing the rest.
                String fp = ff + File.separator + names[i] + File.separator + "php-plugin-" + names[i].substring(4).toLowerCase() + ".ini";
                if (new File(fp).exists()) {
                    instance.addIntegrationPlug(new IntegrationPlugPhp(instance, names[i]));
                }
            }
        }
        // add standard pages
        PageAbstract page;
        // Pages are chained: the second wizard page goes under the first one's id, and the auth
        // page goes under the admin page's id.
        instance.getUi().addPage(page = new PageSetWizPhp(instance.getUi(), 1), "cwp_integration");
        instance.getUi().addPage(new PageSetWizPhp(instance.getUi(), 2), page.getId());
        instance.getUi().addPage(page = new PageSetWizPhp(instance.getUi(), 3), "amp_integration");
        instance.getUi().addPage(new PageSetPhpAuth(instance.getUi()), page.getId());

        // add Universal integration
        IntegrationPlugPhp px = new IntegrationPlugPhp(instance, "php-universal");
        instance.addIntegrationPlug(px);
        instance.getUi().addPage(new PageSetWizPhpUniversal(instance.getUi(), px, true), "cwp_integration");
        instance.getUi().addPage(new PageSetWizPhpUniversal(instance.getUi(), px, false), "amp_integration");
    }
}
