/*
 * Paces every byte written to the wrapped stream through a TransferLimit, blocking inside take
 * until the limiter grants room.
 */
package com.syretec.server.misc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LimitedOutputStream extends FilterOutputStream {

    private final TransferLimit transferLimit;

    public LimitedOutputStream(OutputStream out,
                               TransferLimit transferLimit) {
        super(out);
        this.transferLimit = transferLimit;
    }

    public void write(int b) throws IOException {
        if (transferLimit.take(1) == 0) {
            throw new IOException("interrupted");
        }
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // A grant can be smaller than len, so the array goes out in granted chunks, advancing off
        // and shrinking len until all is sent; e.g. len 3000 with grants of 1000 gives three
        // writes.
        while (len > 0) {
            int tc = transferLimit.take(len);
            if (tc == 0) {
                throw new IOException("interrupted");
            }
            out.write(b, off, tc);
            len -= tc;
            off += tc;
        }
    }
}
