package com.syretec.server.http.container;

import com.syretec.server.misc.LimitedInputStream;
import com.syretec.server.misc.TransferLimit;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * servlet input stream reading through a transfer limited stream
 */
public class ServletInputStreamImpl extends ServletInputStream {
  private final LimitedInputStream input;

  public ServletInputStreamImpl(InputStream stream, TransferLimit limit, int initialLimit) {
    input = new LimitedInputStream(stream, limit, initialLimit);
  }

  public void updateRequestLimit(int limit) {
    // -1 leaves the current limit unchanged; either way the head read so far no longer counts as
    // taken, so a request without a body keeps the connection alive.
    input.markRequestLimit(limit);
  }

  public int taken() {
    return input.taken();
  }

  public void skipLimit() throws IOException {
    input.skipLimit();
  }

  public int read() throws IOException {
    return input.read();
  }

  public int read(byte [] data, int offset, int maxlen) throws IOException {
    return input.read(data, offset, maxlen);
  }

  public int available() throws IOException {
    return input.available();
  }

  public void close() throws IOException {
    input.close();
  }
}
