/*
 * Splits a string into tokens at any of the given delimiter characters. Unlike StringTokenizer,
 * adjacent or leading delimiters yield empty tokens, while a trailing delimiter yields none. The
 * constructor reads the first token ahead, and hasMoreTokens and nextToken read the next one only
 * after the held token has been taken.
 */
package com.syretec.gamesnchat;

import java.text.StringCharacterIterator;

public class Tokenizer {
    private String text;
    private String delimiters;
    private StringCharacterIterator characters;
    private String currentToken;

    public Tokenizer(String text, String delimiters) {
        this.text = text;
        this.delimiters = delimiters;
        this.characters = new StringCharacterIterator(text);
        this.advance(true);
    }

    // 读出下一个 token, 读到结尾时 currentToken 为 null
    private void advance(boolean fromStart) {
        this.currentToken = null;
        StringBuffer buffer = new StringBuffer(this.text.length());

        char c;
        if (fromStart) {
            c = this.text != null && this.text.length() > 0 ? this.characters.first() : '\uffff';
        } else {
            // next() steps past the delimiter that ended the previous token.
            c = this.characters.next();
        }

        if (c == '\uffff') {
            return;
        }

        // Stops at a delimiter or at the end, leaving that character as the iterator's current
        // one.
        while (c != '\uffff' && this.delimiters.indexOf(c) == -1) {
            buffer.append(c);
            c = this.characters.next();
        }

        this.currentToken = buffer.toString();
    }

    public boolean hasMoreTokens() {
        if (this.currentToken == null) {
            this.advance(false);
        }

        return this.currentToken != null;
    }

    public String nextToken() {
        if (this.currentToken == null) {
            this.advance(false);
        }

        String token = this.currentToken;
        this.currentToken = null;
        return token;
    }
}
