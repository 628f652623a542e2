/*
 * Rations bytes per one-second window. take blocks until the current window has room and grants at
 * most what remains of limit. When a parent is set, take also draws the grant from the parent
 * through tryTake, so children share the parent's budget. The parent never blocks in tryTake: it
 * returns 0 when its window is spent, counts those refusals in zeros, and divides the next
 * window's periodLimit by them. close wakes waiting callers so they fail with "closed".
 */
package com.syretec.server.misc;

import java.io.IOException;

public class TransferLimit {

    private final TransferLimit parent;

    private final int limit;

    private int taken;

    private long start;

    private boolean closed;

    /**
     * Refusals in the current window; limit / zeros becomes the next periodLimit, e.g. limit 1000
     * with four refusals gives 250.
     */
    private int zeros;

    private int periodLimit;

    private TransferLimit lastTrimmedUser;

    public TransferLimit(int limit, TransferLimit parent) {
        this.limit = limit;
        this.parent = parent;
        reset();
    }

    private void reset() {
        periodLimit = limit;
        taken = 0;
        zeros = 0;
        closed = false;
    }

    private synchronized int tryTake(TransferLimit user, int trylen) {
        long ctime;

        if (taken == 0) {
            start = System.currentTimeMillis();
        }
        if (taken == limit) {
            ctime = System.currentTimeMillis();
            if (ctime - start > 1000) {
                taken = 0;
                periodLimit = zeros == 0 ? limit : limit / zeros;
                zeros = 0;
                start = ctime;
            } else {
                zeros += 1;
                return 0;
            }
        }

        int tl = trylen;

        if (tl > periodLimit) {
            tl = periodLimit;
        }

        if (tl > limit - taken) {
            if (taken > 0) {
                ctime = System.currentTimeMillis();
                if (ctime - start > 1000) {
                    taken = 0;
                    periodLimit = limit;
                    zeros = 0;
                    start = ctime;
                    if (tl > limit) {
                        tl = limit;
                    }
                } else {
                    tl = limit - taken;
                }
            } else {
                tl = limit;
            }
        }

        if (tl < trylen) {
            // A trimmed request from a different child only records that child. A repeat from the
            // same child is refused while periodLimit is below limit and the request would not fit
            // as asked.
            if (user != lastTrimmedUser) {
                lastTrimmedUser = user;
            } else if (periodLimit < limit && (trylen >= periodLimit || trylen >= limit - taken)) {
                return 0;
            }
        }

        taken += tl;

        return tl;
    }

    public synchronized int take(int trylen) throws IOException {
        long ctime;

        if (taken == 0) {
            start = System.currentTimeMillis();
        }
        // wait releases the monitor and ends early on close's notifyAll; once more than a second
        // has passed since start, the window is reopened.
        while (taken == limit) {
            ctime = start + 1000 - System.currentTimeMillis();
            if (ctime > 0) {
                try {
                    wait(ctime);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (closed) {
                throw new IOException("closed");
            }
            ctime = System.currentTimeMillis();
            if (ctime - start > 1000) {
                taken = 0;
                start = ctime;
            }
        }

        int tl = trylen;
        // Caps the grant at the room left in this window: with limit 1000, taken 800 and trylen
        // 500 it gives 200, unless more than a second has passed, when the window restarts and it
        // gives 500.
        if (tl > limit - taken) {
            if (taken > 0) {
                ctime = System.currentTimeMillis();
                if (ctime - start > 1000) {
                    taken = 0;
                    start = ctime;
                    if (tl > limit) {
                        tl = limit;
                    }
                } else {
                    tl = limit - taken;
                }
            } else {
                tl = limit;
            }
        }

        if (parent != null) {
            int parenttl;

            // Retries the parent every 1234 ms until it grants something; the parent's grant can
            // only shrink tl.
            while ((parenttl = parent.tryTake(this, tl)) == 0) {
                try {
                    wait(1234);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
                if (closed) {
                    throw new IOException("closed");
                }
            }
            if (tl > parenttl) {
                tl = parenttl;
            }
        }

        taken += tl;

        return tl;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
