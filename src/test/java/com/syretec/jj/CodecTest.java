/*
 * Round-trips each CLEAR string through StringCodec with one key and through TokenCodec's hex
 * form. It also checks that decoding with a different key does not restore the text, and decodes a
 * TokenCodec string field by hand from its 32-character salt and its key.
 */
package com.syretec.jj;

import static org.junit.Assert.*;

import org.junit.Test;

import com.syretec.jj.server.TokenCodec;

public class CodecTest
{
	static final String[] CLEAR = { "caf\u00e9 \u00ff", "", "!@#$%^&*()~`[]\\{}|;':\",./<>?-=_+ 0123456789" };

	@Test
	public void stringCodecRoundTrips()
	{
		for (int i=0; i<CLEAR.length; i++) {
			String enc = StringCodec.encodeWithKey(CLEAR[i], "bb");
			// Encoded text must be letters and digits only, except that empty input may encode to
			// empty.
			assertTrue(enc, StringCodec.isAlphanumeric(enc) || enc.length() == 0);
			assertEquals(CLEAR[i], StringCodec.decodeWithKey(enc, "bb"));
		}
		assertFalse("caf\u00e9".equals(StringCodec.decodeWithKey(StringCodec.encodeWithKey("caf\u00e9", "bb"), "bc")));
	}

	@Test
	public void tokenCodecRoundTrips()
	{
		for (int i=0; i<CLEAR.length; i++) {
			assertEquals(CLEAR[i], TokenCodec.decryptHex(TokenCodec.encryptHex(CLEAR[i], "key"), "key"));
		}
		// a field with characters beyond Latin-1 goes as UTF-8 bytes
		String field = TokenCodec.encodeStringField("secret", "Gr\u00fc\u00dfe \u20ac", 3);
		String salt = field.substring(0, 32);
		// The key for the rest of the field is the secret, then the salt, then the number 3 that
		// was passed to encodeStringField.
		assertEquals("Gr\u00fc\u00dfe \u20ac", TokenCodec.decodeBytes(StringCodec.decodeToBytes(field.substring(32), "secret" + salt + 3)));
	}
}
