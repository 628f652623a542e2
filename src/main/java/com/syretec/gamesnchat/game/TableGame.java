/*
 * Keeps the seat, turn and clock bookkeeping shared by table games, leaving board handling, moves
 * and state copying to subclasses through abstract methods. Seats are 1-based indices into
 * players. currentSeat is the local user's seat or a SEAT_ sentinel, while lastMove holds the seat
 * to move or a phase code such as PHASE_WAIT_BASE + seat or PHASE_ALL_READY. Mutating methods
 * record changes with markDirty for callers to read with consumeDirty. Play starts through
 * readyPlayer and beginPlay, removals pass through queueSeatRemoval, setSeatMask and
 * startSeatTurn, and updateClocks then makes running clocks follow the turn.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.proptree.PropTree;
import com.syretec.jj.StringCodec;

public abstract class TableGame extends GameState2 {
    /**
     * Both values exceed the seat count of any table under 900 seats, so the 1..players.length
     * range checks in isSeated, rotateSeats, removePlayer and kickPlayer treat them as no seat.
     */
    public static final int SEAT_NONE = 901, SEAT_SPECTATOR = 900;

    // Turn phases:
    public static final int PHASE_SEAT_BASE = 300;
    /**
     * During a seat-turn phase lastMove is this base plus the seat, e.g. 302 for seat 2; exactly
     * 300 means no seat was found.
     */
    public static final int PHASE_WAIT_BASE = PHASE_SEAT_BASE;
    public static final int PHASE_ALL_READY = 200, PHASE_PREPARE = 100, PHASE_REVEAL = 101, PHASE_SCORE = 102;
    /**
     * drawOffered moves from TURN_NONE to TURN_ACTIVE to TURN_PASSED under setTurnMode;
     * STATE_IDLE2 and STATE_ACTIVE are values of state that share the same numbers.
     */
    public static final int TURN_NONE = 0, STATE_IDLE2 = 0, TURN_ACTIVE = 1, STATE_ACTIVE = 1,
            TURN_PASSED = 2;

    // Dirty flags:
    public static final int DIRTY_MISC = 0x0010, DIRTY_TIMERS = 0x0020, DIRTY_BOARD = DIRTY_MISC | DIRTY_TIMERS,
            DIRTY_FLAGS = 0x0040,
            DIRTY_HAND = 0x0080, DIRTY_CLOCK = 0x1000, DIRTY_SCORE = 0x2000,
            DIRTY_MASK_HIGH = DIRTY_CLOCK | DIRTY_SCORE,
            // Seating changes:
            DIRTY_ROUND = 0x0100, DIRTY_PLAYERS = 0x0400, DIRTY_TABLE = 0x0800,
            DIRTY_MASK_SEATS = 0x0F00,
            DIRTY_MASK_MIXED = DIRTY_SCORE | DIRTY_TABLE, DIRTY_ALL = 0xFFFF;
    
    /**
     * gameTime starts at DEFAULT_CLOCK (480) and seeds each seat's clockSeconds; DEFAULT_TIMEOUT
     * (120) seeds bankSeconds.
     */
    public static final int DEFAULT_TIMEOUT = 120, DEFAULT_CLOCK = 20 * 24;
    
    /**
     * Static and not final, so changing it alters the base used by appendBase26 for every
     * instance.
     */
    public static int ALPHABET_RADIX = 26;
    
    /**
     * The local user's 1-based seat, or SEAT_NONE or SEAT_SPECTATOR.
     */
    public int currentSeat;
    protected int dirtyFlags;
    
    /**
     * Server-side time limit in seconds, set by the game sessions.
     */
    public int timeLimit;
    
    /**
     * Constructor
     */
    public TableGame(int playerCount, String gameId, String ownerId,
            boolean loggedIn, boolean wantPlayer) {
        super(playerCount);
        
        gameTime = DEFAULT_CLOCK;
        this.gameId = gameId;
        this.ownerId = ownerId;
        this.players = new PlayerSlot[playerCount];
        for (int i = 0; i < playerCount; i++)
            this.players[i] = new PlayerSlot();
        this.drawOffered = 0;
        this.lastMove = 0;
        
        // A user not logged in starts in STATE_ACTIVE and a logged-in one in STATE_IDLE2.
        this.state = loggedIn ? STATE_IDLE2 : STATE_ACTIVE;
        // wantPlayer starts the local user as a spectator, otherwise with no seat.
        this.currentSeat = wantPlayer ? SEAT_SPECTATOR : SEAT_NONE;
        
        dirtyFlags = 0;
    } // TableGame constructor
    
    
    /**
     * The source's gameId is stored as optionId before the subclass copies the rest in applyState.
     * Only when loading is the board marked and notifyChanged called; misc, hand and player bits
     * are marked in every case.
     */
    public void restoreState(GameState source, boolean loading) {
        this.optionId = source.gameId;
        applyState(source);
        if (loading) {
            markDirty(DIRTY_BOARD);
            notifyChanged();
        }
        markDirty(DIRTY_MISC | DIRTY_HAND | DIRTY_PLAYERS);
    } // restoreState()


    /**
     * Mark pieces of the game that have been changed.
     */
    public void markDirty(int flags) { dirtyFlags |= flags; }

    /**
     * Check and clear flag in one step.
     */
    public boolean consumeDirty(int flags) {
        // Returns true if any requested bit was set and clears all of them; 0x7FFFFFFF ^ flags is
        // the complement of flags with bit 31 also cleared. Example: dirty 0x0410, consuming
        // DIRTY_PLAYERS returns true and leaves 0x0010.
        boolean result = (dirtyFlags & flags) != 0;
        dirtyFlags &= 0x7FFFFFFF ^ flags; // Clear
        return result;
    }    

    
    public abstract GameState saveState();
    
    protected abstract void applyState(GameState source);
    
    protected abstract void notifyChanged();
    
    public abstract void receiveMove(String move, String sender) throws SeqMismatchException;
    
    public abstract String getMoveText(); 
    
    public String getHintText() { return null; }
    
    public String getDetailText() { return null; }
    

    /**
     * Retrieves a game state from the property tree
     */
    protected abstract void loadBoard(PropTree source) throws SeqMismatchException;
    
    /**
     * False while drawOffered is TURN_ACTIVE, even when lastMove is the local seat.
     */
    public final boolean isMyTurn() { return lastMove == currentSeat && drawOffered != 1; }
    
    public boolean isSeated() { return currentSeat > 0 && currentSeat <= players.length && players[currentSeat - 1].isOccupied(); }
    
    /**
     * seat must lie in 1..players.length, as there is no range check. With a time limit, a seat
     * whose clock has run down to zero counts as inactive.
     */
    public boolean isSeatActive(int seat) {
        return players[seat - 1].isOccupied()
                && (hasNoTimeLimit()
                        || players[seat - 1].clockSeconds > 0);
    } // isSeatActive()

    public boolean isCurrentSeat(int seat) { return lastMove == seat; }

    public final boolean isIdle() { return state == STATE_IDLE2; }

    public final boolean isSpectator() { return currentSeat == SEAT_SPECTATOR; }

    /**
     * True in STATE_IDLE2 or in state 9, the value finishGame sets.
     */
    public final boolean isAcceptingInput() { return state == STATE_IDLE2 || state == 9; }


    /*
     * HELPER FUNCTIONS
     */
    public static int clamp(int x, int min, int max) {
        if (x < min) return min;
        else if (x > max) return max;
        else return x;
    } // clamp()
    
    
    public int countOccupiedSeats() {
        int counter = 0;
        for (int i = 0; i < players.length; i++)
            if (players[i].isOccupied())
                counter++;
        return counter;
    } // countOccupiedSeats()
    
    
    /**
     * With a time limit every ready flag is cleared; without one, occupied seats that are not
     * stopped keep theirs, so only empty or stopped seats lose readiness.
     */
    public void clearReadyFlags() {
        for (int i = 0; i < players.length; i++)
            if (!hasNoTimeLimit() || !players[i].isOccupied()
                    || players[i].stopped)
                players[i].ready = false;
    } // clearReadyFlags()
    
    
    protected void abortIfRequested() {
        // State 5 is the value beginTurn sets; finishGame, restartWith, seatNewPlayer, rotateSeats
        // and readyPlayer all reset the round first when called while it holds.
        if (state == 5)
            resetRound();
    } // abortIfRequested()
    
    
    /**
     * Clear results of any previous round.
     */
    protected void resetRound() {
        state = STATE_ACTIVE;
        drawOffered = TURN_NONE;
        // notifyChanged runs before the per-seat reset below, with state and drawOffered already
        // reset.
        notifyChanged();
        
        // Each seat gets a clock of gameTime seconds and a bank of DEFAULT_TIMEOUT with no
        // deadline running, and loses its alias, which readyPlayer sets again at the next start.
        for (int i = 0; i < players.length; i++) {
            players[i].ready = false;
            players[i].away = false;
            players[i].clockSeconds = gameTime;
            players[i].clockDeadline = 0;
            players[i].bankSeconds = DEFAULT_TIMEOUT;
            players[i].bankDeadline = 0;
            players[i].rank = 0;
            players[i].flagged = false;
            players[i].alias = null;
        } //for
        
        markDirty(DIRTY_ALL);
    } // resetRound()
    
    
    protected void beginPlay() {
        // Seat 1 gets the first turn; updateClocks runs after lastMove is set so the running clock
        // goes to that seat.
        state = 3;
        lastMove = 1;
        markDirty(DIRTY_ALL);

        updateClocks();
    } // beginPlay()
    
    
    protected void startSeatTurn(int seatChosen) {
        beginTurn(PHASE_WAIT_BASE + seatChosen);
    } // startSeatTurn()
    
    
    /**
     * Used by startSeatTurn and by setTurnMode when every seat is away: lastMove takes a phase
     * code, state becomes 5 so abortIfRequested will reset the round, and ready flags are cleared
     * as clearReadyFlags decides.
     */
    private void beginTurn(int turn) {
        lastMove = turn;
        state = 5;
        clearReadyFlags();
        markDirty(DIRTY_ALL);

        updateClocks();
    } // beginTurn()
    
    
    public boolean canRevertFor(String sender) {
        // findPlayerIndex gives 0 when sender has no seat. A revert needs a result state and a
        // seat whose alias matches sender. lastMove must not be PHASE_WAIT_BASE, PHASE_ALL_READY
        // or this seat's own wait phase.
        int loc = findPlayerIndex(sender);
        if (loc == 0)
            return false;
        if (!isResult())
            return false;
        return players[loc - 1].alias.equals(sender)
                && lastMove != PHASE_WAIT_BASE
                && lastMove != PHASE_ALL_READY
                && lastMove != PHASE_WAIT_BASE + loc;
    } // canRevertFor()
    
    
    protected int nextOccupiedSeat(int seat) {
        // Visits each seat once starting after seat and wrapping, so the starting seat is checked
        // last; e.g. with 4 seats, starting from seat 4 the order is 1, 2, 3, 4. A start of 0
        // begins at seat 1, and 0 is returned if isReady() holds for no seat.
        for (int i = 0; i < players.length; i++) {
            seat = (seat % players.length) + 1; // cycle to next seat
            if (players[seat - 1].isReady())
                return seat;
        } //for
        return 0;
    } // nextOccupiedSeat()
    
    
    protected void advanceSeat() {
        // The turn moves first, then away marks and drawOffered are cleared, so updateClocks runs
        // against the new seat with no active mode.
        lastMove = nextOccupiedSeat(lastMove);
        
        // Clear away status for everyone
        for (int i = 0; i < players.length; i++)
            players[i].away = false;
        drawOffered = TURN_NONE;
        
        markDirty(DIRTY_CLOCK | DIRTY_TABLE | DIRTY_PLAYERS);
        updateClocks();
    } // advanceSeat()
    
    
    public void updateClocks() {
        if (hasNoTimeLimit()) return;

        long nowMillis = System.currentTimeMillis();
        boolean running = isPlaying();
        for (int i = 0; i < players.length; i++) {
            // A clock runs only while playing and isReady() holds, and then for the current seat
            // outside TURN_ACTIVE mode, or in TURN_ACTIVE mode for each seat not marked away.
            // clockDeadline 0 means not running, so a running clock is not restarted and a stopped
            // one is not stopped again; players are marked dirty only on a change.
            if (running && players[i].isReady()
                    && (drawOffered != TURN_ACTIVE && isCurrentSeat(i + 1)
                            || drawOffered == TURN_ACTIVE && !players[i].away)) {
                if (players[i].clockDeadline == 0) {
                    players[i].startClock(nowMillis);
                    markDirty(DIRTY_PLAYERS);
                }
            } else {
                if (players[i].clockDeadline > 0) {
                    players[i].stopClock(nowMillis);
                    markDirty(DIRTY_PLAYERS);
                }
            } //if
        } //for
    } // updateClocks()


    public void finishGame() {
        // A pending state-5 round is reset before state becomes 9.
        abortIfRequested();
        state = 9;
        markDirty(DIRTY_CLOCK | DIRTY_BOARD);
    } // finishGame()
    
    
    /**
     * Returns true if all players except the specified one are ready to continue.
     */
    public boolean allOthersReady(int seat) {
        // Empty seats are ignored, so the result is also true when no other seat is occupied; a
        // seat outside 1..players.length checks every occupied seat.
        boolean allReady = true;
        for (int i = 0; i < players.length; i++) {
            if (i + 1 != seat && players[i].isOccupied() && !players[i].ready)
                allReady = false;
        } //for
        return allReady;
    } // allOthersReady()
    
    
    /**
     * Ready flags and clocks return to their start values while banks are left as they are, and
     * state goes back to STATE_ACTIVE.
     */
    public void restartWith(String options) {
        abortIfRequested();
        clearReadyFlags();
        for (int i = 0; i < players.length; i++)
            players[i].clockSeconds = gameTime;

        state = STATE_ACTIVE;
        markDirty(DIRTY_MASK_SEATS | DIRTY_BOARD);
    } // restartWith()
    
    
    public void loadFromTree(PropTree source, String myAlias) throws SeqMismatchException {
        // A tree without a "board" child is rejected before any state changes.
        PropTree lowerSource = source.getChild("board");
        if (lowerSource == null)
            throw new SeqMismatchException();
                
        loadBoard(lowerSource);

        // currentSeat is rebuilt from scratch: the last seat whose userName equals myAlias wins,
        // else SEAT_NONE. myAlias must not be null.
        currentSeat = TableGame.SEAT_NONE;
        long nowMillis = System.currentTimeMillis();
        for (int i = 0; i < players.length; i++) {
            PlayerSlot player = players[i];
            if (myAlias.equals(player.userName))
                currentSeat = i + 1;
            
            player.clockDeadline = 0;
            player.bankDeadline = 0;
            
            // Deadlines are cleared first so loaded timers restart from now: with a time limit
            // during play, non-stopped seats run their bank and the current seat its clock.
            // updateClocks below then stops any clock its rules say should not run.
            if (isPlaying() && !hasNoTimeLimit()) {
                if (!player.stopped)
                    player.startBank(nowMillis);
                if (isCurrentSeat(i + 1))
                    player.startClock(nowMillis);
            } //if
        } //for
        
        markDirty(DIRTY_ALL);
        updateClocks();
    } // loadFromTree()
    
    
    // --

    /**
     * Mark player inactive to the game
     */
    public void suspendPlayer(String playerName, int bankSeconds) {
        int aliasLoc = findPlayerIndex(playerName);
        if (aliasLoc == 0)
            return;
        
        // -1 leaves the bank as it is; any other value stops the bank and sets its remaining
        // seconds.
        if (bankSeconds != -1) {
            players[aliasLoc - 1].bankDeadline = 0;
            players[aliasLoc - 1].bankSeconds = bankSeconds;
        } //if
        players[aliasLoc - 1].stopped = true;
        
        markDirty(DIRTY_PLAYERS);
    } // suspendPlayer()

    
    /**
     * Mark player active to the game
     */
    public void resumePlayer(String playerName) throws SeqMismatchException {
        int aliasLoc = findPlayerIndex(playerName);
        if (aliasLoc == 0)
            return;
        
        players[aliasLoc - 1].stopped = false;
        if (!hasNoTimeLimit() && isPlaying()) {
            // With a time limit during play, a name for which StringCodec.hasTildePrefix is false
            // restarts its bank. Otherwise the seat goes to kickPlayer, which throws unless that
            // seat is ready.
            if (!StringCodec.hasTildePrefix(playerName)) {
                players[aliasLoc - 1].startBank(System.currentTimeMillis());
                markDirty(DIRTY_PLAYERS);
            } else
                kickPlayer(aliasLoc);
        } //if
    } // resumePlayer()
    
    
    /**
     * Seat a new player
     */
    public int seatNewPlayer(int seat, String chosenName, String myAlias) throws SeqMismatchException {
        // Find a free spot.
        for (int i = 0; seat == -1 && i < players.length; i++)
            if (!players[i].isOccupied())
                seat = i + 1;
        // seat -1 selects the lowest free seat; e.g. with seats 1 and 3 of 4 taken it gives 2.
        // With none free, seat stays -1 and fails here. Seating is refused during play or on an
        // occupied seat.
        if (seat < 1 || seat > players.length || isPlaying()
                || players[seat - 1].isOccupied())
            throw new SeqMismatchException();
        abortIfRequested();
        
        PlayerSlot player = players[seat - 1];
        player.userName = chosenName;
        // A new player starts stopped and not ready, with a full bank and clock.
        player.stopped = true;
        player.ready = false;
        player.away = false;
        player.bankSeconds = DEFAULT_TIMEOUT;
        player.bankDeadline = 0;
        player.clockSeconds = gameTime;
        player.clockDeadline = 0;
        
        clearReadyFlags();
        if (myAlias != null && myAlias.equals(chosenName))
            currentSeat = seat;
        
        markDirty(DIRTY_MASK_SEATS | DIRTY_HAND);
        return seat;
    } // seatNewPlayer()
    
    
    /**
     * Unseat player from the game
     */
    public void removePlayer(int aliasLoc) throws SeqMismatchException {
        // -1 means the local seat; if currentSeat is a sentinel, the range check below throws.
        if (aliasLoc == -1) // Meaning this player
            aliasLoc = currentSeat;
        // During play a seat that is still ready is refused here, whereas kickPlayer accepts only
        // such a seat.
        if (aliasLoc < 1 || aliasLoc > players.length || !players[aliasLoc - 1].isOccupied()
                || (isPlaying() && players[aliasLoc - 1].ready))
            throw new SeqMismatchException();

        if (aliasLoc == -1)
            aliasLoc = currentSeat;
        // Before play the slot is cleared entirely; during play only userName is dropped, leaving
        // clocks and flags in place.
        if (!isPlaying()) {
            players[aliasLoc - 1].reset();
            clearReadyFlags();
        } else
            players[aliasLoc - 1].userName = null;
        
        if (aliasLoc == currentSeat)
            currentSeat = SEAT_NONE;
        markDirty(DIRTY_MASK_SEATS | DIRTY_HAND);
    } // removePlayer()
    
    
    /**
     * Unseat player from the game
     */
    public void kickPlayer(int aliasLoc) throws SeqMismatchException {
        if (aliasLoc == -1) // Meaning this player
            aliasLoc = currentSeat;
        // Only a ready seat during play can be kicked; queueSeatRemoval with helplessly false then
        // gives the turn to the next ready seat after lastMove.
        if (aliasLoc < 1 || aliasLoc > players.length
                || !isPlaying() || !players[aliasLoc - 1].ready)
            throw new SeqMismatchException();
        
        players[aliasLoc - 1].reset();
        if (aliasLoc == currentSeat)
            currentSeat = SEAT_NONE;
        markDirty(DIRTY_ALL);
        queueSeatRemoval(aliasLoc, false);
    } // kickPlayer()
    
    
    /**
     * Unseat player from the game
     */
    public boolean leaveSeat(String alias) throws SeqMismatchException {
        // Returns false when alias has no seat. During play the turn goes to this seat's wait
        // phase (PHASE_WAIT_BASE + seat); otherwise ready flags are cleared.
        int aliasLoc = findPlayerIndex(alias);
        if (aliasLoc == 0)
            return false;
        
        players[aliasLoc - 1].reset();
        
        if (isPlaying())
            queueSeatRemoval(aliasLoc, true);
        else {
            clearReadyFlags();
            markDirty(DIRTY_MASK_SEATS);
        } //if
        return true;
    } // leaveSeat()
    
    
    public void queueSeatRemoval(int seat, boolean helplessly) {
        // Example: seat 3 gives mask 0b100, that is 4.
        int seatMask = 1 << (seat - 1);
        setSeatMask(seatMask, helplessly);
    } // queueSeatRemoval()
    
    
    /**
     * Returns the lowest 1-based seat whose bit is set, or 0 if none of the first players.length
     * bits is set.
     */
    protected int findSeatInMask(long mask) {
        for (int i = 0; i < players.length; i++) {
            if ((mask & (1 << i)) != 0)
                return i + 1;
        } //for
        return 0;
    } // findSeatInMask()
    
    
    /**
     * Clears the ready flag of the seats in the bitmask and starts the next seat's turn. If TRUE,
     * the turn goes to the first seat in the mask.
     */
    public void setSeatMask(long mask, boolean helplessly) {
        // Ready flags of the masked seats are cleared before the next seat is chosen.
        for (int i = 0; i < players.length; i++) {
            if ((mask & (1 << i)) != 0)
                players[i].ready = false;
        } //for
        
        // helplessly picks the first masked seat; otherwise the search starts from lastMove, which
        // may itself be a phase code. A result of 0 makes lastMove PHASE_WAIT_BASE.
        int seatChosen = (helplessly ? findSeatInMask(mask)
                : nextOccupiedSeat(lastMove));
        
        startSeatTurn(seatChosen);
    } // setSeatMask()
    
    
    public void rotateSeats() {
        abortIfRequested();
        
        // Moves each slot up one index, the last wrapping to the front: [A, B, C] becomes [C, A,
        // B]. currentSeat follows its slot, so 3 becomes 1, and sentinels are left alone.
        PlayerSlot tempSlot = players[players.length - 1];
        for (int i = 0; i < players.length; i++) {
            PlayerSlot tempSlot2 = players[i];
            players[i] = tempSlot;
            tempSlot = tempSlot2;
        } //for
        
        if (currentSeat > 0 && currentSeat <= players.length)
            currentSeat = currentSeat % players.length + 1;
        clearReadyFlags();
        
        markDirty(DIRTY_MASK_SEATS | DIRTY_HAND);
    } // rotateSeats()
    
    
    public void readyPlayer(int seat) throws SeqMismatchException {
        // Rejects seat 0, a game in play and, with a time limit, fewer than two occupied seats;
        // marking the same seat ready twice also throws.
        if (seat == 0 || isPlaying() || !hasNoTimeLimit() && countOccupiedSeats() < 2)
            throw new SeqMismatchException();
        abortIfRequested();
        
        if (players[seat - 1].ready)
            throw new SeqMismatchException();
        
        players[seat - 1].ready = true;
        boolean allReady = true;
        for (int i = 0; i < players.length; i++)
            if (players[i].isOccupied() && !players[i].ready)
                allReady = false;
        // Once every occupied seat is ready, play starts, except that a lone player without a time
        // limit just stays ready. Aliases are copied from userName at the start for canRevertFor
        // to compare.
        if (allReady) {
            if (hasNoTimeLimit() && countOccupiedSeats() == 1)
                return;
            
            for (int i = 0; i < players.length; i++)
                players[i].alias = players[i].userName;
            beginPlay();
        } //if
    } // readyPlayer()
    
    
    // -- --
    
    public void setTurnMode(String alias, int newDraw) throws SeqMismatchException {
        if (!isPlaying())
            throw new SeqMismatchException();
        int aliasLoc = findPlayerIndex(alias);
        if (aliasLoc == 0)
            throw new SeqMismatchException();
        
        // Only the seat whose turn it is can open TURN_ACTIVE from TURN_NONE, and it is marked
        // away at once.
        if (drawOffered == TURN_NONE) {
            if (newDraw == TURN_ACTIVE && aliasLoc == lastMove) {
                drawOffered = newDraw;
                players[aliasLoc - 1].away = true;
            } else
                throw new SeqMismatchException();
        } else if (drawOffered == TURN_ACTIVE) {
            // In TURN_ACTIVE each further TURN_ACTIVE marks that seat away, and when every ready
            // seat is away PHASE_ALL_READY begins. TURN_PASSED ends the mode, after which every
            // request throws.
            if (newDraw == TURN_ACTIVE) {
                players[aliasLoc - 1].away = true;
                // If every ready player is away, move to the all-ready phase
                boolean allAway = true;
                for (int i = 0; i < players.length; i++)
                    if (players[i].isReady() && !players[i].away)
                        allAway = false;
                if (allAway)
                    beginTurn(PHASE_ALL_READY);
            } else if (newDraw == TURN_PASSED)
                drawOffered = newDraw;
            else
                throw new SeqMismatchException();
        } else
            throw new SeqMismatchException();

        // updateClocks then stops the clock of any seat just marked away while TURN_ACTIVE holds.
        markDirty(DIRTY_MASK_HIGH | DIRTY_TABLE);
        updateClocks();
    } // setTurnMode()
    
    // -- --

    /**
     * Inserts the base-26 letters of num at the end of dest, most significant letter first.
     */
    protected int appendBase26(StringBuffer dest, int num) {
        // Digits are inserted at the original end, so each later, more significant digit lands in
        // front, with 'a' (97) as digit 0. Example: 27 gives "bb" (27 % 26 = 1, then 1). num ≤ 0
        // appends nothing and is returned as is; otherwise 0 is returned.
        final int insertAt = dest.length();
        while (num > 0) {
            dest.insert(insertAt, (char) (97 + num % ALPHABET_RADIX));
            num /= ALPHABET_RADIX;
        } //while
        return num;
    } // appendBase26()

    /**
     * Counts the seats for which isReady() holds, the same test nextOccupiedSeat uses.
     */
    public int countEligibleSeats() {
            int count = 0;
            for (int i = 0; i < players.length; i++)
                if (players[i].isReady())
                   count++;
            return count;
    } // countEligibleSeats()

} // class TableGame
