package com.syretec.langedit;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.dialogs.WingMessageBox;

/**
 * The editor opens a lang folder (one language file and its template), an edit through the
 * table model is saved on switching and read back by Lang.
 */
public class JavuLangEditTest
{
	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	private static void write(File f, String s) throws Exception
	{
		f.getParentFile().mkdirs();
		FileOutputStream os=new FileOutputStream(f);
		os.write(s.getBytes("UTF-8"));
		os.close();
	}

	@Test
	public void editIsSavedAndReadBackByLang() throws Exception
	{
		File dir=tmp.getRoot();
		write(new File(dir, "template/xx.javuserver.lang"), "# server\nStart\n\nShutdown\n\nLine\\nbreak\n\n");
		write(new File(dir, "de.javuserver.lang"), "Start\nStarten\n");

		JavuLangEdit le=new JavuLangEdit();
		le.openPath(dir.getPath());
		JavuLangEdit.LangTableModel model=le.new LangTableModel();
		assertEquals(7, model.getRowCount());
		assertEquals("Starten", model.getValueAt(2, 2));
		assertEquals(">>>", model.getValueAt(4, 1));

		model.setValueAt("Herunterfahren", 4, 2);
		model.setValueAt("Zeilen\\numbruch", 6, 2);
		model.setValueAt("not a translation row", 3, 2);
		assertEquals("*", model.getValueAt(3, 1));
		le.openPath(dir.getPath()); // switching saves the edited file

		Lang lang=new Lang();
		lang.load(new File(dir, "de.javuserver.lang").getPath());
		assertEquals("Starten", lang.get("Start"));
		assertEquals("Herunterfahren", lang.get("Shutdown"));
		assertEquals("Zeilen\numbruch", lang.get("Line\nbreak"));
		assertEquals("Shutdown", model.getValueAt(3, 2));
		assertEquals("Herunterfahren", model.getValueAt(4, 2));
		assertEquals(0, JavuLangEdit.getTODO(JavuLangEdit.getLangContent(dir.getPath()+File.separator, "de.javuserver.lang")).size());

		// changing to a folder without language files saves the edit here first and shows no rows
		model.setValueAt("Beginnen", 2, 2);
		File other=tmp.newFolder("other");
		le.openPath(other.getPath());
		assertEquals(0, model.getRowCount());
		lang.load(new File(dir, "de.javuserver.lang").getPath());
		assertEquals("Beginnen", lang.get("Start"));
		assertFalse(new File(other, "de.javuserver.lang").exists());

		// a save that fails is told in a box, not dropped unseen
		le.openPath(dir.getPath());
		model.setValueAt("Los", 2, 2);
		File file=new File(dir, "de.javuserver.lang");
		file.delete();
		file.mkdir();
		Thread save=new Thread(le::saveCurrentFile);
		save.start();
		WingMessageBox box=null;
		for (int i=0; i<50 && box==null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof WingMessageBox && w.isVisible()) box=(WingMessageBox)w;
		}
		assertNotNull(box);
		box.setVisible(false);
		save.join(5000);
	}
}
