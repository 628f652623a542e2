/*
 * Wraps an input stream so that reads, skips and available() stop at a per-request byte budget,
 * while every byte also draws on a shared TransferLimit that paces throughput. The constructor
 * sets the budget to defLimit. markRequestLimit narrows it for the next request from what is left,
 * resetRequestLimit restores it, and skipLimit drains the unread rest. Once taken reaches limit,
 * reads return -1 and skip returns 0.
 */
package com.syretec.server.misc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {

    private final TransferLimit transferLimit;

    private final int defLimit;

    /**
     * Bytes allowed since the last mark or reset; taken counts what has been consumed against it.
     */
    private int limit;

    private int taken;

    public LimitedInputStream(InputStream in,
                              TransferLimit transferLimit,
                              int defLimit) {
        super(in);
        this.transferLimit = transferLimit;
        this.limit = this.defLimit = defLimit;
    }

    public void resetRequestLimit() {
        limit = defLimit;
        taken = 0;
    }

    /**
     * Subtracts what was consumed from the budget, then caps it at requestLimit unless that is -1;
     * e.g. limit 10000, taken 300 and requestLimit 500 give limit 500 and taken 0.
     */
    public void markRequestLimit(int requestLimit) {
        limit -= taken;
        taken = 0;
        if (requestLimit != -1 && limit > requestLimit) {
            limit = requestLimit;
        }
    }

    public int taken() {
        return taken;
    }

    /**
     * Skips the bytes remaining up to the request limit.
     */
    public void skipLimit() throws IOException {
        if (taken < limit) {
            skip(limit - taken);
        }
    }

    public int read() throws IOException {
        if (taken == limit) {
            return -1;
        }

        // The one-byte grant is used up even when the read then reports end of stream, because
        // taken only grows for a returned byte.
        if (transferLimit.take(1) == 0) {
            throw new IOException("interrupted");
        }
        int n = in.read();
        if (n >= 0) {
            taken++;
        }
        return n;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (taken == limit) {
            return -1;
        }

        // Trims the request to the budget left before asking the pacer, which may trim it further;
        // a zero grant is reported as an IOException.
        if (taken + len > limit) {
            len = limit - taken;
        }
        len = transferLimit.take(len);
        if (len == 0) {
            throw new IOException("interrupted");
        }
        int n = in.read(b, off, len);
        if (n > 0) {
            taken += n;
        }
        return n;
    }

    /**
     * Caps what the wrapped stream reports at the bytes left in the budget when limit is not -1.
     */
    public int available() throws IOException {
        int n = in.available();
        if (limit != -1 && n > limit - taken) {
            n = limit - taken;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        if (taken == limit) {
            return 0;
        }

        // Keeps only the low 31 bits so the count fits a non-negative int.
        int i = (int) (n & 0x7FFFFFFF);
        if (taken + i > limit) {
            i = limit - taken;
        }
        i = transferLimit.take(i);
        if (i == 0) {
            throw new IOException("interrupted");
        }
        i = (int) in.skip(i);
        if (i > 0) {
            taken += i;
        }
        return i;
    }
}
