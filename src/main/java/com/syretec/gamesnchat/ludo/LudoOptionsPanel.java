/*
 * Builds the Ludo settings form and maps it to and from LudoOptions. addBody creates the controls,
 * and updateSelection fills the option lists on init and reloads the controls from a LudoOptions
 * state. toOption reads the controls back into a fresh copy of the defaults. Dice faces are stored
 * as bitmasks, and teleports as 100 times the player number plus a cell number. The teleport lists
 * are rebuilt whenever a control they depend on changes.
 */
package com.syretec.gamesnchat.ludo;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

public class LudoOptionsPanel extends GameOptionsPanel {
	
	private OptionComboBox startCombo;
	private OptionComboBox firstStartCombo;
	private WingSpinner piecesSpinner;
	private OptionComboBox teleport1Combo;
	private OptionComboBox teleport2Combo;
	private OptionComboBox repeatCombo;
	private WingCheckBox teleportAllBox;
	private OptionComboBox overlapCombo;
	private WingCheckBox captureOnStartBox;

	public LudoOptionsPanel(LudoGame setup){
		super(setup);
	}
	
	protected void addBody(WingPanel content, GridBagConstraints c){
		Lang l = setup.getLang();
		piecesSpinner = addSpinner(l.get("pieces"), c);
		startCombo = addCombo(l.get("start"), c);
		firstStartCombo = addCombo(l.get("first start"), c);
		repeatCombo = addCombo(l.get("repeat"), c);
		overlapCombo = addCombo(l.get("piece overlap"), c);
		captureOnStartBox = addCheckBox(l.get("capture on start"), c);
		teleport1Combo = addCombo(l.get("teleport 1"), c);
		teleport2Combo = addCombo(l.get("teleport 2"), c);
		teleportAllBox = addCheckBox(l.get("teleports for all"), c);
	}
	
	protected void updateSelection(GameState state, Object dirty, boolean init, boolean enabled){
		Lang l = setup.getLang();
		LudoOptions o = (LudoOptions)state;
		if(init){
			//fill the option lists
			piecesSpinner.setRange(1, 9);
			// Each value is a bitmask where bit n-1 stands for die face n: "6" is 1<<5 = 32, "1,6"
			// is 32|1 = 33, and all six faces give 63.
			startCombo.addOption("6", 32);
			startCombo.addOption("1,6", 33);
			startCombo.addOption("1,2", 3);
			startCombo.addOption("1,2,3", 7);
			startCombo.addOption("4,5,6", 56);
			startCombo.addOption("1,3,5", 21);
			startCombo.addOption("2,4,6", 42);
			startCombo.addOption("1,2,3,4,5,6", 63);
			firstStartCombo.addOption("6", 32);
			firstStartCombo.addOption("1,6", 33);
			firstStartCombo.addOption("1,2", 3);
			firstStartCombo.addOption("1,2,3", 7);
			firstStartCombo.addOption("4,5,6", 56);
			firstStartCombo.addOption("1,3,5", 21);
			firstStartCombo.addOption("2,4,6", 42);
			firstStartCombo.addOption("1,2,3,4,5,6", 63);
			repeatCombo.addOption(l.get("no"), 0);
			repeatCombo.addOption("6", 32);
			repeatCombo.addOption("1,6", 33);
			repeatCombo.addOption("1,2", 3);
			repeatCombo.addOption("1,2,3", 7);
			repeatCombo.addOption("4,5,6", 56);
			repeatCombo.addOption("1,3,5", 21);
			repeatCombo.addOption("2,4,6", 42);
			// Overlap values share the bits wingPaint tests: 10 is 8|2 (safe pyramid) and 12 is
			// 8|4 (safe block).
			overlapCombo.addOption(l.get("move disallowed"), 0);
			overlapCombo.addOption(l.get("go to next free"), 1);
			overlapCombo.addOption(l.get("pyramid"), 2);
			overlapCombo.addOption(l.get("block"), 4);
			overlapCombo.addOption(l.get("safe pyramid"), 10);
			overlapCombo.addOption(l.get("safe block"), 12);
		}
		// A null dirty means a full reload; a specific control refreshes only the controls that
		// depend on it, through the cascading refresh flag.
		boolean refresh = dirty == null;
		if(refresh){
			piecesSpinner.setEnabled(enabled);
			startCombo.setEnabled(enabled);
			firstStartCombo.setEnabled(enabled);
			repeatCombo.setEnabled(enabled);
			overlapCombo.setEnabled(enabled);
			captureOnStartBox.setEnabled(enabled);
			teleport1Combo.setEnabled(enabled);
			teleport2Combo.setEnabled(enabled);
			//load options into the interface
			piecesSpinner.setValue(o.pieces);
			startCombo.selectValue(o.start);
			firstStartCombo.selectValue(o.firstStart);
			repeatCombo.selectValue(o.repeat);
			overlapCombo.selectValue(o.overlap);
			captureOnStartBox.setSelected(o.captureOnStart);
			// teleportAllBox gets its enabled state at the end of the cascade, not here.
			teleportAllBox.setSelected(o.shortcutFor == 0);
		}
		refresh |= dirty == piecesSpinner;
		if(refresh){
			//rebuild the teleport list for the piece count
			teleport1Combo.removeAllItems();
			teleport1Combo.addOption(l.get("no"), 0);
			// The number of teleport cells depends on pieces: up to 4 pieces give cells 2 to 9, 5
			// or 6 pieces give 2 to 10, and more give 2 to 12.
			int limit = o.pieces <= 4 ? 10 : (o.pieces <= 6 ? 11 : 13);
			for(int pl = 1; pl <= 4; pl++)for(int i = 2; i < limit; i++){
				// The value encodes player and cell: "3-5" is stored as 305.
				teleport1Combo.addOption(pl+"-"+i, 100 * pl + i);
			}
			teleport1Combo.selectValue(o.shortcut1);
		}
		refresh |= dirty == teleport1Combo;
		if(refresh){
			teleport2Combo.removeAllItems();
			teleport2Combo.addOption(l.get("no"), 0);
			int limit = o.pieces <= 4 ? 10 : (o.pieces <= 6 ? 11 : 13);
			for(int pl = 1; pl <= 4; pl++)for(int i = 2; i < limit; i++){
				// Skips the cell number already used by teleport 1 for every player; if shortcut1
				// is 305, "1-5" through "4-5" are left out.
				if(i == o.shortcut1 % 100) continue;
				teleport2Combo.addOption(""+pl+"-"+i, 100*pl+i);
			}
			teleport2Combo.selectValue(o.shortcut2);
		}
		refresh |= dirty == teleport2Combo;
		if(refresh){
			// The all-players box can be switched only when at least one teleport is set.
			teleportAllBox.setEnabled(enabled && (o.shortcut1 != 0 || o.shortcut2 != 0));
		}
	}
	
	protected GameState toOption(Object dirty){
		// Starting from a copy of DEFAULT keeps any field the form does not set at its default.
		LudoOptions o = (LudoOptions)LudoOptions.DEFAULT.copy();
		o.pieces = piecesSpinner.getValue();
		o.start = startCombo.getSelectedIntValue();
		o.firstStart = firstStartCombo.getSelectedIntValue();
		o.repeat = repeatCombo.getSelectedIntValue();
		o.overlap = overlapCombo.getSelectedIntValue();
		o.captureOnStart = captureOnStartBox.isSelected();
		o.shortcut1 = teleport1Combo.getSelectedIntValue();
		o.shortcut2 = teleport2Combo.getSelectedIntValue();
		// A checked box stores 0, the value that updateSelection reads back as checked.
		o.shortcutFor = teleportAllBox.isSelected() ? 0 : 1;
		return o;
	}

}
