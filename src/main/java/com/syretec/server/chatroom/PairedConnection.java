/*
 * A member for one service that also creates a second member on the same connection for a chat
 * room; leave exits both.
 */
package com.syretec.server.chatroom;

public class PairedConnection extends Member {
    private Member delegate;

    public PairedConnection(ClientConnection connection, ServiceBase reflector, ChatHandler room) {
        super(connection, reflector);
        delegate = new Member(connection, room);
    }

    public void leave() {
        super.leave();
        delegate.leave();
    }
}
