/*
 * Holds the rule options of a checkers table: board size, capture rules, several on/off variants
 * and an optional custom layout string. load writes the values into a PropTree, storing only
 * fields that differ from DEFAULT. save reads them back, falling back to DEFAULT for each missing
 * key. Both the full constructor and save end in reset, which clamps the board size and normalizes
 * the capture rule list. isSameKind compares two settings field by field, and createInstance
 * builds a separate copy through the full constructor.
 */
package com.syretec.gamesnchat.checkers;

import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.TableGame;
import com.syretec.javux.proptree.PropTree;

public class CheckersSettings extends GameState {

    /**
     * Board size in squares; reset clamps both dimensions to 6..20, and they are stored under the
     * keys boardX and boardY.
     */
    int boardWidth;
    int boardHeight;
    boolean repeatCapture;
    /**
     * 0 means capturing is optional; reset forces 1 when suicide is on, and a 0 here makes reset
     * clear every capture rule.
     */
    int captureRequired;
    /**
     * Ordered list of up to four capture rule codes that reset keeps as a prefix: once an entry is
     * 0, all later entries are 0. Codes 1 and 2 exclude code 5 and vice versa, and all three need
     * repeatCapture.
     */
    int[] captureRules = new int[4];
    boolean manCaptureBack;
    boolean manCaptureKing;
    boolean flybyCrowning;
    boolean flyingKings;
    boolean suicide;
    boolean whiteStart;
    boolean mirrored;
    /**
     * Custom starting layout, or null for the standard one; customLayout is kept equal to layout
     * != null.
     */
    String layout;
    boolean customLayout;

    /**
     * Reference values: a 10x10 board, rules {1,0,0,0} and no layout; load compares against it to
     * decide which keys to write, and save uses it as the fallback for missing keys.
     */
    final static CheckersSettings DEFAULT = new CheckersSettings(10, 10, true, 1, 1, 0, 0, 0,
            true, true, false, true, false, true, false, null);

    /**
     * Returns the shared DEFAULT object itself, not a new instance.
     */
    public GameState createEmpty() {
        return DEFAULT;
    }

    public int getStatus() {
        return 1;
    }

    /**
     * Leaves every field at its Java default (zeros, false, null, all four rules 0) and does not
     * call reset.
     */
    public CheckersSettings() {
    }

    public CheckersSettings(
            int boardWidth, int boardHeight, boolean repeatCapture, int captureRequired,
            int captureRule1, int captureRule2, int captureRule3, int captureRule4,
            boolean manCaptureBack, boolean manCaptureKing, boolean flybyCrowning,
            boolean flyingKings, boolean suicide, boolean whiteStart, boolean mirrored,
            String layout) {
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.repeatCapture = repeatCapture;
        this.captureRequired = captureRequired;
        this.captureRules[0] = captureRule1;
        this.captureRules[1] = captureRule2;
        this.captureRules[2] = captureRule3;
        this.captureRules[3] = captureRule4;
        this.manCaptureBack = manCaptureBack;
        this.manCaptureKing = manCaptureKing;
        this.flybyCrowning = flybyCrowning;
        this.flyingKings = flyingKings;
        this.suicide = suicide;
        this.whiteStart = whiteStart;
        this.mirrored = mirrored;
        this.layout = layout;
        // Derived flag, so isSameKind can check it before comparing the layout strings.
        this.customLayout = layout != null;
        // Normalizes the arguments, so callers may pass out-of-range sizes or conflicting rules.
        reset();
    }

    /**
     * Passes the current values through the full constructor, so the copy gets its own
     * captureRules array and reset runs on it again.
     */
    public GameState createInstance() {
        return new CheckersSettings(
                boardWidth, boardHeight, repeatCapture, captureRequired,
                captureRules[0], captureRules[1], captureRules[2], captureRules[3],
                manCaptureBack, manCaptureKing, flybyCrowning, flyingKings,
                suicide, whiteStart, mirrored, layout);
    }

    /**
     * Casts without a type check, so the argument must be a CheckersSettings. Layout strings are
     * compared only when customLayout is set, so two settings without a custom layout match
     * whatever layout holds.
     */
    protected boolean isSameKind(GameState state) {
        CheckersSettings opt = (CheckersSettings) state;
        return boardWidth == opt.boardWidth
                && boardHeight == opt.boardHeight
                && repeatCapture == opt.repeatCapture
                && captureRequired == opt.captureRequired
                && captureRules[0] == opt.captureRules[0]
                && captureRules[1] == opt.captureRules[1]
                && captureRules[2] == opt.captureRules[2]
                && captureRules[3] == opt.captureRules[3]
                && manCaptureBack == opt.manCaptureBack
                && manCaptureKing == opt.manCaptureKing
                && flybyCrowning == opt.flybyCrowning
                && flyingKings == opt.flyingKings
                && suicide == opt.suicide
                && whiteStart == opt.whiteStart
                && mirrored == opt.mirrored
                && customLayout == opt.customLayout
                && (!customLayout
                || (layout != null && layout.equals(opt.layout)));
    }

    /**
     * Writes only fields that differ from DEFAULT, so default settings leave the tree untouched;
     * layout is written whenever it is non-null. Example: a 12x10 board writes boardX=12 and no
     * boardY.
     */
    public void load(PropTree tree) {
        if (boardWidth != DEFAULT.boardWidth) {
            tree.setInteger("boardX", boardWidth);
        }
        if (boardHeight != DEFAULT.boardHeight) {
            tree.setInteger("boardY", boardHeight);
        }
        if (repeatCapture != DEFAULT.repeatCapture) {
            tree.setBoolean("repeatCapture", repeatCapture);
        }
        if (captureRequired != DEFAULT.captureRequired) {
            tree.setInteger("captureRequired", captureRequired);
        }
        if (captureRules[0] != DEFAULT.captureRules[0]) {
            tree.setInteger("captureRule1", captureRules[0]);
        }
        if (captureRules[1] != DEFAULT.captureRules[1]) {
            tree.setInteger("captureRule2", captureRules[1]);
        }
        if (captureRules[2] != DEFAULT.captureRules[2]) {
            tree.setInteger("captureRule3", captureRules[2]);
        }
        if (captureRules[3] != DEFAULT.captureRules[3]) {
            tree.setInteger("captureRule4", captureRules[3]);
        }
        if (manCaptureBack != DEFAULT.manCaptureBack) {
            tree.setBoolean("manCaptureBack", manCaptureBack);
        }
        if (manCaptureKing != DEFAULT.manCaptureKing) {
            tree.setBoolean("manCaptureKing", manCaptureKing);
        }
        if (flybyCrowning != DEFAULT.flybyCrowning) {
            tree.setBoolean("flybyCrowning", flybyCrowning);
        }
        if (flyingKings != DEFAULT.flyingKings) {
            tree.setBoolean("flyingKings", flyingKings);
        }
        if (suicide != DEFAULT.suicide) {
            tree.setBoolean("suicide", suicide);
        }
        if (whiteStart != DEFAULT.whiteStart) {
            tree.setBoolean("whiteStart", whiteStart);
        }
        if (mirrored != DEFAULT.mirrored) {
            tree.setBoolean("mirrored", mirrored);
        }
        if (layout != null) {
            tree.setString("layout", layout);
        }
    }

    /**
     * Reads every field, using the DEFAULT value for any key that load left out. reset then
     * normalizes the result, so a stored boardX of 30 ends up as 20.
     */
    public void save(PropTree tree) {
        boardWidth = tree.getInteger("boardX", DEFAULT.boardWidth);
        boardHeight = tree.getInteger("boardY", DEFAULT.boardHeight);
        repeatCapture = tree.getBoolean("repeatCapture", DEFAULT.repeatCapture);
        captureRequired = tree.getInteger("captureRequired", DEFAULT.captureRequired);
        captureRules[0] = tree.getInteger("captureRule1", DEFAULT.captureRules[0]);
        captureRules[1] = tree.getInteger("captureRule2", DEFAULT.captureRules[1]);
        captureRules[2] = tree.getInteger("captureRule3", DEFAULT.captureRules[2]);
        captureRules[3] = tree.getInteger("captureRule4", DEFAULT.captureRules[3]);
        manCaptureBack = tree.getBoolean("manCaptureBack", DEFAULT.manCaptureBack);
        manCaptureKing = tree.getBoolean("manCaptureKing", DEFAULT.manCaptureKing);
        flybyCrowning = tree.getBoolean("flybyCrowning", DEFAULT.flybyCrowning);
        flyingKings = tree.getBoolean("flyingKings", DEFAULT.flyingKings);
        suicide = tree.getBoolean("suicide", DEFAULT.suicide);
        whiteStart = tree.getBoolean("whiteStart", DEFAULT.whiteStart);
        mirrored = tree.getBoolean("mirrored", DEFAULT.mirrored);
        layout = tree.getString("layout", null);
        customLayout = layout != null;
        reset();
    }

    public void reset() {
        this.boardWidth = TableGame.clamp(boardWidth, 6, 20);
        this.boardHeight = TableGame.clamp(boardHeight, 6, 20);
        // Suicide variants always require capturing.
        if (suicide) {
            captureRequired = 1;
        }
        // once a rule is 0 (or capture is not required) all following rules are cleared
        boolean removedAll = captureRequired == 0;
        // Rules 1 and 2 exclude rule 5 and the reverse, and none is allowed without repeatCapture.
        // Whichever kind appears first blocks the other kind for the remaining entries.
        boolean rules12Blocked = !repeatCapture;
        boolean rule5Blocked = rules12Blocked;
        for (int i = 0; i < 4; i++) {
            if (removedAll) {
                captureRules[i] = 0;
                continue;
            }
            // Example with repeatCapture on and rules {1,5,2,0}: rule 1 is kept and blocks 5, so
            // the 5 becomes 0 and the later entries are cleared, giving {1,0,0,0}.
            if (captureRules[i] == 5) {
                if (rule5Blocked) {
                    captureRules[i] = 0;
                } else {
                    rules12Blocked = true;
                }
            } else if (captureRules[i] == 1 || captureRules[i] == 2) {
                if (rules12Blocked) {
                    captureRules[i] = 0;
                } else {
                    rule5Blocked = true;
                }
            }
            // Codes other than 0, 1, 2 and 5 pass through unchanged; a 0, whether original or just
            // cleared, ends the list.
            if (captureRules[i] == 0) {
                removedAll = true;
            }
        }
    }
}
