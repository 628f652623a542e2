/*
 * Writes packets into memory with the session's writeMessage, parses them back with readMessage,
 * and compares the fields. It also checks that a packet whose channel is "ctrl" is written without
 * a "chn" entry and still reads back on "ctrl".
 */
package com.syretec.jj;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.syretec.jj.base.SocketSessionBase;

public class PacketTest
{
	/**
	 * Replaces the session's protected streams with in-memory ones, so that write captures the
	 * exact bytes and read parses a given array.
	 */
	static class Session extends SocketSessionBase
	{
		byte[] write(Packet p)
		{
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			outputStream = sent;
			assertTrue(writeMessage(p));
			return sent.toByteArray();
		}

		Packet read(byte[] b)
		{
			inputStream = new ByteArrayInputStream(b);
			return readMessage(null);
		}
	}

	@Test
	public void packetWrittenToStreamAndReadBack()
	{
		Packet p = new Packet("chatSay", "room1");
		p.sender = "anna";
		p.setString("text", "hi \"all\"\n\u263a");
		p.setInteger("user.1.score", 42);
		p.setString("user.2.name", "bob");
		// The binary includes 0, 0xff and two CR LF pairs, so its bytes must come back unchanged
		// whatever the text framing is.
		byte[] bin = { 0, 1, (byte)0xff, 13, 10, 13, 10 };
		p.addBinary("img", bin);

		Session s = new Session();
		Packet r = s.read(s.write(p));
		assertEquals("chatSay", r.command);
		assertEquals("room1", r.channel);
		assertEquals("anna", r.sender);
		assertEquals("hi \"all\"\n\u263a", r.getString("text", null));
		assertEquals(42, r.getInteger("user.1.score", 0));
		assertEquals("bob", r.getString("user.2.name", null));
		assertArrayEquals(bin, r.getBinary("img"));
	}

	@Test
	public void defaultChannelIsNotSent()
	{
		Session s = new Session();
		Packet p = s.read(s.write(new Packet("ping", "lobby")));
		// a packet read on channel "lobby" and sent again on the session's default channel
		p.channel = "ctrl";
		p.props.setString("chn", "ctrl");
		String text = new String(s.write(p));
		assertEquals(text, -1, text.indexOf("chn"));
		assertEquals("ctrl", s.read(text.getBytes()).channel);
	}
}
