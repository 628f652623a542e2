/*
 * Edits translation files of a language directory either through a JavuLangEdit component, which
 * is built only when a modifiable component is requested, or through generated HTML. On the HTML
 * side, getHtml creates the lists, combo, hidden fields and buttons on its first call and
 * registers the buttons with the owning page. setHtmlValues then feeds submitted values to those
 * widgets and keeps the whole request map. actionButton moves list choices into the hidden
 * language and file fields, and apply writes the submitted translation inputs back to the selected
 * file. syncTranslations is the shared step that rebuilds both lists from the directory, picks
 * defaults and loads the selected file's items; it clears the kept request map on every return, so
 * submitted inputs are applied at most once.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.SortMap;
import com.syretec.javux.wings.WingComponent;
import com.syretec.langedit.JavuLangEdit;

import java.io.File;
import java.util.Vector;

/**
 * language editor UI wrapper
 *
 */
public class UixLangEdit extends UiField {

    /**
     * Component for the modify view; null until getComponent is called with forModify true.
     */
    private JavuLangEdit        langedit;
    private String              path;
    private UiList              langList;
    private UiButton            bOpenLang;
    private final PageAbstract  owner;
    private UiList              fileList;
    private UiButton            bOpenFile;
    /**
     * The hidden fields carry the chosen two-letter language code and file name between requests,
     * and syncTranslations reads its selection from them rather than from the lists.
     */
    private UiHidden            hLang;
    private UiHidden            hFile;
    /**
     * Request values from the last setHtmlValues call; the next syncTranslations consumes them and
     * clears them.
     */
    private SortMap             lastParams;
    private UiCombo             cbLangList;
    private UiButton            bNewLang;
    
    public UixLangEdit(PageAbstract owner) {
        super(null);
        this.owner = owner;
    }

    /**
     * The open component's current file is saved before the component switches to the new
     * directory, so pending edits go to the old path. Without a component, only the path is stored
     * for later.
     */
    public void setPath(String path) {
        this.path = path;
        if (langedit != null) {
            langedit.saveCurrentFile();
            langedit.openPath(path);
        }
    }

    @Override
    public WingComponent getComponent(boolean forModify) {

        // Until a modifiable component has been requested, this returns null; once built, the same
        // component is returned for both modes.
        if (langedit == null && forModify) {
            langedit = new JavuLangEdit();
            langedit.openPath(path);
        }

        return langedit;
    }

    @Override
    public String getHtml() {
        
        // All widgets are created together on the first render, so a non-null langList also means
        // the others exist, which setHtmlValues relies on.
        if (langList == null) {
            
            cbLangList = new UiCombo("uif_langlist");
            for (int i = 0; i < JavuLangEdit.LANGS.length; i++) {
                cbLangList.addItem(JavuLangEdit.LANGS[i], JavuLangEdit.LANGS[i]);
            }
            
            bNewLang = new UiButton("uif_newLang");
            owner.addActionButton(bNewLang);
            bNewLang.setLabel("Add new language");
            
            langList = new UiList("uif_langs");

            bOpenLang = new UiButton("uif_openLang");
            bOpenLang.setLabel("Open");
            owner.addActionButton(bOpenLang);

            hLang = new UiHidden("uif_lang");

            fileList = new UiList("uif_files");

            bOpenFile = new UiButton("uif_openFile");
            bOpenFile.setLabel("Open");
            owner.addActionButton(bOpenFile);

            hFile = new UiHidden("uif_file");

        }

        // Loads the items without saving; this also refreshes both lists and the defaults and
        // discards any pending request values.
        Vector items = syncTranslations(false);
        int todoCount = 0;
        if (items != null) {
            todoCount = JavuLangEdit.getTODO(items).size();
        }
        

        StringBuffer html = new StringBuffer();

        html.append("<table border='0' cellspacing='0' cellpadding='3'>\n");

        html.append("<tr><td align='center' colspan='2'>");
        html.append("dir: " + this.path + "<br>");
        html.append("language: " + JavuLangEdit.getLangDesc(nn(hLang.getValue())) + " ");
        html.append(bNewLang.getHtml()+"&nbsp;");
        html.append(cbLangList.getHtml()+"<br>");
        html.append("not translated in [" + html(nn(hFile.getValue())) + "]: " + todoCount);
        html.append("</td></tr>\n");

        html.append("<tr>");

        html.append("<td valign='top' align='center'>");

        html.append("languages<br>");
        html.append(hLang.getHtml());
        html.append(langList.getHtml());
        html.append("<br>");
        html.append(bOpenLang.getHtml());

        html.append("<br><br>files<br>");
        html.append(hFile.getHtml());
        html.append(fileList.getHtml());
        html.append("<br>");
        html.append(bOpenFile.getHtml());

        html.append("</td>");
        html.append("<td>");

        if (items != null) {
            html.append("<table border='0' cellspacing='1' cellpadding='0'>\n");
            String szColorComment = "#00b000";
            String szColorTodo = "#f00000";
            String szColorIdent = "#000000";
            String szColorBackground = "#ffffff";

            for (int row = 0; row < items.size(); row++) {
                html.append("<tr>");

                JavuLangEdit.ItemInfo ii = (JavuLangEdit.ItemInfo) items.elementAt(row);

                // A translation row gets a marker, '>>>' while it is empty and '>' once filled;
                // source and comment rows get none.
                String prefix = ii.isTranslation ? (ii.text.length() == 0 ? ">>>" : ">") : "";

                String colorRowNumber = szColorIdent;
                String colorPrefix = szColorIdent;
                String colorText = szColorIdent;

                String bgColorRowNumber = szColorBackground;
                String bgColorPrefix = szColorBackground;
                String bgColorText = szColorBackground;

                if (ii.isComment) {
                    colorText = szColorComment;
                }

                // An item row is coloured fully red when the row after it has empty text, because
                // the row following an item is taken as its translation.
                if (ii.isItem && ((JavuLangEdit.ItemInfo) items.elementAt(row + 1)).text.length() == 0) {
                    colorText = szColorTodo;
                    colorPrefix = szColorTodo;
                    colorRowNumber = szColorTodo;
                }

                // An empty translation row itself gets a red row-number background and a red
                // marker.
                if (ii.isTranslation && ii.text.length() == 0) {
                    bgColorRowNumber = szColorTodo;
                    colorPrefix = szColorTodo;
                }

                String text;

                if (ii.isTranslation) {
                    // The input width follows the length of the row above, with a minimum of 60: a
                    // 25-character source gives size 60, an 80-character one gives 80.
                    int size = ((JavuLangEdit.ItemInfo) items.elementAt(row - 1)).text.length();
                    if (size < 60) size = 60;
                    
                    // The field name uses the 1-based row number, the same key syncTranslations
                    // looks up when saving, so the two must stay in step.
                    text = "<input type='text' class='ui_textfield' value='" + value(ii.text)
                            + "' name='uif_le" + (row + 1) + "' size='"+size+"'/>";
                } else {
                    text = html(ii.text);
                }

                html.append("<td style='color:" + colorRowNumber + ";background-color:" + bgColorRowNumber + "'>" + (row + 1) + "</td>");
                html.append("<td style='color:" + colorPrefix + ";background-color:" + bgColorPrefix + "'>" + prefix + "</td>");
                html.append("<td style='color:" + colorText + ";background-color:" + bgColorText + "'>" + text + "</td>");

                html.append("</tr>");
            }

            html.append("</table>\n");
        }

        html.append("</td>");
        html.append("</tr>");

        html.append("</table>\n");

        return html.toString();
    }

    
    /**
     * get values from model to html,
     * update data when parameter save == true
     * @param save store the last submitted translations into the selected file
     * @return items of the selected file, or null when no file is selected
     */
    private Vector syncTranslations(boolean save) {
        
        // Each early return clears lastParams as well, so values from one request never reach a
        // later save.
        Vector items = null;
        
        String selectedLanguage = hLang.getValue();

        String[] languages = listLangs(path);
        
        // Starts true when a language is selected and is cleared if a .lang file for it exists, so
        // a language added through the combo still shows in the list before it has files.
        boolean addSelectedLanguage = (selectedLanguage != null);

        // fill language list:
        langList.removeAllItems();
        for (int i = 0; i < languages.length; i++) {
            String lang = languages[i];
            // Entries from listLangs are descriptions that begin with the two-letter code, and
            // that code becomes the list value.
            String langCode = lang.substring(0,2);
            langList.addItem(langCode, languages[i]);
            if (langCode.equals(selectedLanguage)) {
                addSelectedLanguage = false;
            }
        }
        if (addSelectedLanguage) {
            langList.addItem(selectedLanguage, JavuLangEdit.getLangDesc(selectedLanguage));
        }
        
        fileList.removeAllItems();
        
        // With no usable selection, the first language found in the directory becomes the default
        // and is written back to the hidden field.
        if (selectedLanguage == null || selectedLanguage.length() < 2) {
            if (languages.length > 0) {
                selectedLanguage = languages[0].substring(0,2);
                hLang.setValue(selectedLanguage);
            }
        }
        
        if (selectedLanguage == null || selectedLanguage.length() < 2) {
            lastParams = null;
            return items;
        }

        langList.setValue(selectedLanguage);
        
        // File names come from templates in the template subdirectory whose names start with 'xx'.
        // The first two characters are swapped for the language code, so 'xx_main.lang' becomes
        // 'de_main.lang' for 'de'.
        String[] files = listFiles(path + File.separator + "template", "xx");
        for (int i = 0; i < files.length; i++) {
            String file = selectedLanguage + files[i].substring(2);
            fileList.addItem(file, file);
        }

        String selectedFile = hFile.getValue();
        
        if (selectedFile == null || selectedFile.length() < 2) {
            if (files.length > 0) {
                selectedFile = selectedLanguage + files[0].substring(2);
                hFile.setValue(selectedFile);
            }
        }
        
        // A name of two characters or less, one containing a directory part, or '.' or '..' loads
        // nothing, because the name is appended to the directory path for both loading and saving.
        if (selectedFile == null || selectedFile.length() <= 2 || !isPlainFileName(selectedFile)) {
            lastParams = null;
            return items;
        }
        
        fileList.setValue(selectedFile);

        
        items = JavuLangEdit.getLangContent(path + File.separator, selectedFile);

        // Only translation rows are overwritten, each from the input named after its 1-based row.
        // Rows without a submitted value keep the text read from the file, and then the whole item
        // list is written back.
        if (save && lastParams != null) {
            for (int row = 0; row < items.size(); row++) {
                JavuLangEdit.ItemInfo ii = (JavuLangEdit.ItemInfo) items.elementAt(row);
                if (!ii.isTranslation) continue;
                String text = (String) lastParams.get("uif_le" + (row + 1));
                if (text == null)
                    continue;
                ii.text = text;
            }

            JavuLangEdit.saveFile(path + File.separator + selectedFile, items);
        }

        lastParams = null;
        
        return items;
    }

    
    public void actionButton(UiButton button) {
        
        // Opening a language clears the file, so syncTranslations falls back to that language's
        // first file.
        if (button == bOpenLang) {
            String lang = langList.getValue();
            if (lang != null) {
                hLang.setValue(lang);
            }
            hFile.setValue(null);
        }
        
        // The combo holds LANGS entries; only their first two characters, the code, are stored.
        if (button == bNewLang) {
            String lang = cbLangList.getValue();
            if (lang != null && lang.length() >= 2) {
                lang = lang.substring(0, 2);
                hLang.setValue(lang);
            }
            hFile.setValue(null);
        }
        
        if (button == bOpenFile) {
            String file = fileList.getValue();
            if (file != null) {
                hFile.setValue(file);
            }
        }
        
    }

    @Override
    public void setHtmlValues(SortMap lastValues, SortMap lastFiles) {
        // Before the first getHtml the widgets do not exist, and the submission is ignored,
        // including lastParams.
        if (langList != null) {
            langList.setHtmlValues(lastValues, lastFiles);
            hLang.setHtmlValues(lastValues, lastFiles);
            fileList.setHtmlValues(lastValues, lastFiles);
            hFile.setHtmlValues(lastValues, lastFiles);
            cbLangList.setHtmlValues(lastValues, lastFiles);
            
            lastParams = lastValues;
        }
    }

    /**
     * Saves the submitted translations. It needs setHtmlValues to have run for the same request,
     * because any syncTranslations call clears lastParams.
     */
    public void apply() {
        syncTranslations(true);
    }

    @Override
    public void setComponentValues() {
    }
    
    public void saveCurrentFile() {
        if (langedit != null) {
            langedit.saveCurrentFile();
        }
    }

    /**
     * A name counts as plain when java.io.File reports it as its own last component, which fails
     * for any name containing a separator.
     */
    private static boolean isPlainFileName(String name) {
        if (name.equals(".") || name.equals("..")) return false;
        return name.equals(new File(name).getName());
    }

    /**
     * Returns one LANGS description per distinct two-letter prefix of the .lang files in path.
     * When several LANGS entries start with a code, the last one wins, and a code matching none is
     * left out. A directory that cannot be listed yields an empty array.
     */
    public static String[] listLangs(String path) {
        String[] files = (new File(path)).list();
        SortMap list = new SortMap();
        for (int i = 0; files != null && i < files.length; i++) {
            if(!files[i].endsWith(".lang")) continue;
            String langcode = files[i].substring(0, 2);
            if (list.get(langcode) != null) continue;
            for (int l = 0; l < JavuLangEdit.LANGS.length; l++) {
                if (!JavuLangEdit.LANGS[l].startsWith(langcode)) continue;
                list.set(langcode, JavuLangEdit.LANGS[l]);
            }
        }
        String[] ss = new String[list.size()];
        list.getValues().copyInto(ss);
        return ss;
    }
    
    /**
     * Returns the names in path that start with prefix and end in '.lang', in the order File.list
     * gives them, or an empty array when the directory cannot be listed.
     */
    public static String[] listFiles(String path, String prefix) {
        String[] files = (new File(path)).list();
        Vector v = new Vector();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].startsWith(prefix)) continue;
            if (!files[i].endsWith(".lang")) continue;
            v.addElement(files[i]);
        }
        String[] ss = new String[v.size()];
        v.copyInto(ss);
        return ss;
    }
    
}
