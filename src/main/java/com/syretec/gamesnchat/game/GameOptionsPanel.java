/*
 * Builds a form for choosing the options of a game session: accept and cancel buttons on top, then
 * a scrolling body with the kind, long-game, time and preset controls, followed by the
 * game-specific controls a subclass adds in addBody through addCombo, addSpinner and addCheckBox.
 * refreshFromSetup fills every control from the setup's context and enables them according to
 * whether input is accepted. A change to a subclass control is turned into a state by toOption,
 * matched against the presets, shown again through updateSelection and restored on the setup;
 * picking a preset applies a copy of its state. Accept creates the game from the time and kind
 * controls, and cancel advances the setup's state.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingCombo;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingScrollPane;
import com.syretec.javux.wings.WingSpinner;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * Abstract class for building option panels for game sessions.
 */
public abstract class GameOptionsPanel extends WingPanel implements ItemListener, ActionListener {

    /**
     * Controls registered by the add helpers; events from any of them are routed to
     * onControlChanged.
     */
    protected Vector optionControls = new Vector();

    protected GameSessionBase setup;

    /**
     * Points at this panel while the constructor adds the two button rows, so addFullRow places
     * them here; it is then replaced by the scrolling body panel so every later row goes into the
     * body.
     */
    protected WingPanel optionsPanel;

    private WingButton acceptButton;

    private WingButton cancelButton;

    private OptionComboBox presetCombo;

    private WingSpinner timeSpinner;

    private WingCheckBox longGameCheck;

    /**
     * False until the first refreshFromSetup, so updateSelection is told to initialize only once.
     */
    private boolean initialized = false;

    private OptionComboBox kindCombo;

    public GameOptionsPanel(GameSessionBase setup) {
        this.setup = setup;
        Lang lang = this.setup.getLang();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(new GridBagLayout());

        // Buttons
        constraints.insets = new Insets(4, 3, 0, 3);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        this.optionsPanel = this;
        addFullRow(acceptButton = new WingButton(lang.get("Accept options")), constraints);
        acceptButton.addActionListener(this);
        addFullRow(cancelButton = new WingButton(lang.get("Cancel")), constraints);
        cancelButton.addActionListener(this);

        // Body
        constraints.insets = new Insets(4, 3, 4, 3);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        optionsPanel = new WingPanel(new GridBagLayout());
        // The body lands on row 2, after the two button rows advanced gridy, and its weights give
        // it all spare space.
        add(new WingScrollPane(optionsPanel, false), constraints);

        // Options
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Rows restart at 0 because they now go into the new body panel.
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 3, 2, 3);
        addRow(new WingLabel(lang.get("kind")), kindCombo = new OptionComboBox(), constraints);
        kindCombo.addItemListener(this);
        addFullRow(longGameCheck = new WingCheckBox(lang.get("long game")), constraints);
        addRow(new WingLabel(lang.get("game time")), timeSpinner = new WingSpinner(), constraints);
        longGameCheck.addItemListener(this);
        timeSpinner.addActionListener(this);
        addFullRow(new WingLabel(lang.get("options")), constraints);
        addFullRow(presetCombo = new OptionComboBox(), constraints);
        presetCombo.addItemListener(this);

        // The subclass's rows follow the preset combo, since the shared constraints already point
        // at the next free row.
        addBody(optionsPanel, constraints);
    }

    /**
     * Lists only presets that carry a state, then a "custom" entry with null data; when findOption
     * gives null, selectData(null) picks that custom entry.
     */
    protected void populatePresets(GameState option) {
        presetCombo.removeAllItems();
        GameRecord[] presets = setup.session.getOptions();
        for (int i = 0; i < presets.length; i++) {
            if (presets[i].state != null) {
                presetCombo.addOption(
                    setup.session.formatName(presets[i].gameId, presets[i].title, 0),
                    presets[i]);
            }
        }
        presetCombo.addOption(setup.getLang().get("custom"), null);
        presetCombo.selectData(setup.session.findOption(option));
    }

    /** @param optionsPanel The panel to add the body to, should use {@link #optionsPanel}. */
    protected abstract void addBody(WingPanel optionsPanel, GridBagConstraints constraints);

    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == acceptButton) {
            // A long game sends a time of 0; otherwise the spinner value is multiplied by 60, so 8
            // becomes 480.
            setup.createGame(
                longGameCheck.isSelected() ? 0 : timeSpinner.getValue() * 60,
                kindCombo.getSelectedIntValue());
        } else if (src == cancelButton) {
            setup.advanceState();
        } else if (optionControls.contains(src)) {
            onControlChanged(src);
        }
    }

    /**
     * Sets the options panel and contextual information according to the setup
     * properties.
     */
    public void refreshFromSetup() {
        // Update form
        boolean interactive = setup.context.isAcceptingInput();
        Lang lang = setup.getLang();

        if (interactive) {
            acceptButton.setVisible(true);
            cancelButton.setLabel(lang.get("Cancel"));
        } else {
            acceptButton.setVisible(false);
            cancelButton.setLabel(lang.get("OK"));
        }

        // The spinner spans 1 to 99 in steps of 1, in the same units that gameTime / 60 yields.
        timeSpinner.addRange(1, 99, 1);
        GameState option = setup.context.saveState();
        // The controls are set from the context before the presets are listed, so the preset combo
        // can then select the matching preset.
        updateSelection(option, null, !initialized, interactive);
        populatePresets(option);
        initialized = true;

        // gameTime 0 marks a long game: the spinner shows 0 and the check is selected; gameTime
        // 600 shows 10.
        timeSpinner.setValue(setup.context.gameTime / 60);
        longGameCheck.setSelected(setup.context.gameTime == 0);
        kindCombo.removeAllItems();
        kindCombo.addOption(lang.get("training"), 0);
        kindCombo.addOption(lang.get("rated"), 1);
        kindCombo.selectValue(setup.context.gameKind);

        // Enable controls
        kindCombo.setEnabled(interactive && !setup.session.isGuest());
        timeSpinner.setEnabled(interactive && !longGameCheck.isSelected());
        longGameCheck.setEnabled(interactive && setup.session.isLongGameEnabled());
        acceptButton.setEnabled(interactive);
        presetCombo.setEnabled(interactive);
    }

    protected abstract void updateSelection(GameState option, Object changedControl, boolean initialize,
            boolean interactive);

    /**
     * Should return an option state that matches that currently visible on the
     * controls. The result is matched against the presets and applied to the
     * setup.
     * 
     * @param changedControl
     *            the control that changed
     */
    protected abstract GameState toOption(Object changedControl);

    /** @return <code>true</code> if the <code>changedControl</code> should be applied immediately */
    protected boolean shouldApply(Object changedControl) {
        return true;
    }

    /**
     * The control state is reset and matched against the presets; on a match the preset's own
     * state is copied in, so the controls show the preset exactly, and a null match selects the
     * custom entry. shouldApply decides whether restoreState applies the change at once.
     */
    private void onControlChanged(Object source) {
        GameState state = toOption(source);
        state.reset();
        GameRecord preset = setup.session.findOption(state);
        if (preset != null) {
            state = preset.state.copy();
        }
        updateSelection(state, source, false, true);
        presetCombo.selectData(preset);
        setup.restoreState(state, shouldApply(source));
    }

    public void clearPreset() {
        presetCombo.selectData(null);
    }

    /**
     * Handles subclass controls, the preset combo and the long-game check; choosing the custom
     * entry (null data) changes nothing.
     */
    public void itemStateChanged(ItemEvent evt) {
        Object src = evt.getSource();
        if (optionControls.contains(src)) {
            onControlChanged(src);
        } else if (src == presetCombo) {
            GameRecord preset = (GameRecord) presetCombo.getSelectedData();
            if (preset != null) {
                GameState option = preset.state.copy();
                updateSelection(option, null, false, true);
                setup.restoreState(option, true);
            }
        } else if (src == longGameCheck) {
            timeSpinner.setEnabled(!longGameCheck.isSelected());
            // When the check changes and the spinner reads 0, as after loading gameTime 0, it is
            // set to 8 so a normal game never gets a time of 0.
            if (timeSpinner.getValue() == 0) {
                timeSpinner.setValue(8);
            }
        }
    }

    protected OptionComboBox addCombo(String label, GridBagConstraints constraints) {
        OptionComboBox combo = new OptionComboBox();
        addRow(new WingLabel(label), combo, constraints);
        combo.addItemListener(this);
        optionControls.addElement(combo);
        return combo;
    }

    protected WingSpinner addSpinner(String label, GridBagConstraints constraints) {
        WingSpinner spinner = new WingSpinner();
        addRow(new WingLabel(label), spinner, constraints);
        spinner.addActionListener(this);
        optionControls.addElement(spinner);
        return spinner;
    }

    protected WingCheckBox addCheckBox(String label, GridBagConstraints constraints) {
        WingCheckBox checkBox = new WingCheckBox(label);
        addFullRow(checkBox, constraints);
        checkBox.addItemListener(this);
        optionControls.addElement(checkBox);
        return checkBox;
    }

    /**
     * Puts the label in column 0 and the control in column 1, then moves to the next row;
     * addFullRow spans both columns instead.
     */
    protected void addRow(Component w1, Component w2, GridBagConstraints constraints) {
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        optionsPanel.add(w1, constraints);
        constraints.gridx = 1;
        optionsPanel.add(w2, constraints);
        constraints.gridy++;
    }

    protected void addFullRow(Component w1, GridBagConstraints constraints) {
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        optionsPanel.add(w1, constraints);
        constraints.gridy++;
    }

    /**
     * Combo whose values vector stays aligned by index with its items: addOption appends to both
     * and removeAllItems clears both.
     */
    public static class OptionComboBox extends WingCombo {

        Vector values = new Vector();

        public synchronized void addOption(int label, int value) {
            addOption(String.valueOf(label), value);
        }

        public synchronized void addOption(String name, int value) {
            // The value is boxed so selectValue can find it later, since indexOf compares by
            // equals.
            addOption(name, new Integer(value));
        }

        public synchronized void addOption(String name, Object value) {
            super.addItem(name);
            values.addElement(value);
        }

        public synchronized int getSelectedIntValue() {
            return valueAt(super.getSelectedIndex());
        }

        public synchronized Object getSelectedData() {
            return values.elementAt(super.getSelectedIndex());
        }

        public synchronized void selectValue(int value) {
            selectData(new Integer(value));
        }

        /**
         * Null data is searched from the end for a null value, such as the custom entry; other
         * data is found by equals. When nothing matches, the selection stays unchanged.
         */
        public synchronized void selectData(Object data) {
            int index = -1;
            if (data == null) {
                for (index = values.size() - 1; index > -1; index--) {
                    if (values.elementAt(index) == null) {
                        break;
                    }
                }
            } else {
                index = values.indexOf(data);
            }
            if (index == -1) {
                return;
            }
            super.setSelectedIndex(index);
        }

        /**
         * A value that is not an Integer, such as a preset record, reads as 0.
         */
        public synchronized int valueAt(int index) {
            try {
                return ((Integer) values.elementAt(index)).intValue();
            }
            catch (ClassCastException e) {
                return 0;
            }
        }

        public synchronized void removeAllItems() {
            super.removeAllItems();
            values.removeAllElements();
        }

    }

}
