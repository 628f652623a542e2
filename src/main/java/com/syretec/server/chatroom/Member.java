/*
 * Represents one connection's presence in one channel. The constructor registers the member as a
 * handler on the connection and as a user of the channel, and leave undoes both registrations.
 * Every action first checks isUnavailable, so nothing happens once left is set or the server is
 * not ready. Incoming packets go to the server queue through dispatchMessage and later reach the
 * channel through forwardMessage.
 */
package com.syretec.server.chatroom;

import com.syretec.jj.Packet;

public class Member {

    protected final ClientConnection connection;

    protected final ServiceBase channel;

    /**
     * Only leave sets this, and nothing clears it, so a member that has left stays inert;
     * rejoining takes a new Member.
     */
    public boolean left;

    public Member(ClientConnection connection, ServiceBase channel)
    {
        this.connection = connection;
        this.channel = channel;
        this.left = false;

        connection.addHandler(this);
        channel.addUser(this);
    }

    // Creates a member for the same connection in another channel.
    public Member(Member member, ServiceBase channel)
    {
        this(member.connection, channel);
    }

    public String getChannelId() {
        return channel.getKey();
    }

    private boolean isUnavailable()
    {
        return left || !connection.getServer().isReady();
    }

    public void leave()
    {
        if (isUnavailable())
            return;

        // The flag is set before unregistering, so any call made during removal already sees the
        // member as gone and returns early.
        left = true;

        channel.removeUser(this);
        connection.removeHandler(this);
    }

    public void disconnect()
    {
        if (isUnavailable())
            return;

        // The member is unregistered from channel and connection first, then the connection itself
        // is stopped.
        leave();
        connection.stop();
    }

    public void send(Packet packet)
    {
        if (isUnavailable())
            return;

        // A packet with no channel is stamped with this member's channel key; a channel that is
        // already set is kept.
        if (packet.channel == null)
        {
            packet.channel = channel.getKey();
        }

        connection.send(packet);
    }

    public void enqueue()
    {
        if (isUnavailable())
            return;

        connection.getServer().enqueueUserLeft(this);
    }

    protected void closeMember()
    {
        if (isUnavailable())
            return;

        leave();
        // After leave has set left, the channel is told of the removal so it can notify the
        // remaining users.
        channel.onUserRemoved(this);
    }

    public void dispatchMessage(Packet packet)
    {
        if (isUnavailable())
            return;

        connection.getServer().enqueueMessage(this, packet);
    }

    protected void forwardMessage(Packet packet)
    {
        if (isUnavailable())
            return;

        channel.handleRequest(packet, this);
    }

    public String getUserId()
    {
        return connection.getUserId();
    }

    public String getConnectionId()
    {
        return connection.getUserId();
    }

    public boolean isGuest()
    {
        return connection.isGuest();
    }

    public String getUserName()
    {
        ConnectionGroup user = connection.user;

        return user != null ? user.getSessionName() : null;
    }
}
