/*
 * Builds the checkers rule options panel and keeps its controls in step with a CheckersSettings
 * value in both directions. addBody creates the controls. updateSelection writes settings into
 * them, either all at once or only those affected by the control that changed. toOption reads
 * every control back into a new settings object. The four capture-rule combos form a cascade: each
 * chosen rule narrows the choices offered in the boxes after it.
 */
package com.syretec.gamesnchat.checkers;

import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

public class CheckersOptionsPanel extends GameOptionsPanel {
	private WingSpinner		widthSpinner;
	private WingSpinner		heightSpinner;
	private WingCheckBox	repeatCaptureBox;
	private OptionComboBox	captureRequired;
	private WingCheckBox	manCaptureBackwardsBox;
	private WingCheckBox	manCaptureKingBox;
	private WingCheckBox	flyByCrowningBox;
	private WingCheckBox	suicideBox;
	private WingCheckBox	whiteStartBox;
	private WingCheckBox	mirroredBox;
	private WingCheckBox customLayoutBox;

	/**
	 * Four ordered tie-break rule combos, where each one's choices depend on the selections before
	 * it.
	 */
	private OptionComboBox[]	captureRuleBoxes;

	private WingCheckBox	flyingKingsBox;

	public CheckersOptionsPanel(CheckersGame c) {
		super(c);
	}
	@Override
	protected void addBody(WingPanel optionsPanel, GridBagConstraints gbc) {
		Lang l = setup.getLang();
	    addFullRow(new WingLabel(l.get("board size")), gbc);
	    widthSpinner = addSpinner(l.get("width"), gbc);
	    heightSpinner = addSpinner(l.get("height"), gbc);
	    mirroredBox = addCheckBox(l.get("mirrored board"), gbc);
	    whiteStartBox = addCheckBox(l.get("white start"), gbc);
	    manCaptureBackwardsBox = addCheckBox(l.get("man capture backwards"), gbc);
	    manCaptureKingBox = addCheckBox(l.get("man capture king"), gbc);
	    flyingKingsBox = addCheckBox(l.get("flying kings"), gbc);
	    flyByCrowningBox = addCheckBox(l.get("flyby crowning"), gbc);
	    suicideBox = addCheckBox(l.get("suicide checkers"), gbc);
	    
	    captureRequired = addCombo(l.get("capture required"), gbc);
	    repeatCaptureBox = addCheckBox(l.get("repeat capture"), gbc);
	    captureRuleBoxes = new OptionComboBox[4];
	    captureRuleBoxes[0] = addCombo(l.get("capture rule 1"), gbc);
	    captureRuleBoxes[1] = addCombo(l.get("capture rule 2"), gbc);
	    captureRuleBoxes[2] = addCombo(l.get("capture rule 3"), gbc);
	    captureRuleBoxes[3] = addCombo(l.get("capture rule 4"), gbc);
		   customLayoutBox = addCheckBox(l.get("custom-layout"), gbc);

	}

	@Override
	protected void updateSelection(GameState option, Object fromObject, boolean firstTime, boolean allowChanges) {
		Lang l = setup.getLang();
		CheckersSettings gr = (CheckersSettings) option;
		
		// A null source refreshes every control from the settings; otherwise only the controls
		// that depend on the changed control are updated.
		boolean fullRefresh = fromObject==null;
		
		// Spinner ranges and the capture-required options are added only on the first call.
		if(firstTime) {
			widthSpinner.setRange(6, 20);
			heightSpinner.setRange(6, 20);
			captureRequired.addOption(l.get("no"), 0);
			captureRequired.addOption(l.get("force"), 1);
			captureRequired.addOption(l.get("or lose piece"), 2);
		}
		if(fullRefresh) {
			widthSpinner.setValue(gr.boardWidth);
			repeatCaptureBox.setSelected(gr.repeatCapture);
			flyByCrowningBox.setSelected(gr.flybyCrowning);
			flyingKingsBox.setSelected(gr.flyingKings);
			suicideBox.setSelected(gr.suicide);
			whiteStartBox.setSelected(gr.whiteStart);
			mirroredBox.setSelected(gr.mirrored);
			manCaptureBackwardsBox.setSelected(gr.manCaptureBack);
			manCaptureKingBox.setSelected(gr.manCaptureKing);
			customLayoutBox.setSelected(gr.customLayout);
			widthSpinner.setEnabled(allowChanges);
			heightSpinner.setEnabled(allowChanges);
			repeatCaptureBox.setEnabled(allowChanges);
			flyByCrowningBox.setEnabled(allowChanges);
			flyingKingsBox.setEnabled(allowChanges);
			suicideBox.setEnabled(allowChanges);
			whiteStartBox.setEnabled(allowChanges);
			mirroredBox.setEnabled(allowChanges);
			manCaptureBackwardsBox.setEnabled(allowChanges);
			manCaptureKingBox.setEnabled(allowChanges);
			customLayoutBox.setEnabled(allowChanges);
		}
		// Height follows width. toOption copies the width into the height when the width spinner
		// changed, and this pushes that value back, so width 10 makes the height spinner show 10.
		if(fromObject==null || fromObject==widthSpinner) {
			heightSpinner.setValue(gr.boardHeight);
		}
		if(fullRefresh || fromObject==suicideBox) {
			captureRequired.selectValue(gr.captureRequired);
			// Suicide play disables the capture-required choice.
			captureRequired.setEnabled(!gr.suicide && allowChanges);
		}
		if(fullRefresh || fromObject==suicideBox || fromObject==repeatCaptureBox || fromObject==captureRequired 
				|| fromObject==captureRuleBoxes[0] || fromObject==captureRuleBoxes[1] || fromObject==captureRuleBoxes[2] || fromObject==captureRuleBoxes[3]) {
			// change holds the index of the edited rule box, or -1 when another control is the
			// source, in which case all four boxes are rebuilt.
			int change = -1;
			for(int i=3 ; i>=0 ; i--) {
				if(fromObject==captureRuleBoxes[i]) {
					change = i;
					break;
				}
			}
			// Each flag removes choices from later boxes. A captureRequired of 0 leaves only any,
			// and with repeat capture off, most captured, most kings and least captured are never
			// offered.
			boolean noCapture = gr.captureRequired==0;
			boolean noRepeat = !gr.repeatCapture;
			boolean noLeast=noRepeat, noMost=noRepeat, noMostKings=noRepeat, noKingFirst=false;
			boolean noWithKing = false;
			final int ALL=0, MOST_CAPTURED=1, MOST_KINGS=2, WITH_KING=3, FIRST_KING=4, LEAST_CAPTURED=5;
			for(int i=0 ; i<4 ; i++) {
				// rebuild only the rule boxes after the one that was changed; earlier rules restrict the later choices
				if(i>change) {
					captureRuleBoxes[i].removeAllItems();
				    captureRuleBoxes[i].addOption(l.get("any"), ALL);
					if(!noCapture) {
						if(!noLeast) {
							if(!noMost) 
								captureRuleBoxes[i].addOption(l.get("most captured"), MOST_CAPTURED);
							if(!noMostKings) 
								captureRuleBoxes[i].addOption(l.get("most kings"), MOST_KINGS);
						}
						if(!noWithKing)
							captureRuleBoxes[i].addOption(l.get("with king"), WITH_KING);
						if(!noKingFirst)
							captureRuleBoxes[i].addOption(l.get("capture king first"), FIRST_KING);
						// least captured is offered only while all three counting rules are still
						// free. For example, with repeat capture on and rule 1 set to most
						// captured, box 2 offers any, most kings, with king and capture king
						// first.
						if(!noMost && !noMostKings && !noLeast)
							captureRuleBoxes[i].addOption(l.get("least captured"), LEAST_CAPTURED);
					}
					captureRuleBoxes[i].selectValue(gr.captureRules[i]);
					// A box is disabled once capture is not required or an earlier rule is any.
					captureRuleBoxes[i].setEnabled(allowChanges && !noCapture);
				}
				// Records this box's selected rule so later boxes cannot repeat it. Choosing any
				// closes all later rules, and least captured also hides most captured and most
				// kings.
				if(gr.captureRules[i]==ALL) {
					noCapture = true;
				} else if(gr.captureRules[i]==LEAST_CAPTURED) {
					noLeast = true;
				} else if(gr.captureRules[i]==MOST_CAPTURED) {
					noMost = true;
				} else if(gr.captureRules[i]==MOST_KINGS) {
					noMostKings = true;
				} else if(gr.captureRules[i]==FIRST_KING) {
					noKingFirst = true;
				} else if(gr.captureRules[i]==WITH_KING) {
					noWithKing = true;
				}
			}
		}
	
	}

	@Override
	protected GameState toOption(Object fromObject) {
		// Any field not set below keeps its DEFAULT value.
		CheckersSettings gr = (CheckersSettings) CheckersSettings.DEFAULT.copy();
		gr.boardWidth = widthSpinner.getValue();
		gr.boardHeight = heightSpinner.getValue();
		// Editing the width makes the board square by copying the width into the height.
		if(fromObject==widthSpinner)
			gr.boardHeight = gr.boardWidth;
		gr.repeatCapture = repeatCaptureBox.isSelected();
		gr.captureRequired = captureRequired.getSelectedIntValue();
		gr.manCaptureBack = manCaptureBackwardsBox.isSelected();
		gr.manCaptureKing = manCaptureKingBox.isSelected();
		gr.flybyCrowning = flyByCrowningBox.isSelected();
		gr.flyingKings = flyingKingsBox.isSelected();
		gr.suicide = suicideBox.isSelected();
		gr.whiteStart = whiteStartBox.isSelected();
		gr.mirrored = mirroredBox.isSelected();
		for(int i=0 ; i<4 ; i++) {
			gr.captureRules[i] = captureRuleBoxes[i].getSelectedIntValue();
		}
		gr.customLayout = customLayoutBox.isSelected();
		return gr;
	}

	@Override
	protected boolean shouldApply(Object fromObject) {
		// Returns true only for a full refresh or for a change to width, height or the
		// custom-layout box.
		return fromObject==null || fromObject==widthSpinner || fromObject==heightSpinner || fromObject==customLayoutBox;
	}

}
