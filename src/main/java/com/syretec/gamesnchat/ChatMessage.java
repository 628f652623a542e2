/*
 * Plain holder for one chat message; only createdAt is fixed, set in milliseconds when the object
 * is constructed.
 */
package com.syretec.gamesnchat;

public class ChatMessage {
    public final long createdAt;
    public int kind;
    public byte[] data;
    public String sender;
    public String text;
    public int color;
    public int foreground;
    public int style;
    public int fontSize;

    public ChatMessage() {
        createdAt = System.currentTimeMillis();
    }
}
