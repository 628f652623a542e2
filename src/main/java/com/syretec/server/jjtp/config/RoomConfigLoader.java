/*
 * Reads room definitions from a JavuServerConfig into RoomInfo objects. Per-room keys are built on
 * demand as room.<key>.id, .type and .skin. loadRooms tries the keys room1 to room9 and keeps each
 * room whose id and type are both set. Both loaders synchronise on the config object, and
 * loadRooms re-enters that monitor through loadRoom.
 */
package com.syretec.server.jjtp.config;

import com.syretec.server.chatroom.RoomInfo;
import com.syretec.server.config.ConfigKey;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.Undok;

import java.util.Vector;

public class RoomConfigLoader implements JjtpConfigKeys
{
	public static ConfigKey roomIdKey(String key)
	{
	  // For key "room3" this yields "room.room3.id".
	  return new ConfigKey("room." + key + ".id", null, new Undok[]{ U_RESTART, jwdGroup });
	}

	public static ConfigKey roomTypeKey(String key)
	{
	  return new ConfigKey("room." + key + ".type", null, new Undok[]{ U_RESTART, jwdGroup });
	}

	public static ConfigKey roomSkinKey(String key)
	{
	  return new ConfigKey("room." + key + ".skin", null, U_INTEGRATION_CONFIG_UPDATE);
	}

	public static RoomInfo[] loadRooms(JavuServerConfig config)
	{
	  synchronized(config)
	  {
		Vector out = new Vector();
		for(int i = 1; i <= 9; i++)
		{
		  RoomInfo r = loadRoom(config, "room" + i);
		  if(r != null)
			out.addElement(r);
		}
		RoomInfo[] rooms = new RoomInfo[out.size()];
		out.copyInto(rooms);
		return rooms;
	  }
	}

	public static RoomInfo loadRoom(JavuServerConfig config, String key)
	{
	  synchronized(config)
	  {
		String roomId = config.getString(roomIdKey(key));
		String roomType = config.getString(roomTypeKey(key));
		// A room lacking either value is skipped, so if only room2 and room5 are complete,
		// loadRooms returns two entries in that order.
		if(roomId == null || roomType == null)
		  return null;
		RoomInfo r = new RoomInfo();
		r.roomId = roomId;
		r.roomType = roomType;
		return r;
	  }
	}
}
