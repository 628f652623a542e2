/*
 * Holds a room's type and id, both starting as empty strings.
 */
package com.syretec.server.chatroom;

public class RoomInfo {

    public String roomType, roomId;

    public RoomInfo()
    {
        roomId = "";
        roomType = "";
    }
}
