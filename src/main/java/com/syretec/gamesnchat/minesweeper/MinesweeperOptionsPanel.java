/*
 * Shows the minesweeper options as spinners, combo boxes and check boxes and converts between them
 * and MinesweeperOptions. addBody creates the controls once, in display order; updateSelection
 * fills the combo lists and fixed ranges on its init call, then copies an options object into the
 * controls, either all of them when last is null or only the board-dependent ones after the width,
 * height or division control changed. toOption reads every control back into options, packing the
 * two check boxes into the lose bits.
 */
package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

/**
 * Minesweeper options panel. updateSelection fills the controls from a MinesweeperOptions, and
 * toOption builds a new MinesweeperOptions from the controls.
 */
public class MinesweeperOptionsPanel extends GameOptionsPanel {

    private WingSpinner widthSpinner, heightSpinner, minesSpinner, divSizeSpinner, stepsSpinner,
                        initScoreSpinner;
    /**
     * Each combo entry pairs a translated label with the int stored in the matching options field.
     */
    private OptionComboBox startChoice, divTypeChoice, stepChoice, endChoice;
    private WingCheckBox mineLosesBox, negativeLosesBox;

    public MinesweeperOptionsPanel(MinesweeperGame game) {
        super(game);
    }

    /**
     * The call order sets the row order: the board size label, then width, height, mines and so on
     * down to the initial score.
     */
    protected void addBody(WingPanel panel, GridBagConstraints c) {
        Lang lang = setup.getLang();

        addFullRow(new WingLabel(lang.get("board size")), c);
        widthSpinner = addSpinner(lang.get("width"), c);
        heightSpinner = addSpinner(lang.get("height"), c);
        minesSpinner = addSpinner(lang.get("mines"), c);
        startChoice = addCombo(lang.get("start"), c);
        divTypeChoice = addCombo(lang.get("division"), c);
        divSizeSpinner = addSpinner(lang.get("division size"), c);
        stepChoice = addCombo(lang.get("placing"), c);
        stepsSpinner = addSpinner(lang.get("steps per turn"), c);
        endChoice = addCombo(lang.get("end"), c);
        mineLosesBox = addCheckBox(lang.get("mine loses"), c);
        negativeLosesBox = addCheckBox(lang.get("negative score loses"), c);
        initScoreSpinner = addSpinner(lang.get("initial score"), c);
    }

    /**
     * last is the control the user just changed, or null to refresh every control; enable decides
     * whether the controls can be edited.
     */
    protected void updateSelection(GameState option, Object last, boolean init, boolean enable) {
        Lang lang = setup.getLang();
        MinesweeperOptions o = (MinesweeperOptions) option;

        // The fixed lists and ranges are added once.
        if (init) {
            widthSpinner.setRange(2, 30);
            heightSpinner.setRange(2, 30);
            stepsSpinner.setRange(1, MinesweeperBoardGame.MAX_STEPS);
            // Mines and division size get no range here, since theirs depend on the board size.
            initScoreSpinner.setRange(0, 999);
            startChoice.addOption(lang.get("random mines"), MinesweeperBoardGame.START_EMPTY);
            startChoice.addOption(lang.get("players lay mines"), MinesweeperBoardGame.START_PRESET);
            divTypeChoice.addOption(lang.get("none"), 0);
            divTypeChoice.addOption(lang.get("columns"), 1);
            divTypeChoice.addOption(lang.get("rows"), 2);
            divTypeChoice.addOption(lang.get("squares"), 3);
            stepChoice.addOption(lang.get("anywhere"), MinesweeperBoardGame.STEP_ZERO);
            stepChoice.addOption(lang.get("anywhere, marks move"), MinesweeperBoardGame.STEP_ONE);
            stepChoice.addOption(lang.get("from the edges"), MinesweeperBoardGame.STEP_TWO);
            stepChoice.addOption(lang.get("from the corners"), MinesweeperBoardGame.STEP_THREE);
            stepChoice.addOption(lang.get("from own edges"), MinesweeperBoardGame.STEP_FOUR);
            stepChoice.addOption(lang.get("from own corners"), MinesweeperBoardGame.STEP_FIVE);
            endChoice.addOption(lang.get("first loss"), 0);
            endChoice.addOption(lang.get("last player"), 1);
            endChoice.addOption(lang.get("last player with time"), 2);
        }

        // As in the other panels, a change reruns its own block and every later one: the board
        // size bounds the mine count and the division size.
        boolean refresh = last == null;
        // A full refresh sets the enabled state and value of every control except mines and
        // division size, which the next block handles.
        if (refresh) {
            widthSpinner.setEnabled(enable);
            heightSpinner.setEnabled(enable);
            minesSpinner.setEnabled(enable);
            startChoice.setEnabled(enable);
            divTypeChoice.setEnabled(enable);
            stepChoice.setEnabled(enable);
            stepsSpinner.setEnabled(enable);
            endChoice.setEnabled(enable);
            mineLosesBox.setEnabled(enable);
            negativeLosesBox.setEnabled(enable);
            initScoreSpinner.setEnabled(enable);

            widthSpinner.setValue(o.boardX);
            heightSpinner.setValue(o.boardY);
            startChoice.selectValue(o.start);
            divTypeChoice.selectValue(o.divType);
            stepChoice.selectValue(o.step);
            stepsSpinner.setValue(o.steps);
            endChoice.selectValue(o.end);
            // lose 3 checks both boxes, lose 2 only the negative score box.
            mineLosesBox.setSelected((o.lose & 1) != 0);
            negativeLosesBox.setSelected((o.lose & 2) != 0);
            initScoreSpinner.setValue(o.initScore);
        }
        // The |= leaves refresh true once it is set, so this block runs on a full refresh and
        // after a width, height or division change. For a 5x4 board the mines range is 0 to 19 and
        // the division size range 1 to 5.
        if (refresh |= last == widthSpinner || last == heightSpinner || last == divTypeChoice) {
            minesSpinner.setRange(0, o.boardX * o.boardY - 1);
            minesSpinner.setValue(o.mines);
            divSizeSpinner.setRange(1, o.boardX > o.boardY ? o.boardX : o.boardY);
            divSizeSpinner.setValue(o.divSize);
            // The division size stays disabled while the division is none (0), even when editing
            // is allowed.
            divSizeSpinner.setEnabled(enable && o.divType != 0);
        }
    }

    protected GameState toOption(Object last) {
        // Every field is then overwritten from the controls, so none of the DEFAULT values
        // remains.
        MinesweeperOptions o = (MinesweeperOptions) MinesweeperOptions.DEFAULT.copy();
        o.boardX = widthSpinner.getValue();
        o.boardY = heightSpinner.getValue();
        o.mines = minesSpinner.getValue();
        o.start = startChoice.getSelectedIntValue();
        o.divType = divTypeChoice.getSelectedIntValue();
        o.divSize = divSizeSpinner.getValue();
        o.step = stepChoice.getSelectedIntValue();
        o.steps = stepsSpinner.getValue();
        o.end = endChoice.getSelectedIntValue();
        // Both boxes checked give 3, only the mine box gives 1.
        o.lose = (mineLosesBox.isSelected() ? 1 : 0) | (negativeLosesBox.isSelected() ? 2 : 0);
        o.initScore = initScoreSpinner.getValue();
        return o;
    }
}
