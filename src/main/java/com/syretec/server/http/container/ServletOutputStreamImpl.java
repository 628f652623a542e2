/*
 * Buffers servlet output in memory up to the response's buffer size and calls the response's
 * flushBuffer whenever the buffer would overflow, while written counts every byte accepted,
 * flushed or not.
 */
package com.syretec.server.http.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class ServletOutputStreamImpl extends ServletOutputStream {

  ResponseImpl response;
  ByteArrayOutputStream bos;
  int written;
  int size;

  public ServletOutputStreamImpl(ResponseImpl resp) {
    this.response = resp;
    this.written = 0;
    this.size = resp.bufferSize;
    this.bos = new ByteArrayOutputStream(this.size);
  }

  public void write(int b) throws IOException {
    if (this.bos.size() >= this.size) {
      response.flushBuffer();
    }
    this.bos.write(b);
    this.written += 1;
  }

  public void write(byte[] b, int s, int l) throws IOException {
    int size2, ptr = s, len = l;
    // The loop ends only if response.flushBuffer() empties bos; for example, with size 8, 5 bytes
    // held and 10 to write, 3 bytes fill the buffer, it is flushed, and the last 7 fit.
    while ((size2 = bos.size()) + len > size) {
      int leave = size - size2;	// leave at last part
      bos.write(b, ptr, leave);	// write before flush
      ptr += leave;	// rest part
      len -= leave;	// rest length
      response.flushBuffer(); // flush and retry
    }
    bos.write(b, ptr, len);	// write tail
    written += l;
  }
}
