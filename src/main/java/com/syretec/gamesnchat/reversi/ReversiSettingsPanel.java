/*
 * Edits ReversiSettings through a panel of check boxes, spinners and a shape combo. addBody()
 * builds the controls in a fixed order, and updateSelection() fills them from a settings object,
 * recomputing spinner ranges in stages that run from the changed control onward. Spinner limits
 * depend on board type and size, and the N,S and E,W corner values can be lowered in the settings
 * object itself to stay within them. toOption() reads every control back into a new settings
 * object.
 */
package com.syretec.gamesnchat.reversi;

import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

public class ReversiSettingsPanel extends GameOptionsPanel {

	private WingCheckBox			hexagonalBox;
	private WingSpinner				widthSpinner, heightSpinner;
	private WingCheckBox			antiReversiBox;
	private WingCheckBox			emptyCenterBox;
	private OptionComboBox			shapeChoice;
	private WingSpinner				cornerNeSwSpinner, cornerNwSeSpinner, cornerNSpinner, cornerEWSpinner;


	public ReversiSettingsPanel(ReversiGame game) {
		super(game);
	}

	@Override
	protected void addBody(WingPanel p, GridBagConstraints c) {
		Lang lang = setup.getLang();

		addFullRow(new WingLabel(lang.get("board size")), c);

		hexagonalBox = addCheckBox(lang.get("hexagonal"), c);
		widthSpinner = addSpinner(lang.get("width"), c);
		heightSpinner = addSpinner(lang.get("height"), c);

		antiReversiBox = addCheckBox(lang.get("anti-reversi"), c);

		emptyCenterBox = addCheckBox(lang.get("empty center"), c);

		addFullRow(new WingLabel(lang.get("corners")), c);

		cornerNeSwSpinner = addSpinner(lang.get("corner NE,SW"), c);
		cornerNwSeSpinner = addSpinner(lang.get("corner NW,SE"), c);
		cornerNSpinner = addSpinner(lang.get("corner N,S"), c);
		cornerEWSpinner = addSpinner(lang.get("corner E,W"), c);

		shapeChoice = addCombo(lang.get("shape"), c);
	}

	@Override
	protected void updateSelection(GameState option, Object last, boolean init, boolean enable) {
		Lang lang = setup.getLang();
		ReversiSettings settings = (ReversiSettings)option;

		// The init flag only guards filling the shape list once; each label maps to the int stored
		// in hexCorner.
		if (init) {
			shapeChoice.addOption(lang.get("hexagon"), 0);
			shapeChoice.addOption(lang.get("diamond 1"), 9);
			shapeChoice.addOption(lang.get("diamond 2"), 18);
			shapeChoice.addOption(lang.get("triangle 1"), 21);
			shapeChoice.addOption(lang.get("triangle 2"), 42);
			shapeChoice.addOption(lang.get("trapezoid 1"), 20);
			shapeChoice.addOption(lang.get("trapezoid 2"), 34);
			shapeChoice.addOption(lang.get("star"), 63);
			shapeChoice.addOption(lang.get("star 2"), 54);
		}

		// init is reassigned here and widened with |= below, so a change to one control also
		// reruns every later stage: a hexagonal toggle redoes width, height and all corner ranges.
		if (init = (last == null)) {
			hexagonalBox.setEnabled(enable);
			antiReversiBox.setEnabled(enable);
			emptyCenterBox.setEnabled(enable);
			widthSpinner.setEnabled(enable);
			heightSpinner.setEnabled(enable);

			antiReversiBox.setSelected(settings.anti);
			hexagonalBox.setSelected(settings.hex);
			emptyCenterBox.setSelected(settings.emptyCenter);
		}
		if (init |= (last == hexagonalBox)) {
			// Hex widths are odd from 7 to 15 in steps of 2; square widths use the range 6 to 16.
			if (settings.hex) {
				widthSpinner.removeAllRanges();
				widthSpinner.addRange(7,15,2);
			} else {
				widthSpinner.setRange(6,16);
			}
			widthSpinner.setValue(settings.boardX);

			shapeChoice.selectValue(settings.hexCorner);
			shapeChoice.setEnabled(enable & settings.hex);
		}
		if (init |= (last == widthSpinner)) {
			// Square height bounds depend on parity, so width 9 with height 7 calls addRange(7,
			// 16, 2); hex height cannot go past the width.
			if (settings.hex) {
				heightSpinner.removeAllRanges();
				heightSpinner.addRange(7,settings.boardX,2);
			} else {
				heightSpinner.removeAllRanges();
				heightSpinner.addRange(6 + settings.boardY % 2, 15 + settings.boardX % 2, 2);
			}
			heightSpinner.setValue(settings.boardY);
		}
		if (init |= (last == heightSpinner)) {
			// Diagonal corners may reach half the shorter side minus one, so an 8x10 board allows
			// 0 to 3.
			int maxCorner = settings.boardX > settings.boardY ? settings.boardY : settings.boardX;
			maxCorner = maxCorner / 2 - 1;
			cornerNeSwSpinner.setRange(0, maxCorner);
			cornerNwSeSpinner.setRange(0, maxCorner);
			cornerNeSwSpinner.setValue(settings.octCorner15);
			cornerNwSeSpinner.setValue(settings.octCorner37);
			cornerNeSwSpinner.setEnabled(enable & !settings.hex);
			cornerNwSeSpinner.setEnabled(enable & !settings.hex);
		}

		if (init |= (last == cornerNeSwSpinner | last == cornerNwSeSpinner)) {
			// N,S and E,W corners only on square boards of odd width
			boolean oddBoard = (!settings.hex & settings.boardX % 2 == 1);
			if (oddBoard) {
				// The larger diagonal corner limits the N,S and E,W corners; on a 9x9 board with
				// corners 2 and 1, maxNS = 4 - 2 = 2, and larger stored values are lowered in
				// settings.
				int diagonalCorner = settings.octCorner15 > settings.octCorner37 ? settings.octCorner15 : settings.octCorner37;
				int maxEW = settings.boardY / 2 - diagonalCorner;
				int maxNS = settings.boardX / 2 - diagonalCorner;
				if (settings.octCorner04 > maxNS) {
					settings.octCorner04 = maxNS;
				}
				if (settings.octCorner26 > maxEW) {
					settings.octCorner26 = maxEW;
				}
				cornerNSpinner.setRange(0,maxNS);
				cornerEWSpinner.setRange(0,maxEW);
			}
			cornerNSpinner.setEnabled(enable & oddBoard);
			cornerEWSpinner.setEnabled(enable & oddBoard);
			cornerNSpinner.setValue(settings.octCorner04);
			cornerEWSpinner.setValue(settings.octCorner26);
		}
	}

	protected GameState toOption(Object last) {
		// Fields with no control keep the DEFAULT values.
		ReversiSettings o = (ReversiSettings)ReversiSettings.DEFAULT.copy();
		
		o.hex = hexagonalBox.isSelected();
		o.boardX = widthSpinner.getValue();
		// After a width change the height is set equal to it, so the board becomes square; the
		// height stage then rebuilds its range around that value.
		if (last == widthSpinner) {
			o.boardY = o.boardX;
		} else {
			o.boardY = heightSpinner.getValue();
		}
		o.anti = antiReversiBox.isSelected();
		o.emptyCenter = emptyCenterBox.isSelected();
		o.hexCorner = shapeChoice.getSelectedIntValue();
		o.octCorner15 = cornerNeSwSpinner.getValue();
		o.octCorner37 = cornerNwSeSpinner.getValue();
		o.octCorner04 = cornerNSpinner.getValue();
		o.octCorner26 = cornerEWSpinner.getValue();

		return o;
	}

}
