/*
 * Ties the generic game session to the Battleships rules object, which getRules exposes as
 * BattleshipsGame2. It supplies the settings panel and the board panel, and it routes ship
 * placement, ship removal and firing to the rules, refreshing the views afterwards. Moves from the
 * network and board snapshots go to the rules the same way. The dirty flag is set after a local
 * shot is sent and cleared when a move is accepted or a snapshot is loaded. While it is set, the
 * setup-phase buttons stay disabled.
 */
package com.syretec.gamesnchat.battleships;

import com.syretec.gamesnchat.game.GameBoardComponent;
import com.syretec.gamesnchat.game.GameOptionsPanel;
import com.syretec.gamesnchat.game.GameSessionBase;
import com.syretec.gamesnchat.game.GamesManager;
import com.syretec.gamesnchat.game.SeqMismatchException;

/**
 * Coordinates activities for one game instance.
 */
public class BattleshipsGame extends GameSessionBase
{
    public BattleshipsGame(GamesManager env, String gameId, String title, boolean weWillBe)
    {
        // getRules casts the inherited context field to BattleshipsGame2, so it relies on the
        // rules object passed here.
        super(env, new BattleshipsGame2(gameId, title, weWillBe, false));
    }

    public final BattleshipsGame2/*provide type-safe accessor methods*/ getRules()
    {
        return (BattleshipsGame2) context;
    }

    public String getTitle()
    {
        return getLang().get("Battleships");
    }

    public GameOptionsPanel createWaitingView() {
        return new BattleshipSettingsPanel(this);
    }

    public GameBoardComponent createBoardCanvas() {
        return new BattleBoardPanel(this);
    }

    protected void updateButtons()
    {
        // During setup the first button needs no pending move, a current player who is not yet
        // ready and all ships placed; the second needs only no pending move.
        if (getRules().isSetupPhase()) {
            view.setButtonsEnabled(
                (!dirty && getRules().isCurrentPlayerUnready() && getRules().allShipsPlaced()),
                (!dirty));
        } else {
            super.updateButtons();
        }
    }

    protected void showResult()
    {
        if (isDrawOffered()) {
            super.showResult();
        } else {
            // Outside a draw offer, a player who is not yet ready is prompted to lay out ships and
            // mines instead of being shown the result.
            if (getRules().isCurrentPlayerUnready()) {
                view.showMessage(getLang().get("Layout ships and mines."), getLang().get("Done"), null);
            } else {
                super.showResult();
            }
        }
    }

    public void joinSeat(int index)
    {
        // In the setup phase, taking a seat sends the current layout as a move; the seat index is
        // not used on this path.
        if (getRules().isSetupPhase()) {
            messageHandler.sendMove(getRules().getMoveText(), false);
            this.updateViews();
        } else {
            super.joinSeat(index);
        }
    }

    public void removeShipAt(int x, int y)
    {
        getRules().clearShipAt(x, y);
        this.updateViews();
    }

    public void placeShip(int x, int y, int direction, int length)
    {
        getRules().placeShip(x, y, context.currentSeat, direction, length);
        this.updateViews();
    }

    public void fireAt(int x, int y, int seat, int turns)
    {
        // A SeqMismatchException from recordMove is swallowed. In that case nothing is sent, the
        // dirty flag stays as it was and the views are not refreshed.
        try {
            getRules().recordMove(x, y, seat, turns);
            messageHandler.sendMove(getRules().getMoveText(), false);
            this.setDirty(true);
            this.updateViews();
        } catch (SeqMismatchException smx) {
            // ignored
        }
    }

    public void onMoveAccepted(String player) throws SeqMismatchException
    {
        getRules().receiveMove(player, getUserId());

        this.setDirty(false);

        this.updateViews();
    }

    public void receiveMove(String player, String errText) throws SeqMismatchException
    {
        // Unlike onMoveAccepted, this leaves the dirty flag unchanged.
        getRules().receiveMove(player, errText);

        this.updateViews();
    }

    public void onPlayerInfo(String boardImage, int seqNo) throws SeqMismatchException
    {
        getRules().loadSnapshot(boardImage);

        this.setDirty(false);

        this.updateViews();
    }
}
