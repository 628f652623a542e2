/*
 * Builds the server's main window and shows one page at a time in a central holder. It chooses
 * between a wizard layout with Back, Next and Cancel and an admin layout with a page tree, a title
 * and an Apply button. Both layouts are created on first use and then reused. showPage swaps the
 * page component in, fills the title and description, and rebuilds the tree for admin pages.
 * Button presses and tree selections are routed back to ServerUI callbacks, and the error, info,
 * bar and message rows below the holder are updated through separate setters.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingFrame;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.WingSplitPane;
import com.syretec.javux.wings.WingTree;
import com.syretec.javux.wings.tree.TreeNode;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public class MainFrame extends WingFrame
        implements ItemListener, JjtpConfigKeys, ActionListener {

    /**
     * Source of page lookup, titles and language strings, and the receiver of every forwarded
     * action.
     */
    final ServerUI ui;

    private WingTree tree;

    private WingPanel pageHolder;

    private WingPanel wizardPanel;
    private WingPanel wizardContent;
    private WingLabel wizardTitle;
    private WingButton wizardPrev;
    private WingButton wizardNext;
    private WingButton wizardCancel;

    private WingPanel adminPanel;
    private WingPanel adminContent;
    private WingLabel adminTitle;
    private WingPanel adminButtonPanel;
    private WingButton adminApply;

    private WingLabel infoLabel;
    private WingLabel error;
    private WingLabel message;
    /**
     * Page last shown by showPage; button handlers act on it, and showPage uses it to skip
     * re-adding an unchanged page component.
     */
    private PageAbstract currentPage;
    /**
     * Row for an extra component set through setUBar; hidden when none is set.
     */
    private WingPanel ubar;

    public MainFrame(JavuServerInstance jsi) {

        WingComponent jsLabel;

        ui = jsi.getUi();

        setIconImage(WingSkin.getImage("js.icon32", null).getImage());

        WingPanel header = new WingPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();

        // Each header label gets equal horizontal weight and fills its cell, so the four styled
        // pieces share the width.
        gc.weightx = 1;
        gc.fill = GridBagConstraints.BOTH;

        header.add(jsLabel = new WingLabel(null, 0), gc);
        jsLabel.setStyleId("left.js.top");
        header.add(jsLabel = new WingLabel(null, 2), gc);
        jsLabel.setStyleId("2.left.js.top");
        header.add(jsLabel = new WingLabel(null, 0), gc);
        jsLabel.setStyleId("2.right.js.top");
        header.add(jsLabel = new WingLabel(null, 2), gc);
        jsLabel.setStyleId("right.js.top");

        WingPanel body = new WingPanel(new GridBagLayout());
        gc = new GridBagConstraints();

        gc.weightx = 1;
        gc.fill = GridBagConstraints.BOTH;
        // REMAINDER puts each following component on its own row; only pageHolder gets vertical
        // weight, so it takes all extra height.
        gc.gridwidth = GridBagConstraints.REMAINDER;

        pageHolder = new WingPanel(new BorderLayout());

        body.add(header, gc);
        gc.weighty = 1;
        body.add(pageHolder, gc);
        gc.weighty = 0;
        body.add(error = new WingLabel(null, 1), gc);
        error.setStyleId("js.error");
        body.add(infoLabel = new WingLabel(null, 1), gc);
        infoLabel.setStyleId("js.info");
        body.add(ubar = new WingPanel(new BorderLayout()), gc);
        body.add(message = new WingLabel(null, 1), gc);
        message.setStyleId("js.message");
        // Stays hidden until refreshMessage has text to show.
        message.setVisible(false);

        setContentPane(body);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ui.hideGUI();
            }
        });

        // Registers this frame for action and item events on the root pane; actionPerformed and
        // itemStateChanged then dispatch by event source.
        getRootPane().addActionListener(this);
        getRootPane().addItemListener(this);

        // Runs last because showPage uses error, infoLabel and pageHolder, which must already
        // exist; getPage(null) supplies the start page.
        showPage(ui.getPage(null));
    }

    public PageAbstract getCurrentPage() {
        return currentPage;
    }

    void showPage(PageAbstract pa) {
        setTitle(ui.getTitle(pa));

        // A null page replaces the whole content pane, not just the holder, with a plain label.
        if (pa == null) {
            setContentPane(new WingLabel("wrong page", 1));
            return;
        }

        Lang l = ui.getLang();
        GridBagConstraints gc;

        // Shortcuts are removed before the layout and page are swapped and added again afterwards,
        // so the registration covers the components in place at the end.
        getRootPane().removeShortcuts(getRootPane());

        if (pa.isWizardPage()) {
            // Built on the first wizard page and reused afterwards; adminPanel follows the same
            // pattern.
            if (wizardPanel == null) {
                Container wc;

                wizardPanel = new WingPanel(new GridBagLayout());
                gc = new GridBagConstraints();

                wizardTitle = new WingLabel("", 0);
                wizardTitle.setStyleId("js.cwc.title");
                gc.fill = GridBagConstraints.HORIZONTAL;
                gc.weightx = 1;
                gc.gridwidth = GridBagConstraints.REMAINDER;
                wizardPanel.add(wizardTitle, gc);
                wizardContent = new WingPanel(new BorderLayout());
                gc.weighty = 1;
                gc.fill = GridBagConstraints.BOTH;
                wizardPanel.add(wizardContent, gc);
                gc.gridwidth = 1;
                gc.weightx = 1;
                gc.weighty = 0;
                // An empty label with horizontal weight fills the left of the button row, pushing
                // the buttons to the right edge.
                wizardPanel.add(new WingLabel(""), gc);

                wc = new WingPanel(new GridLayout(1, 0, 4, 0));
                wc.add(wizardPrev = new WingButton(l.get("<< Back")));
                wc.add(wizardNext = new WingButton(l.get("Next >>")));
                wc.add(wizardCancel = new WingButton(l.get("Cancel")));
                gc.gridwidth = GridBagConstraints.REMAINDER;
                gc.weightx = 0;
                gc.insets = new Insets(4, 0, 4, 4);
                wizardPanel.add(wc, gc);
            }
            // Re-adds the panel whenever the holder holds something else, such as the admin panel
            // or the progress label set by onLopBegin.
            if (pageHolder.getComponentCount() == 0 ||
                    pageHolder.getComponent(0) != wizardPanel) {
                pageHolder.removeAll();
                pageHolder.add(wizardPanel, BorderLayout.CENTER);
            }
        } else {
            if (adminPanel == null) {
                adminPanel = new WingPanel(new GridBagLayout());
                gc = new GridBagConstraints();

                tree = new WingTree();
                tree.setStyleId("js");
                tree.setRootVisible(false);

                adminContent = new WingPanel(new BorderLayout());
                Container right = new WingPanel(new BorderLayout());
                right.add(adminTitle = new WingLabel(null, 1), BorderLayout.NORTH);
                adminTitle.setStyleId("js.adm.title");
                right.add(adminContent, BorderLayout.CENTER);
                WingSplitPane sp = new WingSplitPane(0);
                sp.setLeftComponent(new WingScrollPane(tree, false));
                sp.setRightComponent(right);
                gc.fill = GridBagConstraints.BOTH;
                gc.weightx = 1;
                gc.weighty = 1;
                gc.gridwidth = GridBagConstraints.REMAINDER;
                adminPanel.add(sp, gc);

                adminButtonPanel = new WingPanel(new GridBagLayout());
                GridBagConstraints gc2 = new GridBagConstraints();

                gc2.anchor = GridBagConstraints.EAST;
                gc2.weightx = 1;
                gc2.insets = new Insets(4, 4, 4, 8);
                adminButtonPanel.add(adminApply = new WingButton(l.get("  Apply  ")), gc2);

                right.add(adminButtonPanel, BorderLayout.SOUTH);
            }
            if (pageHolder.getComponentCount() == 0 ||
                    pageHolder.getComponent(0) != adminPanel) {
                pageHolder.removeAll();
                pageHolder.add(adminPanel, BorderLayout.CENTER);
            }
        }

        // Values are prepared from the current config and language before the page's component is
        // placed and labelled.
        pa.prepareValues(ui.getJavuServer().getConfig(), ui.getLang());

        if (pa.isWizardPage()) {
            // The page component is replaced only when the page changes, so showing the same page
            // again keeps it but still refreshes the labels.
            if (pa != currentPage) {
                wizardContent.removeAll();
                wizardContent.add(pa.getComponent(), BorderLayout.CENTER);
            }
            wizardTitle.setLabel(pa.getTitle());
            infoLabel.setLabel(pa.getDescription());
            wizardPrev.setEnabled(ui.getPrevWizardPage(pa.getId()) != null);
            // A wizard page with no next page shows Finish instead of Next; Back is disabled when
            // there is no previous page.
            wizardNext.setLabel((ui.getNextWizardPage(pa.getId()) != null) ?
                    l.get("Next >>") : l.get("Finish"));
            error.setVisible(false);
            currentPage = pa;
        } else {
            if (pa != currentPage) {
                adminContent.removeAll();
                adminContent.add(pa.getComponent(), BorderLayout.CENTER);
            }
            adminTitle.setLabel(pa.getTitle());
            infoLabel.setLabel(pa.getDescription());
            currentPage = pa;
            // The Apply row is shown only for pages that report hasApply.
            adminButtonPanel.setVisible(pa.hasApply());
            error.setVisible(false);
            // The tree is rebuilt on every admin page shown, so disabled pages drop out and the
            // selection follows currentPage.
            updateTree();
        }

        getRootPane().addShortcuts(getRootPane());

        pageHolder.revalidateAndRepaint();

        pa.updateDynamicEnable();
    }

    /**
     * Rebuilds the tree from a fresh root on each call. Wizard pages are skipped and disabled
     * pages are removed. Enabled pages are attached under their parent's node, or at top level
     * when they have no parent id or that id finds no page. The node of currentPage becomes the
     * selection, or nothing is selected if that page is not in the tree.
     */
    private void updateTree() {
        PageAbstract pa;
        tree.setRoot(new TreeNode("root"));

        Vector pages = ui.getPages();

        TreeNode sel = null;
        TreeNode tn;
        for (int i = 0; i < pages.size(); i++) {
            pa = (PageAbstract) pages.elementAt(i);
            if (!pa.isWizardPage()) {
                tn = pa.getTreeNode();
                if (!pa.isEnabled()) {
                    tree.removeNode(tn);
                } else {
                    if (pa == currentPage) {
                        sel = tn;
                    }
                    if (pa.getParentId() == null) {
                        tree.addNode(tn, null);
                    } else {
                        PageAbstract pp = ui.getPage(pa.getParentId());

                        if (pp != null) {
                            tree.addNode(tn, pp.getTreeNode());
                        } else {
                            tree.addNode(tn, null);
                        }
                    }
                }
            }
        }
        tree.setSelected(sel);
    }

    /**
     * A null message hides the error row; any other text shows it.
     */
    public void setError(String err) {
        error.setVisible(err != null);
        error.setLabel(err);
    }

    /**
     * Passing null hides and empties the bar.
     */
    public void setUBar(WingComponent wc) {
        ubar.setVisible(wc != null);
        ubar.removeAll();
        if (wc != null) {
            ubar.add(wc, BorderLayout.CENTER);
        }
        ubar.revalidateAndRepaint();
    }

    /**
     * Sources are checked in order: the fixed wizard and Apply buttons, then the current page's
     * own action buttons, then the bar buttons of ui.pageServer, which is also passed as the third
     * argument. An event from any other source is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source, button;

        source = e.getSource();
        if (source == wizardCancel) {
            ui.hideGUI();
        } else if (source == wizardNext) {
            ui.onWizardNext(currentPage);
        } else if (source == wizardPrev) {
            ui.onWizardPrev(currentPage);
        } else if (source == adminApply) {
            ui.onAdminApply(currentPage, null, null);
        } else if ((button = currentPage.findActionButton(source)) != null) {
            ui.onAdminApply(currentPage, (UiButton) button, null);
        } else if ((button = ui.pageServer.findUBarButton(source)) != null) {
            ui.onAdminApply(currentPage, (UiButton) button, ui.pageServer);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == tree) {
            // Casts the selected node's item to a page and shows it.
            showPage((PageAbstract) tree.getSelected().getItem());
        }
    }

    public void refreshMessage() {
        String s1, s2, s3;

        s1 = ui.messageLogin;
        s2 = ui.messageVersion;
        // Joins login and version text with a newline when both exist, otherwise uses whichever is
        // set; e.g. with only a version message, that message shows alone, and with neither, the
        // row is hidden.
        if (s1 != null && s2 != null) {
            s3 = s1 + "\n" + s2;
        } else if (s2 != null) {
            s3 = s2;
        } else {
            s3 = s1;
        }

        if (s3 == null) {
            message.setVisible(false);
        } else {
            message.setLabel(s3);
            message.setVisible(true);
        }

        pageHolder.revalidateAndRepaint();
        validate();
    }

    public void showFrame() {
        setVisible(true);
    }

    /**
     * Clears the error and the bar and replaces the holder's content with a label showing
     * lar.lopMessage. The next showPage call puts the page layout back, because the holder no
     * longer holds it.
     */
    public void onLopBegin(ActionResult lar) {
        setError(null);
        WingComponent doingLabel = new WingLabel(
                lar.lopMessage, 1);
        doingLabel.setStyleId("js.progress");
        setUBar(null);
        pageHolder.removeAll();
        pageHolder.add(doingLabel, BorderLayout.CENTER);
        pageHolder.revalidateAndRepaint();
    }
}
