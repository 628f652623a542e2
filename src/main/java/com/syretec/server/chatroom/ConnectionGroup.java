/*
 * Holds a named set of client connections, each stored at most once, plus an optional session
 * token and a label; whether the group is reserved depends only on the name, checked through
 * StringCodec.
 */
package com.syretec.server.chatroom;

import com.syretec.jj.StringCodec;
import com.syretec.jj.server.ParsedToken;

import java.util.Vector;

public class ConnectionGroup {
    private final String name;

    /**
     * Raw Vector of ClientConnection; addConnection skips entries already present (by equals), so
     * connectionCount counts distinct connections.
     */
    private final Vector connections = new Vector();
    private ParsedToken session;
    private String label;

    public ConnectionGroup(String name) {
        this.name = name;
    }

    public void setSession(ParsedToken sessionToken) {
        this.session = sessionToken;
    }

    public ParsedToken getSession() {
        return session;
    }

    public String getSessionName() {
        ParsedToken s;
        // Reads the field once into a local so the null check and the plainText read use the same
        // token; returns null when no session is set.
        return (s = session) != null ? s.plainText : null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public boolean isReserved() {
        return StringCodec.hasTildePrefix(name);
    }

    public void removeConnection(ClientConnection connection) {
        connections.removeElement(connection);
    }

    public int connectionCount() {
        return connections.size();
    }

    public void addConnection(ClientConnection connection) {
        if (!connections.contains(connection)) {
            connections.addElement(connection);
        }
    }
}
