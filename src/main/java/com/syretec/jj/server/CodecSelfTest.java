/*
 * Command-line round-trip check of two codecs, StringCodec.encodeWithKey/decodeWithKey and
 * TokenCodec.encryptHex/decryptHex, on fixed sample strings. Each case prints clear text, key,
 * encoded and decoded text, and puts "ERROR: " in front when decoding does not give back the
 * input.
 */
package com.syretec.jj.server;

import com.syretec.jj.StringCodec;

public class CodecSelfTest {
   static void testRoundTrip( String clear, String key ) {
      String encoded = StringCodec.encodeWithKey( clear, key);
      String decoded = StringCodec.decodeWithKey( encoded, key);
      if ( ! decoded.equals( clear ) ) System.out.print( "ERROR: ");
      System.out.println(clear + ", " + key + " -> " + encoded + " -> " + decoded);
   }

   static void testXorRoundTrip( String clear, String key ) {
      String encoded = TokenCodec.encryptHex( clear, key);
      String decoded = TokenCodec.decryptHex( encoded, key);
      if ( ! decoded.equals( clear ) ) System.out.print( "ERROR: ");
      System.out.println(clear + ", " + key + " -> " + encoded + " -> " + decoded);
   }

   static void testBoth( String clear, String key) {
      testRoundTrip(clear,key);
      testXorRoundTrip(clear,key);
   }

   public static void main( String[] args ) {
      testBoth( "OP", "bb");
      testBoth( "aa", "bb");
      testBoth( "abcdefghijklmnopqrstuvwxyz", "bb");
      testBoth( "nopqrstuvwxyz", "bb");
      testBoth( "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "bb");
      testBoth( "0123456789_-*:-)", "bb");
      testBoth( "", "bb");
      // Pairs punctuation, including an escaped backslash and quote, with an empty key.
      testBoth( "!@#$%^&*()~`[]\\{}|;':\",./<>?-=_+", "");
      // Forty characters, more than the 32-byte block after which encryptHex derives a new key.
      testBoth( "0123456789012345678901234567890123456789", "bb");

   }
}
