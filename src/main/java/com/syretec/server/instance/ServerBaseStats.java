/*
 * Holds a ServerBase snapshot: its state code, listening port and connection count.
 */
package com.syretec.server.instance;

public class ServerBaseStats
    {
    public int state;
    public int port;
    public int connections;
    }
