/*
 * Holds public fields for a client's user name, online user count and retry limit.
 */
package com.syretec.server.chatroom;

/**
 * Client information.
 */
public class ClientInfo {
    public String userName;
    public int onlineUsers;
    public int maxRetries;
}
