package com.syretec.gamesnchat.game;

/**
 * Represents the current state of a slot at a game table.
 *
 */
public class PlayerSlot
{
    /** User name. */
    public String userName;

    /** Player alias. */
    public String alias;

    /** Time left on player's clock, in seconds. */
    public int clockSeconds;

    /** Time on bank, in seconds. */
    public int bankSeconds;

    /** Indicates timer stopped. */
    public boolean stopped;

    /** Indicates seat has confirmed game start, or played. */
    public boolean ready;

    /** Indicates player is away from table. */
    public boolean away;

    /** Indicates a player is flagged. */
    public boolean flagged;

    /** Player rank. */
    public int rank;

    /** Time when current clock expires. */
    public long clockDeadline;

    /** Time when current bank expires. */
    public long bankDeadline;

    /**
     * Resets the seat.
     */
    public final void reset()
    {
        // Clear all data.
        userName = null;
        // alias is not cleared by reset.
        rank = 0;
        bankSeconds = 0;
        clockSeconds = 0;
        // Zero deadlines make updateClock and updateBank return early until startClock or
        // startBank sets a new deadline.
        bankDeadline = 0;
        clockDeadline = 0;
        flagged = false;
        away = false;
        ready = false;
        stopped = false;
    }

    /**
     * Determines if the seat is occupied.
     * @return True if occupied, false otherwise.
     */
    public final boolean isOccupied()
    {
        // Occupancy depends only on userName, so the other fields can still hold values from an
        // earlier player until reset runs.
        return userName != null;
    }

    /**
     * Determines if the seat is occupied and in ready state.
     * @return True if occupied and ready, false otherwise.
     */
    public final boolean isReady()
    {
        // ready alone can be set on a seat with no user; this check needs both.
        return isOccupied() && ready;
    }

    /**
     * Starts the clock.
     * @param time Current time, in milliseconds.
     */
    public final void startClock(long time)
    {
        // Set the deadline.
        clockDeadline = time + clockSeconds * 1000;
    }

    /**
     * Updates the clock value to the seconds remaining.
     * @param time Current time, in milliseconds.
     */
    public final void updateClock(long time)
    {
        // Make sure a deadline exists.
        if(clockDeadline <= 0)
            return;

        // Determine seconds on clock.
        clockSeconds = (int)((clockDeadline - time + 999) / 1000);

        // Check for no time.
        if(clockSeconds < 0)
            clockSeconds = 0;
    }

    /**
     * Immediately stops the clock.
     * @param time Current time, in milliseconds.
     */
    public final void stopClock(long time)
    {
        // Update the clock.
        updateClock(time);

        // Clear deadline.
        clockDeadline = 0;
    }

    /**
     * Starts the bank clock.
     * @param time Current time, in milliseconds.
     */
    public final void startBank(long time)
    {
        // Set the deadline.
        bankDeadline = time + bankSeconds * 1000;
    }

    /**
     * Updates the bank value to the seconds remaining.
     * @param time Current time, in milliseconds.
     */
    public final void updateBank(long time)
    {
        // Make sure a deadline exists.
        if(bankDeadline <= 0)
            return;

        // Determine seconds on bank clock.
        bankSeconds = (int)((bankDeadline - time + 999) / 1000);

        // Check for no time.
        if(bankSeconds < 0)
            bankSeconds = 0;
    }

    /**
     * Immediately stops the bank clock.
     * @param time Current time, in milliseconds.
     */
    public final void stopBank(long time)
    {
        // Update the bank clock.
        updateBank(time);

        // Clear deadline.
        bankDeadline = 0;
    }
}
