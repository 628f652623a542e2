/*
 * Controls one minesweeper session: it owns a MinesweeperBoardGame as its context, builds the
 * options view and the BoardPanel, and routes clicks from the panel through playMove into board
 * changes and outgoing moves. The context's lastMove selects a phase: MODE_PLAY for laying down
 * mines and MODE_FLAG for shuffling with the ControlPanel. updateButtons, showResult, joinSeat and
 * canMakeMove each branch on that phase. A sent move sets the dirty flag, which keeps the phase
 * buttons disabled until onMoveAccepted clears it.
 */
package com.syretec.gamesnchat.minesweeper;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GameState;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.gamesnchat.game.SeqMismatchException;
import com.syretec.javux.wings.WingButton;
import com.syretec.javux.wings.WingPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

/**
 * Minesweeper game controller.
 */
public class MinesweeperGame extends GameSessionBase {
    /**
     * Created the first time the shuffle phase is shown and reused after that.
     */
    private ControlPanel controlPanel;

    public MinesweeperGame(GamesManager gamesManager, String gameId, String gameRoomId, boolean initState) {
        // The board built here becomes the context that getBoard casts back.
        super(gamesManager, new MinesweeperBoardGame(gameId, gameRoomId, initState, false));
    }

    protected final MinesweeperBoardGame getBoard() {
        return (MinesweeperBoardGame)context;
    }

    @Override
    public String getTitle() {
        return getLang().get("Minesweeper");
    }

    @Override
    public GameOptionsPanel createWaitingView() {
        return new MinesweeperOptionsPanel(this);
    }

    @Override
    public GameBoardComponent createBoardCanvas() {
        return new BoardPanel(this);
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    public boolean supportsRestart() {
        return true;
    }

    @Override
    public String getPlayerName(int position) {
        // position is 1-based, so seat 1 reads players[0]; an occupied seat shows the player's
        // rank and an empty one shows "--".
        if (getBoard().players[position - 1].isOccupied()) {
            return String.valueOf(getBoard().players[position - 1].rank);
        }
        return "--";
    }

    @Override
    protected void updateButtons() {
        // Draw offers defer to the base class first. In the mine-laying phase the button enables
        // only when no sent move is still unacknowledged and the game has zero mines or minesLeft
        // has reached 0; in the shuffle phase only the dirty flag matters.
        if (isDrawOffered()) {
            super.updateButtons();
        } else if (context.isPlaying() && context.isSeated() && context.lastMove == MinesweeperBoardGame.MODE_PLAY) {
            // Laying down the mines.
            view.setButtonsEnabled(!dirty && (getBoard().settings.mines == 0 || getBoard().minesLeft == 0), false);
        } else if (context.isPlaying() && context.isSeated() && context.lastMove == MinesweeperBoardGame.MODE_FLAG) {
            // Shuffling the board.
            view.setButtonsEnabled(!dirty, false);
        } else {
            super.updateButtons();
        }
    }

    @Override
    protected void showResult() {
        if (context.isPlaying()) {
            // The hint shows mines minus flags: minesLeft 10 and flagsPlaced 3 display 7.
            view.setHint(getLang().get("Mines: ??1", String.valueOf(getBoard().minesLeft - getBoard().flagsPlaced)));
        } else {
            view.setHint(null);
        }
        if (context.isPlaying() && context.isSeated() && context.lastMove == MinesweeperBoardGame.MODE_FLAG) {
            if (controlPanel == null) {
                controlPanel = new ControlPanel(this);
            }
            view.setExtraComponent(controlPanel);
        } else {
            view.setExtraComponent(null);
        }
        // The prompt follows the same priority as updateButtons: draw offers first, then the
        // shuffle and mine-laying phases for a seated player.
        if (isDrawOffered()) {
            super.showResult();
        } else if (context.isPlaying() && context.isSeated() && context.lastMove == MinesweeperBoardGame.MODE_FLAG) {
            view.showMessage(getLang().get("Shuffle the board"), getLang().get("Done"), null);
        } else if (context.isPlaying() && context.isSeated() && context.lastMove == MinesweeperBoardGame.MODE_PLAY) {
            view.showMessage(getLang().get("Lay down the mines"), getLang().get("Done"), null);
        } else {
            super.showResult();
        }
    }

    @Override
    public void joinSeat(int position) {
        // In the two setup phases joining skips the base seat logic and finishes the phase
        // instead: mine-laying switches the board to mark mode locally, and shuffling switches to
        // replay mode and sends the resulting move text.
        if (context.isPlaying() && context.lastMove == MinesweeperBoardGame.MODE_PLAY) {
            getBoard().enterMarkMode();
            updateViews();
        } else if (context.isPlaying() && context.lastMove == MinesweeperBoardGame.MODE_FLAG) {
            getBoard().enterReplayMode();
            messageHandler.sendMove(context.getMoveText(), false);
            updateViews();
        } else {
            super.joinSeat(position);
        }
    }

    @Override
    public boolean canMakeMove() {
        // During mine-laying, moves are allowed whatever super.canMakeMove() returns.
        return context.lastMove == MinesweeperBoardGame.MODE_PLAY || super.canMakeMove();
    }

    @Override
    public void createGame(int userId, int opponentId) {
        // The board is reset before the base class creates the game.
        getBoard().resetBoard();
        super.createGame(userId, opponentId);
    }

    @Override
    public void advanceState() {
        // Only a board that is accepting input is reset before advancing.
        if (context.isAcceptingInput()) {
            getBoard().resetBoard();
        }
        super.advanceState();
    }

    @Override
    public void restoreState(GameState savedState, boolean lastState) {
        // newGame runs after the base restore, and the views refresh last.
        super.restoreState(savedState, lastState);
        getBoard().newGame();
        updateViews();
    }

    @Override
    public void onReconnect() {
        super.onReconnect();
        if (context.isAcceptingInput()) {
            getBoard().newGame();
        }
        updateViews();
    }

    /**
     * Applies a move from another client and refreshes; a SeqMismatchException from the board
     * propagates to the caller.
     */
    public void receiveMove(String gameId, String gameRoomId) throws SeqMismatchException {
        context.receiveMove(gameId, gameRoomId);
        updateViews();
    }

    public void onMoveAccepted(String gameId) throws SeqMismatchException {
        // Passes no room id, and clears dirty so updateButtons can enable the phase buttons again.
        context.receiveMove(gameId, null);
        setDirty(false);
        updateViews();
    }

    @Override
    public void onPlayerInfo(String gameId, int player) throws SeqMismatchException {
        getBoard().restoreState(gameId, player);
        updateViews();
    }

    /**
     * Receives (column, row) from BoardPanel's cellAt as row and col. In the play phase a left
     * click commits the cell and always sends a move, while other buttons click the cell and send
     * only once isMoveComplete reports a full move. Each sent move sets dirty until
     * onMoveAccepted.
     */
    public void playMove(int row, int col, boolean leftButton) {
        MinesweeperBoardGame board = getBoard();
        if (board.isPlayPhase()) {
            if (leftButton) {
                if (!board.canPlace(row, col, board.currentSeat)) {
                    return;
                }
                board.commitCell(row, col);
                messageHandler.sendMove(board.getMoveText(), false);
                setDirty(true);
            } else {
                if (!board.isPlaceable(row, col, board.currentSeat)) {
                    return;
                }
                board.clickCell(row, col);
                if (board.isMoveComplete()) {
                    messageHandler.sendMove(board.getMoveText(), false);
                    setDirty(true);
                }
            }
        } else {
            // Outside the play phase any button toggles a mine, gated by isPlaceable. Rejected cells
            // return without a refresh.
            if (!board.isPlaceable(row, col, board.currentSeat)) {
                return;
            }
            board.toggleMark(row, col, board.currentSeat);
        }
        updateViews();
    }

    // Buttons that shift, rotate and mirror the board
    public static class ControlPanel extends WingPanel {
        private WingButton leftButton, rightButton, upButton, downButton, rotateLeftButton,
                            rotateRightButton, mirrorHButton, mirrorVButton;

        private final MinesweeperGame game;

        ControlPanel(MinesweeperGame game) {
            this.game = game;
            setLayout(new GridLayout(2, 0, 0, 0));

            add(leftButton = new WingButton());
            leftButton.setStyleId("minesweeper.left");

            add(rightButton = new WingButton());
            rightButton.setStyleId("minesweeper.right");

            add(upButton = new WingButton());
            upButton.setStyleId("minesweeper.up");

            add(downButton = new WingButton());
            downButton.setStyleId("minesweeper.down");

            add(rotateLeftButton = new WingButton());
            rotateLeftButton.setStyleId("minesweeper.rotL");

            add(rotateRightButton = new WingButton());
            rotateRightButton.setStyleId("minesweeper.rotR");

            add(mirrorHButton = new WingButton());
            mirrorHButton.setStyleId("minesweeper.mirH");

            add(mirrorVButton = new WingButton());
            mirrorVButton.setStyleId("minesweeper.mirV");
        }

        public void wingProcessActionEvent(ActionEvent event) {
            Object source = event.getSource();
            // The source maps to codes 0 to 7 in the order left, right, up, down, rotate left,
            // rotate right, mirror H, mirror V, and any other source gives -1. The code is
            // appended to the board's move and the view refreshed; nothing is sent from here.
            int direction = source == leftButton ? 0 :
                            source == rightButton ? 1 :
                            source == upButton ? 2 :
                            source == downButton ? 3 :
                            source == rotateLeftButton ? 4 :
                            source == rotateRightButton ? 5 :
                            source == mirrorHButton ? 6 :
                            source == mirrorVButton ? 7 :
                            -1;
            game.getBoard().appendMove(direction);
            game.updateViews();
        }
    }
}
