/*
 * Shows width, height, goal and corner controls for the soccer settings and turns them back into a
 * SoccerSettings. updateSelection refreshes in a cascade: a full refresh redoes everything, a
 * width change rebuilds the goal choices and then the corner range, and a goal or height change
 * only redoes the corner range. toOption reads the four controls into a fresh copy of the
 * defaults.
 */
package com.syretec.gamesnchat.soccer;

import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

public class SoccerSetupPanel extends GameOptionsPanel
{
	private WingSpinner widthSpinner;
	private WingSpinner heightSpinner;
	private GameOptionsPanel.OptionComboBox goalBox;
	private WingSpinner cornersSpinner;

	public SoccerSetupPanel(SoccerSession setup)
	{
		super(setup);

	}

	protected void addBody(WingPanel optionsPanel,
		GridBagConstraints constraints)
	{
		Lang lang = setup.getLang();
		addFullRow(new WingLabel(lang.get("board size")), constraints);
		widthSpinner=addSpinner(lang.get("width"), constraints);
		heightSpinner=addSpinner(lang.get("height"), constraints);
		goalBox=addCombo(lang.get("goal"), constraints);
		cornersSpinner=addSpinner(lang.get("corners"), constraints);
	}

	protected void updateSelection(GameState option, Object from, boolean reload, boolean force)
	{
		SoccerSettings opt=(SoccerSettings)option;
		
		if (reload) {
			// Steps of 2 match reset's rounding to even sizes and its limits of 4..24 and 2..24.
			widthSpinner.addRange(4, 24, 2);
			heightSpinner.addRange(2, 24, 2);
		}

		boolean doUpdates=(from==null);
		if (doUpdates) {
			widthSpinner.setValue(opt.boardWidth);
			heightSpinner.setValue(opt.boardHeight);
			widthSpinner.setEnabled(force);
			heightSpinner.setEnabled(force);
			goalBox.setEnabled(force);
			cornersSpinner.setEnabled(force);
		}
		// doUpdates stays true once set, so each later block also runs for every earlier trigger.
		doUpdates|=(from==widthSpinner);
		if (doUpdates) {
			goalBox.removeAllItems();
			// Each two cells give three choices valued in tenths: width 8 yields 0.2 (2), 1.8 (18)
			// and 2 (20), up to 7.8 (78) and 8 (80), the most reset allows.
			for (int i=0;i<opt.boardWidth;i+=2) {
				goalBox.addOption(""+i+".2",i*10+2);
				goalBox.addOption(""+(i+1)+".8",i*10+18);
				goalBox.addOption(""+(i+2),i*10+20);
			}
			goalBox.selectValue(opt.goalWidth);
		}
		doUpdates|=(from==goalBox || from==heightSpinner);
		if (doUpdates) {
			// Uses the same bound as SoccerSettings.reset, e.g. width 8, goal 20 and height 10
			// give min(3, 5) = 3.
			int maxCornersSize=(opt.boardWidth*10-opt.goalWidth)/20;
			if (maxCornersSize>opt.boardHeight/2) 
				maxCornersSize=opt.boardHeight/2;
			cornersSpinner.setRange(0, maxCornersSize);
			cornersSpinner.setValue(opt.cornerSize);
		}
		
	}

	protected GameState toOption(Object from)
	{
		SoccerSettings opt=(SoccerSettings)SoccerSettings.DEFAULT.copy();
		
		opt.boardWidth=widthSpinner.getValue();
		opt.boardHeight=heightSpinner.getValue();
		opt.goalWidth=goalBox.getSelectedIntValue();
		opt.cornerSize=cornersSpinner.getValue();
		
		return opt;
	}



}
