/*
 * Creates readers and writers using the first encoding name in enc that the runtime accepts,
 * trying the UTF-8 spellings before ISO-8859-1. The accepted name is cached in a static field
 * shared by both methods, so later calls skip the search. If the cached name fails, or no name is
 * accepted, the platform default charset is used.
 */
package com.syretec.server.misc;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class UTF8Funs {

    /**
     * Tried in order; the first name the OutputStreamWriter or InputStreamReader constructor
     * accepts is remembered in acceptedEncoding.
     */
    private static String[] enc = {"UTF8", "UTF-8", "ISO8859_1", "ISO-8859-1"};

    private static String acceptedEncoding = null;

    public static OutputStreamWriter getUTF8Writer(OutputStream out) {
        OutputStreamWriter writer;

        if (acceptedEncoding != null) {
            try {
                return new OutputStreamWriter(out, acceptedEncoding);
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            for (int i = 0; i < enc.length; i++) {
                try {
                    writer = new OutputStreamWriter(out, enc[i]);
                    acceptedEncoding = enc[i];
                    return writer;
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return new OutputStreamWriter(out);
    }

    public static InputStreamReader getUTF8Reader(InputStream in) {
        InputStreamReader reader;

        if (acceptedEncoding != null) {
            try {
                return new InputStreamReader(in, acceptedEncoding);
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            for (int i = 0; i < enc.length; i++) {
                try {
                    reader = new InputStreamReader(in, enc[i]);
                    acceptedEncoding = enc[i];
                    return reader;
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return new InputStreamReader(in);
    }
}
