/*
 * Builds the registration and room-list request packets and sends them through RequestSender.
 */
package com.syretec.jj.msn;

import com.syretec.jj.StringCodec;
import com.syretec.jj.Packet;
import com.syretec.jj.login.RequestSender;

/**
 * Account-related requests: user registration and room lists.
 */
public class MsnService extends RequestSender
{	
	public static int register(String accountName, String domainName, String region, String originalPassword, String locale)
	{
		// The password passed on is not the original but the md5OfConcat of its APP_ID transform
		// and the domain name.
		String keyCredential = MsnCommon.buildKeyCredential(
				MsnCommon.APP_ID, 
				StringCodec.md5OfConcat(StringCodec.applyTransformSpec(MsnCommon.APP_ID, null, originalPassword), domainName), 
				accountName+"@"+domainName,
				region,
				locale);
		Packet p = new Packet("usrRegister");
		p.setString("keyCR", keyCredential);
		// Returns the server's result code, or 5150 when no host answered.
		return sendRequestCode(p);
	}
	
	public static Packet getRoomList(String type, String access)
	{
		Packet p = new Packet("usrGetRoomList");
		p.setString("type", type);
		p.setString("access", access);
		return sendRequest(p);
	}
}
