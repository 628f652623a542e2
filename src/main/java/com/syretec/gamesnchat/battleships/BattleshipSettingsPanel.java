/*
 * Builds the option form for a Battleships table, fills it from a BattleshipsSettings object, and
 * turns the widget values back into a new settings object. addBody creates the spinners, combo
 * boxes and check box, so it must run before the other two methods, which use those fields.
 * updateSelection fills the choice lists when the options changed and copies every value and
 * enabled state when no widget is given. It also recomputes the ship-count and mine limits
 * whenever the board size or a ship count changes. toOption reads all widgets into a fresh
 * settings object.
 */
package com.syretec.gamesnchat.battleships;

import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

public class BattleshipSettingsPanel extends GameOptionsPanel
{
    private WingSpinner widthSpinner;
    private WingSpinner heightSpinner;
    private WingSpinner shipSpinners[];
    private WingSpinner minesSpinner;
    private OptionComboBox displayChoice;
    private OptionComboBox repeatHitChoice;
    private OptionComboBox torpedoesChoice;
    private WingCheckBox volleysCheckBox;

    public BattleshipSettingsPanel(BattleshipsGame session)
    {
        super(session);
    }

    protected void addBody(WingPanel panel, GridBagConstraints constr)
    {
        Lang l = setup.getLang();

        WingLabel lab = new WingLabel(l.get("board size"));
        addFullRow(lab, constr);

        widthSpinner = addSpinner(l.get("width"), constr);

        heightSpinner = addSpinner(l.get("height"), constr);

        // One spinner per ship length, index i standing for a ship of i+1 masts. The count of
        // seven must match the length of BattleshipsSettings.shipCounts, because updateSelection
        // and toOption index both arrays with the same i.
        shipSpinners = new WingSpinner[7];
        for (int i = 0; i < shipSpinners.length; i++) {
            shipSpinners[i] = addSpinner("" + (i + 1) + l.get(" masted"), constr);
        }

        repeatHitChoice = addCombo(l.get("repeat hit"), constr);

        minesSpinner = addSpinner(l.get("mines"), constr);

        torpedoesChoice = addCombo(l.get("torpedoes"), constr);

        volleysCheckBox = addCheckBox(l.get("volleys"), constr);

        displayChoice = addCombo(l.get("display hints"), constr);
    }

    protected void updateSelection(GameState currentOptions, Object widget, boolean changedOptions, boolean selectionEnabled)
    {
        BattleshipsSettings optionsIfc = (BattleshipsSettings) currentOptions;

        if (changedOptions) {
            widthSpinner.setRange(5, 20);
            heightSpinner.setRange(5, 20);

            Lang l = setup.getLang();

            displayChoice.addOption(l.get("none"), 0);
            displayChoice.addOption(l.get("sunk"), 1);
            displayChoice.addOption(l.get("direction"), 2);
            displayChoice.addOption(l.get("shape"), 3);

            torpedoesChoice.addOption(l.get("no"), 0);
            // The integer after each label is what toOption stores in torpedoes. The list order
            // differs from the numeric order, so selection goes by value, not by position.
            torpedoesChoice.addOption(l.get("fast"), 20);
            torpedoesChoice.addOption(l.get("speed 1"), 1);
            torpedoesChoice.addOption(l.get("speed 2"), 2);
            torpedoesChoice.addOption(l.get("speed 3"), 3);
            torpedoesChoice.addOption(l.get("speed 4"), 4);
            torpedoesChoice.addOption(l.get("speed 1x2"), 101);
            torpedoesChoice.addOption(l.get("speed 2x2"), 102);
            torpedoesChoice.addOption(l.get("speed 3x2"), 103);
            torpedoesChoice.addOption(l.get("speed 4x2"), 104);

            repeatHitChoice.addOption(l.get("no"), 0);
            // "single" maps to 2 and "any" to 1, so here too the shown order is not the value
            // order.
            repeatHitChoice.addOption(l.get("single"), 2);
            repeatHitChoice.addOption(l.get("any"), 1);
        }

        // A null widget means a full refresh; otherwise widget is the control the user just
        // changed.
        boolean updateAll = (widget == null);

        if (updateAll) {
            widthSpinner.setValue(optionsIfc.boardWidth);
            heightSpinner.setValue(optionsIfc.boardHeight);
            displayChoice.selectValue(optionsIfc.displayHints);
            repeatHitChoice.selectValue(optionsIfc.repeatHit);
            volleysCheckBox.setSelected(optionsIfc.volleys);
            torpedoesChoice.selectValue(optionsIfc.torpedoes);

            widthSpinner.setEnabled(selectionEnabled);
            heightSpinner.setEnabled(selectionEnabled);
            displayChoice.setEnabled(selectionEnabled);
            repeatHitChoice.setEnabled(selectionEnabled);
            volleysCheckBox.setEnabled(selectionEnabled);
            torpedoesChoice.setEnabled(selectionEnabled);
            minesSpinner.setEnabled(selectionEnabled);
        }

        // Only the size spinners and the seven ship spinners affect the ship and mine limits; any
        // other widget skips the recount below.
        boolean updateCounts = (widget == widthSpinner)
            || (widget == heightSpinner)
            || (widget == shipSpinners[0])
            || (widget == shipSpinners[1])
            || (widget == shipSpinners[2])
            || (widget == shipSpinners[3])
            || (widget == shipSpinners[4])
            || (widget == shipSpinners[5])
            || (widget == shipSpinners[6]);

        if (updateAll || updateCounts) {
            // The free area weights each ship of i+1 masts as 2i+4 squares, the same weighting
            // reset uses. For a 10x10 board with counts 4;3;2;1 it is 100 - (16+18+16+10) = 40.
            int remainingFields = optionsIfc.boardWidth * optionsIfc.boardHeight;
            for (int i = 0; i < optionsIfc.shipCounts.length; i++) {
                int shipArea = (2 * i + 4) * optionsIfc.shipCounts[i];
                remainingFields -= shipArea;
            }

            for (int i = 0; i < shipSpinners.length; i++) {
                // The spinner the user is editing is left untouched while its value already equals
                // the stored count.
                if (widget == shipSpinners[i] && shipSpinners[i].getValue() == optionsIfc.shipCounts[i]) continue;
                int shipArea = 2 * i + 4;
                // A spinner may rise by as many ships as still fit in the free area. With 40 free
                // squares a one-master allows 4 + 40/4 = 14 and a four-master 1 + 40/10 = 5.
                int max = optionsIfc.shipCounts[i] + (remainingFields / shipArea);
                // A ship of i+1 masts longer than both board sides cannot be placed, so its
                // maximum is 0. On a 5x5 board this disables the six- and seven-masters, matching
                // what reset does.
                if (i >= optionsIfc.boardWidth && i >= optionsIfc.boardHeight) {
                    max = 0;
                }
                shipSpinners[i].setEnabled(
                    selectionEnabled && max > 0);
                shipSpinners[i].setRange(0, max);
                shipSpinners[i].setValue(optionsIfc.shipCounts[i]);
            }

            // The mine limit counts only the real ship cells (i+1 per ship), not the padded area.
            // Counts 4;3;2;1 take 20 cells, so a 10x10 board allows up to 80 mines.
            remainingFields = optionsIfc.boardWidth * optionsIfc.boardHeight;
            for (int i = 0; i < optionsIfc.shipCounts.length; i++) {
                int shipArea = (i + 1) * optionsIfc.shipCounts[i];
                remainingFields -= shipArea;
            }
            minesSpinner.setRange(0, remainingFields);
            minesSpinner.setValue(optionsIfc.mines);
        }
    }

    protected GameState toOption(Object selection)
    {
        // Starts from the object DEFAULT.copy() returns and then overwrites every option field
        // from the widgets; the selection argument is not read.
        BattleshipsSettings selectedOptions = (BattleshipsSettings) BattleshipsSettings.DEFAULT.copy();

        selectedOptions.boardWidth = widthSpinner.getValue();
        selectedOptions.boardHeight = heightSpinner.getValue();

        for (int i = 0; i < shipSpinners.length; i++) {
            selectedOptions.shipCounts[i] = shipSpinners[i].getValue();
        }

        selectedOptions.mines = minesSpinner.getValue();

        selectedOptions.displayHints = displayChoice.getSelectedIntValue();

        selectedOptions.repeatHit = repeatHitChoice.getSelectedIntValue();

        selectedOptions.torpedoes = torpedoesChoice.getSelectedIntValue();

        selectedOptions.volleys = volleysCheckBox.isSelected();

        return selectedOptions;
    }
}
