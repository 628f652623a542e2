/*
 * Edits translation files: it scans a directory for language files named by a two-letter code,
 * takes the file layout from the template subdirectory, and shows one selected file as a table of
 * comment, original-text and translation rows. Choosing a directory, language or file flows
 * through openPath, openLang and openFile. Each builds on the previous one, and each first calls
 * saveCurrentFile so pending edits are written before contentFile is replaced. getLangContent
 * fills contentFile by merging a template with the existing language file. The table model,
 * renderer and editor all read that shared vector by row index, and edits set fileModified so the
 * next switch or window close writes the file back as UTF-8 with CRLF line ends.
 */
package com.syretec.langedit;

import com.syretec.javux.misc.JarPath;
import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.ShortcutAdapter;
import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingCombo;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingFrame;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingList;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.WingSplitPane;
import com.syretec.javux.wings.WingTable;
import com.syretec.javux.wings.dialogs.WingMessageBox;
import com.syretec.javux.wings.extra.ShortcutLink;
import com.syretec.javux.wings.extra.WingFileDialog;
import com.syretec.javux.wings.item.DefaultItemEditor;
import com.syretec.javux.wings.item.DefaultItemRenderer;
import com.syretec.javux.wings.item.ItemOwner;
import com.syretec.javux.wings.table.DefaultTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class JavuLangEdit extends WingPanel implements ActionListener, ItemListener
{
	/**
	 * Must be set before the constructor runs, because the constructor reads it to hide the
	 * "Change dir" button, and windowClosing reads it to decide whether to exit the JVM; only main
	 * sets it.
	 */
	static boolean standAlone;

	public static void main(String[] args)
	{
		String skin="olive";
		// The skin is first looked up as a classpath resource, and only if that fails as a path
		// relative to the working directory.
		if (!WingSkin.loadSkin("/skin/" + skin, true, JavuLangEdit.class)) 
			WingSkin.loadSkin("skin"+File.separator+skin, false, null);
		
		String path=JarPath.getJarPath();
		// When no jar path is known, the current working directory is used, so the editor opens
		// "<cwd>/lang".
		if (path==null) path=new File("").getAbsolutePath();
		standAlone=true;
		openEditor(path+File.separator+"lang");
	}

	public static void openEditor(String path) {
		final WingFrame frame=new WingFrame();
		
		final JavuLangEdit le=new JavuLangEdit();
		frame.setContentPane(le);
		frame.getRootPane().addShortcuts(le);
		frame.setTitle("JavuLangEdit");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Saving before dispose keeps an edit made just before closing from being lost.
				le.saveCurrentFile();
				frame.setVisible(false);
				frame.dispose();
				if (standAlone) System.exit(0);
			}
		});
		frame.pack();
		// default 640x480, shrunk to fit the screen
		Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d2=new Dimension(640,480);
		// The window is 640x480 unless the screen is smaller; for example an 600-pixel-wide screen
		// gives a width of 590.
		if (d2.width>d.width) d2.width=d.width-10;
		if (d2.height>d.height) d2.height=d.height-10;
		frame.setSize(d2);
		d2=frame.getSize();
		// The frame is centred using its own size; on a 1920x1080 screen a 640x480 frame lands at
		// (640,300).
		frame.setLocation((d.width-d2.width)/2,(d.height-d2.height)/2);
		
		le.openPath(path);
		
		frame.setVisible(true);
	}

	public JavuLangEdit()
	{
		WingPanel panel=this;

		setLayout(new BorderLayout());

		toppanel=new WingPanel(new GridBagLayout());
		panel.add(toppanel,BorderLayout.NORTH);

		WingSplitPane split1=new WingSplitPane(0);
		panel.add(split1, BorderLayout.CENTER);

		WingSplitPane split2=new WingSplitPane(1);

		split1.setResizeWeight(0);
		split1.setLeftComponent(split2);

		// Column 0 shows the 1-based row number, column 1 a status marker and column 2 the text;
		// only column 2 gets the editor that limits editing to translation rows.
		table=new WingTable(new LangTableModel());
		table.addColumn("#");
		table.addColumn(">");
		table.addColumn("text");
		table.setColumnWidth(30,0);
		table.setColumnWidth(20,1);
		table.setColumnWidth(400,2);

		table.setCellRenderer(new LangRenderer());

		table.setColumnEditor(new LangItemEditor(),2);
		table.setEditable(true);

		// F2 and Enter reach actionPerformed through these adapters, which opens the text cell of
		// the selected row for editing.
		table.addKeyListener(new ShortcutLink(saEdit1 = new ShortcutAdapter(KeyEvent.VK_F2, 0, this)));
		table.addKeyListener(new ShortcutLink(saEdit2 = new ShortcutAdapter(KeyEvent.VK_ENTER, 0, this)));
		table.setTooltip("F2 or Enter or doubleclick - edit\nEnter - commit changes\nEsc - cancel changes");

		table.setRowHeight(-1);
		split1.setRightComponent(new WingScrollPane(table));
		
		split2.setResizeWeight(0.25);

		listLangs=new WingList();
		WingPanel p=new WingPanel(new BorderLayout());
		p.add(new WingScrollPane(listLangs),BorderLayout.CENTER); 
		p.add(new WingLabel("languages",1),BorderLayout.NORTH);
		split2.setTopComponent(p);

		listFiles=new WingList();
		p=new WingPanel(new BorderLayout());
		p.add(new WingScrollPane(listFiles),BorderLayout.CENTER); 
		p.add(new WingLabel("files",1),BorderLayout.NORTH);
		split2.setBottomComponent(p);

		GridBagConstraints c=new GridBagConstraints();
		c.insets=new Insets(1,1,1,1);
		c.gridy=0;
		toppanel.add(lDir=new WingLabel("dir"),c);
		toppanel.add(bOpen=new WingButton("Change dir"),c);
		// standAlone has to be true already here, which is why main sets it before openEditor
		// builds the panel.
		if (!standAlone) bOpen.setVisible(false);
		c.gridy++;
		toppanel.add(lLang=new WingLabel("lang"),c);
		toppanel.add(bNew=new WingButton("Add new language"),c);
		toppanel.add(cbLang=new WingCombo(),c);
		// Stays disabled until openPath has created the langs map that newLanguage writes into.
		bNew.setEnabled(false);
		c.gridy++;
		toppanel.add(lTODO=new WingLabel("not translated:"),c);
		toppanel.add(bNext=new WingButton("\u0332Next >>"),c);
		bNext.setShortcut(KeyEvent.VK_N,0);
		bNext.setTooltip("Shortcut key: N");

		panel.addItemListener(this);
		panel.addActionListener(this);

		// The combo offers every LANGS entry, so newLanguage can take the language code from the
		// first two characters of the chosen item.
		for (int i=0; i<LANGS.length; i++)
			cbLang.addItem(LANGS[i]);

	}


	private WingPanel toppanel;
	private WingLabel lDir;
	private WingButton bOpen;
	private String basePath;
	private WingList listLangs;
	private WingList listFiles;

	/**
	 * Each entry is the part of a "xx.*.lang" template name after "xx", e.g. ".app.lang";
	 * prefixing a code gives "de.app.lang".
	 */
	private Vector templates=new Vector(); // file name suffixes after the language code
	/**
	 * Rows come from getLangContent; every item row is directly followed by its translation row,
	 * which the model and renderer rely on when they read rowIndex+1.
	 */
	private Vector contentFile=new Vector(); // ItemInfo
	private WingTable table;
	/**
	 * Row indexes of empty translation rows, in ascending order because getTODO scans the rows
	 * front to back.
	 */
	private Vector todo=new Vector(); // Integer

	private WingLabel lTODO;
	private WingButton bNext;

	/**
	 * Set only by a table edit, and cleared when openPath or openFile switches content;
	 * saveCurrentFile writes nothing while it is false.
	 */
	private boolean fileModified;
	private String lastFile;
	private WingButton bNew;
	private SortMap langs; // code -> code
	private WingLabel lLang;
	private ShortcutAdapter saEdit1;
	private ShortcutAdapter saEdit2;
	private WingCombo cbLang;

	public void actionPerformed(ActionEvent e)
	{
		Object src=e.getSource();
		if (src==bOpen) openDir();
		else if (src==bNext) nextTODO();
		else if (src==bNew) newLanguage();
		else if (src==saEdit1 || src==saEdit2) {
			table.editCellAt(table.getSelectedRow(),2);
		}
	}

	public void itemStateChanged(ItemEvent e)
	{
		Object src=e.getSource();
		if (src==listLangs) 
		{
			// List entries are descriptions such as "de - German"; openLang cuts them down to the
			// two-letter code.
			String s=(String)listLangs.getSelectedItem();
			openLang(s);
		}else if (src==listFiles)
		{
			String s=(String)listFiles.getSelectedItem();
			openFile(s);
		}
	}

	private void openDir()
	{
		WingFileDialog fd=new WingFileDialog(getParentFrame());
		fd.setPath(basePath);
		if (fd.showDialog(this,6,null,"Choose new directory"))
			openPath(fd.getPath());
	}

	/**
	 * Any pending edit is saved before basePath changes. Every "*.lang" file contributes its first
	 * two characters as a language code, so "de.app.lang" and "de.ui.lang" both give "de", and
	 * langs keeps duplicates out of the list.
	 */
	public void openPath(String path)
	{
		saveCurrentFile();
		fileModified=false;
		basePath=path;
		lDir.setLabel("dir: "+path);

		File f=new File(path);
		String[] ss=f.list();

		listLangs.removeAllItems();
		langs=new SortMap();
		for (int i=0; ss!=null && i<ss.length; i++)
		{
			if (ss[i].endsWith(".lang")) {
				String s=ss[i].substring(0,2);
				if (langs.get(s)==null) {langs.set(s,s); listLangs.addItem(getLangDesc(s));}
			}
		}
		// templates are template/xx*.lang files, stored without the "xx" prefix
		templates=new Vector();
		// Only names starting with "xx." and ending with ".lang" count as templates, so every
		// language gets the same set of file names.
		f=new File(path+File.separator+"template"); 
		ss=f.list();
		for (int i=0; ss!=null && i<ss.length; i++)
			if (ss[i].endsWith(".lang") && ss[i].startsWith("xx.")) templates.addElement(ss[i].substring(2));

		bNew.setEnabled(true);
		// The first language is opened automatically; with none found, openFile("") yields an
		// empty table because names of two characters or fewer load nothing.
		if (langs.size()>0) { listLangs.setSelectedIndex(0); openLang(getLangDesc(langs.key(0))); }
		else { listFiles.removeAllItems(); openFile(""); }
	}

	/**
	 * Accepts either a bare code or a description. For code "de" and templates [".app.lang"], the
	 * file list becomes ["de.app.lang"] and the first file is opened.
	 */
	private void openLang(String s)
	{
		saveCurrentFile();
		listFiles.removeAllItems();
		// first two chars
		if (s!=null && s.length()>2) s=s.substring(0,2);
		if (s!=null && s.length()==2)
		{
			for (int i=0; i<templates.size(); i++) 
				listFiles.addItem(s+(String)templates.elementAt(i));
			lLang.setLabel("language: "+getLangDesc(s));
		}
		if (templates.size()>0) { listFiles.setSelectedIndex(0); openFile((String)listFiles.getSelectedItem()); }
	}

	/**
	 * Returns the first LANGS entry that starts with the given string, e.g. "de" gives "de -
	 * German"; a code not in the table is returned unchanged.
	 */
	public static String getLangDesc(String s)
	{
		for (int i=0; i<LANGS.length; i++)
			if (LANGS[i].startsWith(s)) return LANGS[i];
		return s;
	}

	/**
	 * Choosing a language that already exists just switches to it. A new code is added only to
	 * langs and the list; its file is written on disk only after a translation is edited and
	 * saveCurrentFile runs.
	 */
	private void newLanguage()
	{
		String longLang=(String)cbLang.getSelectedItem();
		String newLang=longLang.substring(0,2);
		if (langs.get(newLang)!=null) {
			openLang(newLang);
			listLangs.setSelectedItem(longLang);
			return;
		}
		saveCurrentFile();
		langs.set(newLang,newLang);
		listLangs.addItem(longLang);
		listLangs.setSelectedItem(longLang);
		openLang(newLang);
	}

	private class LangItemEditor extends DefaultItemEditor
	{
		/**
		 * The context is the cell position, with y the row; returning null for comment and
		 * original-text rows keeps them read-only.
		 */
		public WingComponent getComponent(ItemOwner owner, Object value, Object context)
		{
			int rowIndex=((Point)context).y;
			ItemInfo ii=(ItemInfo)contentFile.elementAt(rowIndex);
			// only translation rows are editable
			if (!ii.isTranslation) return null;
			return super.getComponent(owner, value, context);
		}
	}

	private class LangRenderer extends DefaultItemRenderer
	{
		private final Color CGREEN=new Color(0xb000);
		private final Color CRED=new Color(0xf00000);

		public void drawItem(Graphics g, int x, int y, int width, int height, Object item, WingComponent owner, Style style, Insets margin, int alignment, int textPosition, Object context)
		{
			// Colours are chosen per row. Comment rows get green text in the text column, and an
			// original-text row whose translation below it is empty gets red text.
			if (context instanceof Point) {
				Point pos=(Point)context;
				int columnIndex=pos.x;
				int rowIndex=pos.y;

				Color fg=null;
				Color bg=null;
				ItemInfo ii=(ItemInfo)contentFile.elementAt(rowIndex);

				if (ii.isComment && columnIndex==2) fg=CGREEN;

				if (ii.isItem) {
					ItemInfo ii2=(ItemInfo)contentFile.elementAt(rowIndex+1);
					if (ii2.text.length()==0) fg=CRED;
				}
				// An untranslated row gets a red background in the number column unless the
				// cell is selected (Style.SELECTED); every other cell of the row gets red text.
				if (ii.isTranslation && ii.text.length()==0) if (columnIndex==0 && (style.state & Style.SELECTED)==0) bg=CRED; else fg=CRED;

				if (fg!=null || bg!=null)
				{
					// The style is copied before colours change so the style passed in, possibly
					// shared with other cells, stays untouched.
					Style st=new Style();
					st.copyFrom(style);
					style=st;
					if (bg!=null) style.background=bg;
					if (fg!=null) style.foreground=fg;
				}

			}
			super.drawItem(g, x, y, width, height, item, owner, style, margin, alignment, textPosition, context);
		}
	}

	private void openFile(String fileName)
	{
		saveCurrentFile();

		// lastFile is set even for an empty name, so the label and any later save use this name.
		lastFile=fileName;
		fileModified=false;

		if (fileName!=null && fileName.length()>2)
			contentFile=getLangContent(basePath+File.separator,fileName);
		else
			contentFile=new Vector();

		countTODO();
		table.revalidateAndRepaint();
	}

	public void saveCurrentFile()
	{
		if (!fileModified) return;
		// The whole table is rewritten to basePath/lastFile; fileModified is not cleared here,
		// since the callers that switch files reset it themselves.
		if (!saveFile(basePath+File.separator+lastFile, contentFile))
			new WingMessageBox(getParentFrame(), "JavuLangEdit", "Couldn't save "+lastFile, "OK", null, null).showMessage(this);
	}

	/**
	 * @return false if the file could not be written
	 */
	public static boolean saveFile(String filename, Vector content)
	{
		// Each row's text goes on its own line in table order, so the written file keeps the
		// template's comments, originals and translations. UTF-8 is used, with the platform
		// default only if UTF-8 is not supported, and the writer is closed even when a write
		// fails.
		try {
			FileOutputStream os = new FileOutputStream(filename);
			OutputStreamWriter osr;
			try {
				osr=new OutputStreamWriter(os, "UTF8");
			} catch (UnsupportedEncodingException e) {
				osr=new OutputStreamWriter(os);
			}

			String EOL="\r\n";

			try {
				for (int i=0; i<content.size(); i++)
				{
					ItemInfo ii=(ItemInfo)content.elementAt(i);
					osr.write(ii.text);
					osr.write(EOL);
				}
			} finally {
				osr.close();
			}

		} catch (IOException e) { return false; }
		return true;
	}


	/**
	 * The template is derived from the file name: "de.app.lang" reads "template/xx.app.lang",
	 * while existing translations come from basePath+"de.app.lang". If the template cannot be
	 * opened or read, the IOException is swallowed and the rows read so far are returned, possibly
	 * none.
	 */
	public static Vector getLangContent(String basePath, String fileName)
	{
		Lang langFile=new Lang();
		langFile.load(basePath+fileName);

		Vector content=new Vector();
		try {
			FileInputStream is=new FileInputStream(basePath+"template"+File.separator+"xx"+fileName.substring(2));
			InputStreamReader isr;
			try {
				isr=new InputStreamReader(is, "UTF8");
			} catch (UnsupportedEncodingException e) {
				isr=new InputStreamReader(is);
			}
			
			BufferedReader br=new BufferedReader(isr);
			for (;;)
			{
				String k=br.readLine();
				if (k==null) break;

				// Empty lines and lines starting with "#" become comment rows; any other line is
				// an original text whose translation is the next line.
				if (k.length()==0) content.addElement(new ItemInfo(k,true,false,false)); // empty line, shown as comment
				else if (k.startsWith("#")) content.addElement(new ItemInfo(k,true,false,false)); // comment
				else {
					content.addElement(new ItemInfo(k,false,true,false)); // item

					String v=br.readLine();
					// A template that ends right after an original text still produces a
					// translation row, so the row pairing holds.
					if (v==null) v="";
					if (v.length()==0) {
						// no translation in the template, look it up in the language file
						k=StringFuns.replaceAll(k,"\\n","\n");
						v=langFile.getFind(k);
						if (v!=null) v=StringFuns.replaceAll(v,"\n","\\n");
					}
					if (v==null) v="";
					content.addElement(new ItemInfo(v,false,false,true)); // translation
				}
			}
			is.close();
		} catch (IOException e) { }

		return content;
	}

	public class LangTableModel extends DefaultTableModel
	{
		/**
		 * Row count and values come straight from contentFile, so openFile only needs to repaint
		 * after replacing it.
		 */
		public int getRowCount()
		{
			return contentFile.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			ItemInfo ii=(ItemInfo)contentFile.elementAt(rowIndex);
			if (columnIndex==0) return String.valueOf(rowIndex+1);
			if (columnIndex==2) return ii.text;
			// An original-text row shows "*" when its translation has been edited. A translation
			// row shows ">>>" when empty, "*" when edited and ">" otherwise.
			if (ii.isItem) {
				ItemInfo ii2=(ItemInfo)contentFile.elementAt(rowIndex+1); // always translation
				return ii2.modified?"*":"";
			}
			if (ii.isTranslation) return ii.text.length()==0?">>>":(ii.modified? "*":">");
			return "";
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// Only strings entered in the text column of translation rows are stored; each one
			// marks the row and the file modified and recounts the untranslated rows.
			if (columnIndex==2 && aValue!=null && aValue instanceof String) {
				ItemInfo ii=(ItemInfo)contentFile.elementAt(rowIndex);
				if (ii.isTranslation) {
					ii.text=(String)aValue;
					ii.modified=true;
					fileModified=true;
					countTODO();
				}
			}
		}

	}

	/**
	 * getLangContent sets exactly one of the three flags on each row; modified starts false and
	 * only setValueAt sets it.
	 */
	public static class ItemInfo
	{
		public String text;
		public boolean modified;
		public boolean isComment; // # text or empty line
		public boolean isItem; // original text
		public boolean isTranslation; // translated text

		public ItemInfo(String text, boolean isComment, boolean isItem, boolean isTranslation)
		{
			this.text=text;
			this.isComment=isComment;
			this.isItem=isItem;
			this.isTranslation=isTranslation;
		}
	}

	private void countTODO()
	{
		todo=getTODO(contentFile);
		// The label counts the untranslated rows of the open file and is refreshed on every open
		// and every edit.
		lTODO.setLabel("not translated in ["+lastFile+"]: "+todo.size());
	}

	public static Vector getTODO(Vector content)
	{
		Vector todo=new Vector();
		for (int i=0; i<content.size(); i++) {
			ItemInfo ii=(ItemInfo)content.elementAt(i);
			// Only translation rows with empty text count; a row that holds just spaces counts as
			// translated.
			if (ii.isTranslation && ii.text.length()==0) todo.addElement(new Integer(i));
		}
		return todo;
	}

	private void nextTODO()
	{
		if (todo.size()==0) return;
		int row=table.getSelectedRow();
		int gorow=0;
		for (int i=0; i<todo.size(); i++) {
			int j=((Integer)todo.elementAt(i)).intValue();
			if (j>row) {gorow=j; break;}
		}
		// wrap around to the first one
		if (gorow==0 && todo.size()>0) gorow=((Integer)todo.elementAt(0)).intValue();
		table.changeSelection(gorow,2,false,false);
		// make the original text row visible as well
		Rectangle r=table.getCellRect(gorow-1,0);
		Rectangle r2=table.getCellRect(gorow,0);
		table.scrollRectToVisible(r.union(r2));
		table.editCellAt(gorow,2);
	}

	// ISO 639-1 codes
	public static final String[] LANGS={
		"ab - Abkhazian",
		"aa - Afar",
		"af - Afrikaans",
		"sq - Albanian",
		"am - Amharic",
		"ar - Arabic",
		"hy - Armenian",
		"as - Assamese",
		"ay - Aymara",
		"az - Azerbaijani",
		"ba - Bashkir",
		"eu - Basque",
		"bn - Bengali",
		"dz - Bhutani",
		"bh - Bihari",
		"bi - Bislama",
		"br - Breton",
		"bg - Bulgarian",
		"my - Burmese",
		"be - Byelorussian",
		"km - Cambodian",
		"ca - Catalan",
		"zh - Chinese",
		"co - Corsican",
		"hr - Croatian",
		"cs - Czech",
		"da - Danish",
		"nl - Dutch",
		"en - English",
		"eo - Esperanto",
		"et - Estonian",
		"fo - Faroese",
		"fj - Fiji",
		"fi - Finnish",
		"fr - French",
		"fy - Frisian",
		"gl - Galician",
		"ka - Georgian",
		"de - German",
		"el - Greek",
		"kl - Greenlandic",
		"gn - Guarani",
		"gu - Gujarati",
		"ha - Hausa",
		"he - Hebrew",
		"hi - Hindi",
		"hu - Hungarian",
		"is - Icelandic",
		"id - Indonesian",
		"ia - Interlingua",
		"ie - Interlingue",
		"iu - Inuktitut",
		"ik - Inupiak",
		"ga - Irish",
		"it - Italian",
		"ja - Japanese",
		"jw - Javanese",
		"kn - Kannada",
		"ks - Kashmiri",
		"kk - Kazakh",
		"rw - Kinyarwanda",
		"ky - Kirghiz",
		"rn - Kirundi",
		"ko - Korean",
		"ku - Kurdish",
		"lo - Laothian",
		"la - Latin",
		"lv - Latvian",
		"ln - Lingala",
		"lt - Lithuanian",
		"mk - Macedonian",
		"mg - Malagasy",
		"ms - Malay",
		"ml - Malayalam",
		"mt - Maltese",
		"mi - Maori",
		"mr - Marathi",
		"mo - Moldavian",
		"mn - Mongolian",
		"na - Nauru",
		"ne - Nepali",
		"no - Norwegian",
		"oc - Occitan",
		"or - Oriya",
		"om - Oromo",
		"fa - Persian",
		"pl - Polish",
		"pt - Portuguese",
		"pa - Punjabi",
		"ps - Pushto",
		"qu - Quechua",
		"rm - Rhaeto-Romance",
		"ro - Romanian",
		"ru - Russian",
		"sm - Samoan",
		"sg - Sangho",
		"sa - Sanskrit",
		"gd - Scots Gaelic",
		"sr - Serbian",
		"sh - Serbo-Croatian",
		"st - Sesotho",
		"tn - Setswana",
		"sn - Shona",
		"sd - Sindhi",
		"si - Sinhalese",
		"ss - Siswati",
		"sk - Slovak",
		"sl - Slovenian",
		"so - Somali",
		"es - Spanish",
		"su - Sundanese",
		"sw - Swahili",
		"sv - Swedish",
		"tl - Tagalog",
		"tg - Tajik",
		"ta - Tamil",
		"tt - Tatar",
		"te - Telugu",
		"th - Thai",
		"bo - Tibetan",
		"ti - Tigrinya",
		"to - Tonga",
		"ts - Tsonga",
		"tr - Turkish",
		"tk - Turkmen",
		"tw - Twi",
		"ug - Uighur",
		"uk - Ukrainian",
		"ur - Urdu",
		"uz - Uzbek",
		"vi - Vietnamese",
		"vo - Volapuk",
		"cy - Welsh",
		"wo - Wolof",
		"xh - Xhosa",
		"yi - Yiddish",
		"yo - Yoruba",
		"za - Zhuang",
		"zu - Zulu",
	};

}
