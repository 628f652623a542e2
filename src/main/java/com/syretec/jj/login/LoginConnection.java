package com.syretec.jj.login;

import com.syretec.jj.Packet;

/**
 * Base of the clients of the directory service; its requests are sent by RequestSender.
 */
public class LoginConnection
{
	public static Packet sendPacket(Packet p)
	{
		return RequestSender.sendRequest(p);
	}

	public static int sendRequestCode(Packet p)
	{
		return RequestSender.sendRequestCode(p);
	}
}
