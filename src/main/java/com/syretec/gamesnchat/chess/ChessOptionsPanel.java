/*
 * Builds the chess options form and keeps it consistent with a ChessOptions value. addBody creates
 * the widgets in row order. updateSelection fills the fixed option lists on the first call. On
 * later calls it refreshes the widgets tied to the changed source (null means all), rebuilds
 * dependent lists and enables each dependent control only while its parent option is on and the
 * options are accepted. toOption reads every widget back into a fresh ChessOptions and compares it
 * with the game's current settings to seed default rules when loop chess or laying is switched on.
 * shouldApply returns false for changes from three of the combos.
 */
package com.syretec.gamesnchat.chess;

import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.WingCheckBox;
import com.syretec.javux.wings.WingLabel;
import com.syretec.javux.wings.WingPanel;
import com.syretec.javux.wings.WingSpinner;

import java.awt.GridBagConstraints;

public class ChessOptionsPanel extends GameOptionsPanel {

    private WingSpinner widthSpinner;
    private WingSpinner heightSpinner;
    private WingCheckBox customLayoutBox;
    private OptionComboBox castlingChoice;
    private OptionComboBox promotionChoice;
    private OptionComboBox enPassantChoice;
    private WingCheckBox hybridBox;
    private OptionComboBox chameleonChoice;
    private OptionComboBox loopChessChoice;
    private OptionComboBox loopPiecesChoice;
    private OptionComboBox loopPawnsChoice;
    private OptionComboBox pawnDoubleJumpChoice;
    private OptionComboBox layingChoice;
    private OptionComboBox layingPiecesChoice;
    private OptionComboBox layingPawnsChoice;

    public ChessOptionsPanel(ChessGame setup) {
        super(setup);
    }

    /**
     * Widget order here is the row order of the form; updateSelection and toOption dereference
     * these fields, so this must run before them.
     */
    protected void addBody(WingPanel panel, GridBagConstraints layout) {
        Lang lang = setup.getLang();

        addFullRow(new WingLabel(lang.get("board size")), layout);
        widthSpinner = addSpinner(lang.get("width"), layout);
        heightSpinner = addSpinner(lang.get("height"), layout);
        castlingChoice = addCombo(lang.get("castling"), layout);
        pawnDoubleJumpChoice = addCombo(lang.get("pawn - double jump"), layout);
        promotionChoice = addCombo(lang.get("pawn - promotion to"), layout);
        enPassantChoice = addCombo(lang.get("en passant"), layout);
        hybridBox = addCheckBox(lang.get("hybrid pieces"), layout);
        chameleonChoice = addCombo(lang.get("chameleons"), layout);
        loopChessChoice = addCombo(lang.get("loop chess"), layout);
        loopPiecesChoice = addCombo(lang.get("loop pieces"), layout);
        loopPawnsChoice = addCombo(lang.get("loop pawns"), layout);
        // The custom layout box gates the three laying controls below it in updateSelection.
        customLayoutBox = addCheckBox(lang.get("custom-layout"), layout);
        layingChoice = addCombo(lang.get("initial laying"), layout);
        layingPiecesChoice = addCombo(lang.get("laying pieces"), layout);
        layingPawnsChoice = addCombo(lang.get("laying pawns"), layout);
    }

    protected void updateSelection(GameState options, Object source, boolean initialization,
                                   boolean accepted) {
        Lang lang = setup.getLang();
        ChessOptions opt = (ChessOptions) options;

        // Fixed option lists are filled only on the first call; lists whose entries depend on
        // other options are rebuilt later, on each matching change.
        if (initialization) {
            // Both board dimensions range from 5 to 16.
            widthSpinner.setRange(5, 16);
            heightSpinner.setRange(5, 16);

            promotionChoice.addOption(lang.get("no promotion"), 0);
            promotionChoice.addOption(lang.get("any"), 1);
            // Each option carries a stored code, not its list position, so display order can
            // differ from value order, as with 3 listed before 2 here.
            promotionChoice.addOption(lang.get("captured"), 3);
            promotionChoice.addOption(lang.get("lost"), 2);
            promotionChoice.addOption(lang.get("both"), 4);

            pawnDoubleJumpChoice.addOption(lang.get("no"), 0);
            pawnDoubleJumpChoice.addOption(lang.get("rank 2"), 32);
            pawnDoubleJumpChoice.addOption(lang.get("rank 2,3"), 96);
            pawnDoubleJumpChoice.addOption(lang.get("1 half"), 256);
            pawnDoubleJumpChoice.addOption(lang.get("everywhere"), 32768);
            pawnDoubleJumpChoice.addOption(lang.get("my color"), 4);
            pawnDoubleJumpChoice.addOption(lang.get("white"), 5);

            enPassantChoice.addOption(lang.get("no"), 0);
            enPassantChoice.addOption(lang.get("classic"), 1);
            enPassantChoice.addOption(lang.get("all capture"), 2);

            castlingChoice.addOption(lang.get("no"), 0);
            // 'to rook' uses 100, outside the 1..14 range of the step entries added below.
            castlingChoice.addOption(lang.get("to rook"), 100);
            for (int step = 1; step <= 14; step++)
                castlingChoice.addOption(lang.get("step ") + step, step);

            loopChessChoice.addOption(lang.get("no"), 0);
            loopChessChoice.addOption(lang.get("^3free"), 2);
            loopChessChoice.addOption(lang.get("in turn"), 1);
            loopChessChoice.addOption(lang.get("only one"), 3);

            loopPiecesChoice.addOption(lang.get("no"), 0);
            loopPiecesChoice.addOption(lang.get("rank 1"), 16);
            loopPiecesChoice.addOption(lang.get("rank 1,2"), 48);
            loopPiecesChoice.addOption(lang.get("1 half"), 256);
            loopPiecesChoice.addOption(lang.get("inner ranks"), 2048);
            loopPiecesChoice.addOption(lang.get("everywhere"), 32768);
            loopPiecesChoice.addOption(lang.get("my color"), 4);
            loopPiecesChoice.addOption(lang.get("white"), 5);

            loopPawnsChoice.addOption(lang.get("no"), 0);
            loopPawnsChoice.addOption(lang.get("rank 2"), 32);
            loopPawnsChoice.addOption(lang.get("rank 2,3"), 96);
            loopPawnsChoice.addOption(lang.get("1 half"), 256);
            loopPawnsChoice.addOption(lang.get("inner ranks"), 2048);
            // 'my color & inner' is 2052 = 2048 ('inner ranks') + 4 ('my color'), and 2053
            // likewise adds 5 ('white').
            loopPawnsChoice.addOption(lang.get("my color & inner"), 2052);
            loopPawnsChoice.addOption(lang.get("white & inner"), 2053);

            layingChoice.addOption(lang.get("no"), 0);
            layingChoice.addOption(lang.get("1 by 1"), 1);
            layingChoice.addOption(lang.get("1 by 1 in turn"), 2);
            layingChoice.addOption(lang.get("complete"), 3);

        }

        // A null source means a full refresh: all main values are set from opt, and the main
        // controls are enabled only when accepted.
        if (source == null) {
            widthSpinner.setValue(opt.boardWidth);
            heightSpinner.setValue(opt.boardHeight);
            promotionChoice.selectValue(opt.promotion);
            pawnDoubleJumpChoice.selectValue(opt.doubleJump);
            castlingChoice.selectValue(opt.castling);
            loopChessChoice.selectValue(opt.loop);
            layingChoice.selectValue(opt.lay);
            hybridBox.setSelected(opt.hybrid);
            customLayoutBox.setSelected(opt.hasLayout);

            widthSpinner.setEnabled(accepted);
            heightSpinner.setEnabled(accepted);
            promotionChoice.setEnabled(accepted);
            pawnDoubleJumpChoice.setEnabled(accepted);
            castlingChoice.setEnabled(accepted);
            loopChessChoice.setEnabled(accepted);
            layingChoice.setEnabled(accepted);
            hybridBox.setEnabled(accepted);
            chameleonChoice.setEnabled(accepted);
            customLayoutBox.setEnabled(accepted);
        }

        // En passant depends on double jump: it stays selectable only while doubleJump is
        // non-zero.
        if (source == null || source == pawnDoubleJumpChoice) {
            enPassantChoice.selectValue(opt.enPassant);
            enPassantChoice.setEnabled(accepted && opt.doubleJump != 0);
        }

        // The chameleon list is rebuilt so that its two hybrid entries (values 3 and 4) appear
        // only while hybrid pieces are on; opt.chameleon is then selected in the new list.
        if (source == null || source == hybridBox) {
            chameleonChoice.removeAllItems();
            chameleonChoice.addOption(lang.get("no"), 0);
            chameleonChoice.addOption(lang.get("except king"), 1);
            chameleonChoice.addOption(lang.get("for all"), 2);
            if (opt.hybrid) {
                chameleonChoice.addOption(lang.get("king to hybrid"), 3);
                chameleonChoice.addOption(lang.get("all to hybrid"), 4);
            }
            chameleonChoice.selectValue(opt.chameleon);
        }

        // Loop piece and pawn rules are re-selected and are enabled only while loop chess is on.
        if (source == null || source == loopChessChoice) {
            loopPiecesChoice.selectValue(opt.loopPiece);
            loopPawnsChoice.selectValue(opt.loopPawn);
            loopPiecesChoice.setEnabled(accepted && opt.loop != 0);
            loopPawnsChoice.setEnabled(accepted && opt.loop != 0);
        }

        // Laying is selectable only with a custom layout.
        if (source == null || source == customLayoutBox) {
            layingChoice.selectValue(opt.lay);
            layingChoice.setEnabled(accepted && opt.hasLayout);
        }

        // Both laying lists are rebuilt on each layout or laying change. With laying 'complete'
        // (3), the pieces list drops 'inner ranks' and 'everywhere' and the pawns list drops
        // 'inner ranks'.
        if (source == null || source == customLayoutBox || source == layingChoice) {
            layingPiecesChoice.removeAllItems();
            layingPiecesChoice.addOption(lang.get("no"), 0);
            layingPiecesChoice.addOption(lang.get("rank 1"), 16);
            layingPiecesChoice.addOption(lang.get("rank 1,2"), 48);
            layingPiecesChoice.addOption(lang.get("1 half"), 256);
            if (opt.lay != 3) {
                layingPiecesChoice.addOption(lang.get("inner ranks"), 2048);
                layingPiecesChoice.addOption(lang.get("everywhere"), 32768);
            }
            layingPiecesChoice.selectValue(opt.layPiece);
            layingPawnsChoice.removeAllItems();
            layingPawnsChoice.addOption(lang.get("no"), 0);
            layingPawnsChoice.addOption(lang.get("rank 1,2"), 48);
            layingPawnsChoice.addOption(lang.get("rank 2,3"), 96);
            layingPawnsChoice.addOption(lang.get("1 in file & 1 half"), 768);
            layingPawnsChoice.addOption(lang.get("2 in file & 1 half"), 1280);
            layingPawnsChoice.addOption(lang.get("1 half"), 256);
            if (opt.lay != 3)
                layingPawnsChoice.addOption(lang.get("inner ranks"), 2048);
            layingPawnsChoice.selectValue(opt.layPawn);
            layingPiecesChoice.setEnabled(accepted && opt.lay != 0);
            layingPawnsChoice.setEnabled(accepted && opt.lay != 0);
        }
    }

    protected GameState toOption(Object ignore) {
        // Starts from a copy of DEFAULT, so fields without a widget keep their default values; old
        // is the game's current settings, used only to detect a switch from 0.
        ChessOptions opt = (ChessOptions) ChessOptions.DEFAULT.copy();
        ChessOptions old = ((ChessGame) setup).getState().settings;
        opt.boardWidth = widthSpinner.getValue();
        opt.boardHeight = heightSpinner.getValue();
        opt.castling = castlingChoice.getSelectedIntValue();
        opt.doubleJump = pawnDoubleJumpChoice.getSelectedIntValue();

        opt.promotion = promotionChoice.getSelectedIntValue();
        opt.enPassant = enPassantChoice.getSelectedIntValue();
        opt.hybrid = hybridBox.isSelected();
        opt.chameleon = chameleonChoice.getSelectedIntValue();
        opt.loop = loopChessChoice.getSelectedIntValue();
        // loop chess just switched on: start with default loop rules
        if (old.loop == 0 && opt.loop != 0) {
            // Example: old.loop is 0 and the user picks 'in turn' (1). Piece and pawn rules become
            // 32768 ('everywhere') and 256 ('1 half'), whatever the still-disabled combos show.
            opt.loopPiece = 32768;
            opt.loopPawn = 256;
        } else {
            opt.loopPiece = loopPiecesChoice.getSelectedIntValue();
            opt.loopPawn = loopPawnsChoice.getSelectedIntValue();
        }

        opt.hasLayout = customLayoutBox.isSelected();
        opt.lay = layingChoice.getSelectedIntValue();
        // laying just switched on: start with default laying rules
        if (old.lay == 0 && opt.lay != 0) {
            // Likewise laying starts at 256 ('1 half') for pieces and 768 ('1 in file & 1 half')
            // for pawns.
            opt.layPiece = 256;
            opt.layPawn = 768;
        } else {
            opt.layPiece = layingPiecesChoice.getSelectedIntValue();
            opt.layPawn = layingPawnsChoice.getSelectedIntValue();
        }

        return opt;
    }

    /**
     * Returns false only for changes from the castling, double jump and en passant choices; every
     * other source returns true.
     */
    protected boolean shouldApply(Object source) {
        return source != castlingChoice && source != pawnDoubleJumpChoice && source != enPassantChoice;
    }
}
