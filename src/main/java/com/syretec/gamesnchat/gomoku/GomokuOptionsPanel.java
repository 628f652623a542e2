/*
 * Edits gomoku settings in a game options panel. addBody creates the controls, and updateSelection
 * fills their option lists once (init) and copies a GomokuSettings into them. When the change
 * comes from one control, updateSelection refreshes only the controls that depend on it. toOption
 * builds new settings from the current control values. Win length and capture choices are stored
 * as encoded integers that toOption decodes again.
 */
package com.syretec.gamesnchat.gomoku;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

public class GomokuOptionsPanel extends GameOptionsPanel {
  public GomokuOptionsPanel(GomokuGame game){ super(game); }
	
  private WingSpinner widthSpinner, heightSpinner;
  private WingCheckBox hexagonalCheck;
  private WingCheckBox loopXCheck, loopYCheck;

  private OptionComboBox shapeChoice;
  private OptionComboBox winLengthChoice;
  private OptionComboBox beatStonesChoice;
  private WingSpinner beatToWinSpinner;
  private OptionComboBox startChoice;
  
  /**
   * Every control field is assigned here, and updateSelection and toOption use all of them, so
   * this must run first.
   */
  protected void addBody(WingPanel panel, GridBagConstraints con){
    Lang lang = setup.getLang();
  	  
    hexagonalCheck = addCheckBox(lang.get("hexagonal board"), con);
    shapeChoice = addCombo(lang.get("shape"), con);

    addFullRow(new WingLabel(lang.get("board size")), con);
    widthSpinner = addSpinner(lang.get("width"), con);
    heightSpinner = addSpinner(lang.get("height"), con);
    loopXCheck = addCheckBox(lang.get("loopX"), con);
    loopYCheck = addCheckBox(lang.get("loopY"), con);
    winLengthChoice = addCombo(lang.get("win length"), con);
    beatStonesChoice = addCombo(lang.get("beat stones"), con);
    beatToWinSpinner = addSpinner(lang.get("beat to win"), con);
    startChoice = addCombo(lang.get("start"), con);
  }

  protected void updateSelection(GameState st, Object source, boolean init, boolean enable){
	Lang lang = setup.getLang();
	  
	GomokuSettings settings = (GomokuSettings)st;

	if (init){
	   // Only the width range is fixed here, because the height range depends on the hex setting.
	   widthSpinner.setRange(GomokuGame2.MIN_SIZE, GomokuGame2.MAX_SIZE);

	   shapeChoice.addOption(lang.get("hexagon"), GomokuSettings.SHAPE_HEXAGON);
	   shapeChoice.addOption(lang.get("diamond"), GomokuSettings.SHAPE_DIAMOND);
	   shapeChoice.addOption(lang.get("rectangle"), GomokuSettings.SHAPE_RECTANGLE);
	   
	   // Win length is encoded as n * 10, plus 1 for an exact length, so ">= 5" is 50 and "= 5" is
	   // 51.
	   for (int n = 3; n <= 7; ++n)
		   winLengthChoice.addOption(">= " + n, n * 10);

	   for (int n = 3; n <= 7; ++n)
		   winLengthChoice.addOption("= " + n, n * 10 + 1);
	   
	   // These values are the capture bit flags read by placeStone: 2 for pairs, 4 for triples and
	   // 6 for both.
	   beatStonesChoice.addOption(lang.get("no"), 0);
	   beatStonesChoice.addOption("2", 2);
	   beatStonesChoice.addOption("2,3", 2 + 4);
	   beatStonesChoice.addOption("3", 4);
	   
	   startChoice.addOption(lang.get("gomoku"), GomokuGame2.START_GOMOKU);
	   startChoice.addOption(lang.get("pro"), GomokuGame2.START_PRO);
	   // The literals 3 and 4 equal START_SWAP and START_PENTE.
	   startChoice.addOption(lang.get("swap"), 3);
	   startChoice.addOption(lang.get("D pente"), 4);
	}

	// A null source means a full refresh from the settings.
	boolean all = source == null;
	
	if (all){
	   hexagonalCheck.setEnabled(enable);
	   widthSpinner.setEnabled(enable);
	   heightSpinner.setEnabled(enable);
	   winLengthChoice.setEnabled(enable);
	   startChoice.setEnabled(enable);
	   beatStonesChoice.setEnabled(enable);
	   	   
	   hexagonalCheck.setSelected(settings.hex);
	      
	   shapeChoice.selectValue(settings.hexShape);
	   widthSpinner.setValue(settings.boardX);
	   beatStonesChoice.selectValue(settings.beat);
	   winLengthChoice.selectValue(settings.winLen * 10 + (settings.winExact ? 1 : 0));
	   startChoice.selectValue(settings.start);
	}

	if (source == null || source == beatStonesChoice){
	   // With captures on, the capture target is limited to 10..30, otherwise the only value left
	   // is 0, shown as "none".
	   if (settings.beat != 0)
		   beatToWinSpinner.setRange(10, 30);
	   else{
		   beatToWinSpinner.removeAllRanges();
		   beatToWinSpinner.addEnum(0, lang.get("none"));
	   }
	   
	   beatToWinSpinner.setEnabled(enable && settings.beat != 0);
	   beatToWinSpinner.setValue(settings.beatWin);
	}
	
	// each change also refreshes the controls that depend on the ones before it
	boolean update = all || source == widthSpinner || source == hexagonalCheck;

	if (update){
	   // On hex boards the height cannot exceed the width, for example 9..13 when boardX is 13.
	   heightSpinner.setRange(GomokuGame2.MIN_SIZE, settings.hex ? settings.boardX : GomokuGame2.MAX_SIZE);
	   heightSpinner.setValue(settings.boardY);
	}

	// Once update is true it stays true, so each block also runs for every change that triggered
	// an earlier block.
	update |= source == hexagonalCheck;

	if (update)
	   shapeChoice.setEnabled(enable && settings.hex);
	 	
	update |= source == shapeChoice;

	if (update){
	   // Looping is offered only on non-hex boards or on the diamond shape.
	   boolean b = enable && (!settings.hex || settings.hexShape == GomokuSettings.SHAPE_DIAMOND);
	      
	   loopXCheck.setEnabled(b);
	   loopYCheck.setEnabled(b);
	   
	   loopXCheck.setSelected(settings.isLoopFirst());
	   loopYCheck.setSelected(settings.isLoopSecond());
	}
  }

  protected GameState toOption(Object source) {
  	// Starting from a copy of DEFAULT gives any field not set below its default value.
  	GomokuSettings settings = (GomokuSettings)GomokuSettings.DEFAULT.copy(); 
  	
    settings.boardX = widthSpinner.getValue();
    settings.boardY = heightSpinner.getValue();
    
    // Changing the width also sets the height to match, making the board square.
    if (source == widthSpinner) settings.boardY = settings.boardX;
    
    settings.hex = hexagonalCheck.isSelected();

    // Bit 1 turns on wrapping along X and bit 2 along Y.
    settings.loopFlags = (loopXCheck.isSelected() ? 1 : 0) + (loopYCheck.isSelected() ? 2 : 0);
    settings.hexShape = shapeChoice.getSelectedIntValue();
    settings.beat = beatStonesChoice.getSelectedIntValue();
    settings.beatWin = beatToWinSpinner.getValue();		  
    settings.winLen = winLengthChoice.getSelectedIntValue();
    // The exact flag must be read before the division, for example 51 gives winExact true and
    // winLen 5.
    settings.winExact = (settings.winLen & 1) == 1;
    settings.winLen /= 10;
    settings.start = startChoice.getSelectedIntValue();

    return settings;
  }

}
