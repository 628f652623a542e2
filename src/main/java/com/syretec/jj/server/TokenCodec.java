/*
 * Builds and parses string tokens. Most builders join a type letter or prefix, a random salt from
 * StringCodec.newRandomHash and a ciphertext, with the key usually formed as secret + salt + tag.
 * The ciphertext comes either from StringCodec.encodeWithKey or from the XOR-and-letter scheme in
 * encryptHex. Most parsers cut fixed-width fields back out (one type character, a 32-character
 * salt, a 32-character signature), decode the rest with the same key, and return null when the
 * text fails a shape check such as isEmailAddress, isAlphanumeric or isValidKey. Parsed W, C and N
 * tokens are then checked by verify, which rebuilds an MD5 digest and compares it through
 * signaturesMatch. encodeBytes and decodeBytes share the static charset.
 */
package com.syretec.jj.server;

import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.util.code.Md5;
import com.syretec.jj.StringCodec;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

// Collection of token encryption, encoding, and decoding procedures

public class TokenCodec extends StringCodec
{
  /**
   * Shared by encodeBytes and decodeBytes; it becomes "UTF-8" the first time "UTF8" is rejected,
   * and that change holds for every later call in the process.
   */
  private static String charset = "UTF8";

  /**
   * Compares both strings as bytes in the current charset through MessageDigest.isEqual, so they
   * match only with equal length and identical bytes.
   */
  private static boolean signaturesMatch(String given, String calculated) {
    return MessageDigest.isEqual(encodeBytes(given), encodeBytes(calculated));
  }

  /**
   * Common fields for tokens that carry a user@domain address; subclasses supply verify, which
   * verifyEither tries first with a primary key and then with an optional backup key.
   */
  public abstract static class BaseToken {
    public String user;
    public String domain;
    public String type;
    public String raw;

    /**
     * Splits at the first '@', so "a@b@c" gives user "a" and domain "b@c"; the parsers here call
     * it only after isEmailAddress has accepted the string.
     */
    public void parse(String raw) {
      this.raw = raw;
      int atSign = raw.indexOf('@');
      user = raw.substring(0,atSign);
      domain = raw.substring(atSign + 1);
    }
    /**
     * The backup key is tried only when non-null; each attempt passes the key as verify's first
     * argument and user as its second.
     */
    public boolean verifyEither(String key, String backupKey, String user) {
     if ( verify(key, user) ) return true;
     if (backupKey != null) {
        if ( verify(backupKey, user) ) return true;
      }
      return false;
    }
    protected abstract boolean verify(String secret, String backupSecret);

  }

  public static class NToken extends BaseToken {
    public String salt;
    public String signature;

    /**
     * Recomputes MD5 of the first argument, this token's salt and the second argument, in that
     * order, and compares it with the signature cut from the token.
     */
    public boolean verify(String userSalt, String secret) {
      String calculatedSignature = digestTriple(userSalt, salt, secret);
      return signaturesMatch(signature, calculatedSignature);
    }
  }

  public static class CToken extends BaseToken {
    public String secret;
    public String signature;

    /**
     * Ignores its first argument and digests the secret stored by parseCToken followed by the
     * given second argument.
     */
    public boolean verify(String userSalt, String secret) {
      String calculatedSignature = digestPair(this.secret, secret);
      return signaturesMatch(signature, calculatedSignature);
    }
  }

  public static class WToken extends BaseToken {
    public String signature;

    /**
     * Digest of the first argument followed by the second, compared with the signature decoded by
     * parseWToken.
     */
    public boolean verify(String userSalt, String secret) {
      String calculatedSignature = digestCredentials(userSalt, secret);
      return signaturesMatch(signature, calculatedSignature);
    }
  }

  /**
   * Plain holder filled by parseGToken; it has no address fields and no verify step.
   */
  public static class GToken {
    public String salt;
    public String signature;
  }

  public static final int MAX_LEN = 64;
  public static final String LETTER_BASE = "a";

  // Accepts "~name" optionally followed by a second '~' and digits only
  public static boolean isValidKey(String key) {
    if (key.length() < 2) return false;
    // lastWasLetter stays true until the second '~'; after that only digits pass, and a third '~'
    // is rejected.
    boolean lastWasLetter = true;
    char previousChar = 0;
    if (key.charAt(0) != '~') return false;
    for (int i = 1; i < key.length(); i++) {
      // A '.' passes only before the second '~', not right after another '.', and not as the last
      // character: "~ab.c~12" passes, "~a..b" fails at the second '.', "~a." fails, and "~~"
      // passes.
      boolean isPeriodOK = (lastWasLetter && previousChar != '.' && (i > 0) && i < key.length()-1);
      previousChar = key.charAt(i);
      if (previousChar == '~') {
        if (lastWasLetter) {
          lastWasLetter = false;
        } else {
          return false;
        }
      } else if (previousChar >= '0' && previousChar <= '9') {
        // OK
      } else if (lastWasLetter && ((previousChar >= 'a' && previousChar <= 'z')||
                 previousChar == '-' ||
                 previousChar == '_' ||
                 (isPeriodOK && previousChar == '.'))   ) {
        // OK
      } else {
        return false;
      }
    }
    return true;
  }

  public static boolean encodeLimited(String inString, StringBuffer result) {
    boolean retVal = true;
    // Input longer than MAX_LEN is cut to its first 64 characters and that prefix is still written
    // into result by toSafeName; the return is false if truncation happened or toSafeName returned
    // false.
    if (inString.length() > MAX_LEN) {
      retVal = false;
      inString = inString.substring(0, MAX_LEN);
    }
    return toSafeName(inString, result ) & retVal;
  }


  public static String decodeBytes( byte[] b ) {
    String retVal;
    String theCharset = charset;
    try {
      retVal = new String(b, theCharset);
    } catch (UnsupportedEncodingException e) {
      // On the first failure the shared charset becomes "UTF-8" and the call runs once more; if
      // "UTF-8" is refused too, StringCodec.toLatin1String converts the bytes instead, which ends
      // the recursion.
      if (! theCharset.equals("UTF-8")) {
        charset = "UTF-8";
        return decodeBytes(b);
      } else {
        retVal = StringCodec.toLatin1String(b);
      }
    }
    return retVal;
  }

  public static byte[] encodeBytes( String in ) {
    byte[] retVal;
    String theCharset = charset;
    try {
      retVal = in.getBytes(theCharset);
    } catch (UnsupportedEncodingException e) {
      // Same one-time fallback as decodeBytes, ending in StringCodec.toBytes.
      if (! theCharset.equals("UTF-8")) {
        charset = "UTF-8";
        return encodeBytes(in);
      } else {
        retVal = StringCodec.toBytes(in);
      }
    }
    return retVal;
  }

  // Encrypted a string with XOR , then encode as hex
  public static String encryptHex(String s,String key){
    // Bytes come from StringCodec.toBytes, not the shared charset; decryptHex turns them back with
    // StringCodec.toLatin1String.
    byte[] stringAsBytes = StringCodec.toBytes(s);
    StringBuffer work = new StringBuffer(stringAsBytes.length*2);
    for (int i = 0; i<stringAsBytes.length ; i++) {
      // The key is replaced by its MD5 transform before byte 0 and again before bytes 32, 64 and
      // so on, so each 32-byte block uses a key chained from the previous one; charAt(i % 32)
      // needs every transformed key to have at least 32 characters.
      if ( i % 32 == 0) key = Md5.transform(key);
      char sByte = (char) (stringAsBytes[i] & 0xFF);
      char keyByte = key.charAt(i % 32);
      int work1 = sByte ^ keyByte;
      // Each XOR value becomes two letters counted from 'a', work1 / 16 first and then work1 % 16:
      // 75 gives 4 and 11, so "el". Every input byte appends exactly two characters.
      char lowDigit = (char) ('a' + work1 % 16);
      char highDigit = (char) ('a' + work1 / 16);
      work.append(highDigit);
      work.append(lowDigit);
    }
    return work.toString();
  }

  // Decodes a string produced by encryptHex
    public static String decryptHex(String s,String key){
      return StringCodec.toLatin1String(decodeHexXor(s, key));
  }

  public static byte[] decodeHexXor(String s,String key){
    // Two letters make one byte, so an odd trailing character is ignored; the key must be
    // transformed at the same 32-byte points as in encryptHex. "el" gives 4*16 + 11 = 75, and XOR
    // with the same key character gives back the original byte.
    byte[] result = new byte[s.length()/2];
    for (int i = 0; i< result.length ; i++) {
      char highChar = s.charAt(i*2);
      char lowChar = s.charAt(i*2+1);
      if ( i % 32 == 0) key = Md5.transform(key);
      int lowDigit = lowChar - 'a';
      int highDigit = highChar - 'a';
      int work1 = highDigit*16 + lowDigit;
      char sByte = (char) (work1);
      char keyByte = key.charAt(i % 32);
      result[i] = (byte) (sByte ^ keyByte);
    }
    return result;
  }

  /**
   * substring throws StringIndexOutOfBoundsException when in has fewer than 16 characters;
   * dropFirst16 below does the same.
   */
  public static String prefix16( String in ) {
    return in.substring(0,16);
  }


  public static String dropFirst16( String in ) {
    return in.substring(16);
  }

  public static WToken parseWToken( String secret, String in ) {
    if (!( in.startsWith("w") && isAlphanumericMin(in, 51))) return null;
    // Layout: 'w', a 16-character salt, then text decoded with secret + salt whose first 32
    // characters are the signature and whose rest is the user address.
    String salt = in.substring(1,17);
    String part2 = decodeWithKey(in.substring(17), secret + salt);
    String signature = part2.substring(0,32);
    String user = part2.substring(32);
    // A WToken is built only when the signature is alphanumeric and the rest is an email address.
    if ((! isAlphanumeric(signature)) || (!isEmailAddress(user))) return null;
    WToken result = new WToken();
    result.signature = signature;
    result.parse(user);
    return result;
  }


  public static String randomKey() {
    return StringCodec.newRandomHash();
 }

  public static CToken parseCToken( String secret, String in ) {
    if (secret == null || !(in.startsWith("c") && isAlphanumericMin(in, 36))) return null;
    // Layout: 'c', one type character, a 32-character signature, then the address decoded with the
    // secret alone; a null secret returns null before any slicing.
    String type = in.substring(1,2);
    String signature = in.substring(2,34);
    String part2 = decodeWithKey(in.substring(34),secret);
    if (!isEmailAddress(part2)) return null;
    CToken result = new CToken();
    result.type = type;
    result.secret = secret;
    result.signature = signature;
    result.parse(part2);
    return result;
  }

 /**
  * Drops the first 16 characters of a fresh random hash.
  */
 private static String sessionSuffix() {
    return StringCodec.newRandomHash().substring(16);
  }

  public static String digestPair(String a, String b ) {
    return Md5.transform(a + b);
  }

  public static String digestCredentials(String user, String passwordPlaintext ) {
    return Md5.transform(user + passwordPlaintext);
  }

  /**
   * Output is the random salt followed by MD5(a + salt).
   */
  public static String signWithSalt(String a) {
    String salt = sessionSuffix();
    return salt+Md5.transform(a + salt);
  }

  public static String digestTriple(String a, String b, String c) {
    return Md5.transform(a + b + c);
  }

  /**
   * Returns a unchanged for a null plaintext; otherwise appends plaintext encoded with key.
   */
  public static String appendEncoded(String a, String key, String plaintext) {
    if (plaintext == null) return a;
    return a + StringCodec.encodeWithKey(plaintext, key);
  }

  public static String buildEncodedToken(String secret, String token, String plaintext, int tag) {
    String salt = StringCodec.newRandomHash();
    // The encoded part is MD5(token + salt) followed by plaintext; its key adds the decimal tag,
    // so secret "s", salt "x" and tag 3 give key "sx3".
    String hash = Md5.transform(token + salt);
    return salt + StringCodec.encodeWithKey(hash + plaintext, secret + salt + tag);
  }

  public static ParsedToken parseSimpleToken(String secret, String token, int tag) {
    ParsedToken result;
    if (!isAlphanumericMin(token,33)) return null;
    // Layout: one type character, a 32-character salt, then text decoded with secret + salt + tag.
    // The decoded text is not checked; an empty result is stored as null, and only type and extra
    // are set.
    String type = token.substring(0,1);
    String salt = token.substring(1,33);
    String plaintext = StringCodec.decodeWithKey(token.substring(33),secret+salt+tag);
    if (plaintext.length() == 0) plaintext = null;
    result = new ParsedToken();
    result.type = type;
    result.extra = plaintext;
    return result;
  }

  public static ParsedToken parseFullToken(String secret, String token, String pKey, String extra, int tag) {
    ParsedToken result;
    if (!isAlphanumericMin(token,65)) return null;
    String type = token.substring(0,1);
    // Same header as parseSimpleToken, but the decoded text must be alphanumeric and becomes the
    // signature.
    String salt = token.substring(1,33);
    String tokenhash = StringCodec.decodeWithKey(token.substring(33),secret+salt+tag);
    if (!isAlphanumeric(tokenhash)) return null;
    String pKeyParsed = null;
    // pKey skips its first character and uses characters 1 to 32 as salt; a pKey that fails the
    // check only leaves extra null and does not reject the token.
    if (isAlphanumericMin(pKey,34)){
      String salt1 = pKey.substring(1,33);
      pKeyParsed = StringCodec.decodeWithKey(pKey.substring(33),secret+salt1+tag);
    }
    String extraParsed = null;
    // This field has no type character, so its salt is characters 0 to 31; its payload is decoded
    // to bytes and then to text with the shared charset.
    if (isAlphanumericMin(extra,33)){
      String salt1 = extra.substring(0,32);
      extraParsed = decodeBytes(StringCodec.decodeToBytes(extra.substring(32),secret+salt1+tag));
    }
    result = new ParsedToken();
    result.type = type;
    result.signature = tokenhash;
    result.extra = pKeyParsed;
    result.plainText = extraParsed;
    return result;
  }

  public static String buildCToken(String secret, String tokenType, String salt, String token, String normalizedUrl, int tag) {
    // The caller supplies the salt, and the encoded text is token followed by normalizedUrl.
    return tokenType + salt + StringCodec.encodeWithKey(token+normalizedUrl, secret+salt+tag);
  }

  public static String encodeWithPrefix(String secret, String token, String plaintext,int tag) {
    String salt = StringCodec.newRandomHash();
    return token + salt + StringCodec.encodeWithKey(plaintext, secret+salt+tag);
  }

  public static String encodeWithRandom(String secret, String plaintext,int tag) {
    String salt = StringCodec.newRandomHash();
    return salt + StringCodec.encodeWithKey(plaintext, secret+salt+tag);
  }

  /**
   * Encodes the charset bytes of fieldValue, while encodeField below encodes the string itself.
   */
  public static String encodeStringField(String secret, String fieldValue, int tag){
    String salt = StringCodec.newRandomHash();
    return salt + StringCodec.encodeBytesWithKey(encodeBytes(fieldValue), secret + salt + tag);
  }
  public static String encodeField(String secret, String fieldValue, int tag){
    String salt = StringCodec.newRandomHash();
    return salt + StringCodec.encodeWithKey(fieldValue, secret + salt + tag);
  }

  public static NToken parseNToken(String secret, String token) {
    NToken result;
    if (!(token.startsWith("n") && isAlphanumericMin(token,67))) return null;
    // Layout: 'n', a 32-character salt, a 32-character signature, then the address hex-XOR
    // encrypted with secret + salt; salt and signature are kept for NToken.verify.
    String salt = token.substring(1,33);
    String signature = token.substring(33,65);
    String inside = decryptHex(token.substring(65), secret + salt);
    if (!isEmailAddress(inside)) return null;
    result = new NToken();
    result.salt = salt;
    result.signature = signature;
    result.parse(inside);
    return result;
  }

  /**
   * Equal inputs give keys that share their first 16 characters, the start of MD5(keyBuilder); the
   * rest comes from sessionSuffix.
   */
  public static String makeShortKey(String keyBuilder) {
    return Md5.transform(keyBuilder).substring(0,16) + sessionSuffix();
  }

  /**
   * parseGToken uses characters 1 to 32 as the decoding key, which fits this layout when secret is
   * 32 characters long.
   */
  public static String buildGToken(String secret, String postString) {
    return "g" + secret + StringCodec.encodeWithKey(postString , secret);
  }

  public static GToken parseGToken(String postString) {
    GToken result;
    // The 32-character field after 'g' is both the decoding key and the stored salt, and the
    // decoded text must pass isValidKey.
    if (!(postString.startsWith("g") && isAlphanumericMin(postString,34))) return null;
    String salt = postString.substring(1,33);
    String signature = StringCodec.decodeWithKey(postString.substring(33),salt);
    if (!isValidKey(signature)) return null;
    result = new GToken();
    result.salt = salt;
    result.signature = signature;
    return result;
  }

  public static String parseHToken(String postString) {
    // Same layout as parseGToken with prefix 'h', decrypted by decryptHex; only the checked key
    // string is returned.
    if (!(postString.startsWith("h") && isAlphanumericMin(postString, 34))) return null;
    String salt = postString.substring(1,33);
    String signature = decryptHex(postString.substring(33), salt);
    if (!isValidKey(signature)) return null;
    return signature;
  }

  public static String parseIToken(String postString) {
    // Prefix 'i' variant decoded by StringCodec.decodeWithKey.
    if (!(postString.startsWith("i") && isAlphanumericMin(postString, 34))) return null;
    String salt = postString.substring(1,33);
    String signature = StringCodec.decodeWithKey(postString.substring(33), salt);
    if (!isValidKey(signature)) return null;
    return signature;
  }

  public static String md5Hash(String in) {
    return Md5.transform(in);
  }

  /**
   * Result is the salt, then MD5(salt + secret + tag), then fieldValue encoded with the salt
   * alone.
   */
  public static String buildSignedField(String secret, String fieldValue, int tag){
    String salt = StringCodec.newRandomHash();
    String signature = Md5.transform(salt + secret +tag);
    return salt + signature + StringCodec.encodeWithKey(fieldValue, salt);
  }
  /**
   * Two encoded parts follow the salt: plaintext keyed by salt + user, then "user/domain" keyed by
   * salt + "bbb".
   */
  public static String buildMultiField(String token, String plaintext, String user, String domain) {
    String salt = StringCodec.newRandomHash();
    return token + salt +
             StringCodec.encodeWithKey(plaintext, salt + user) +
             StringCodec.encodeWithKey(user + "/" + domain, salt + "bbb");
  }

  public static String randomSalt() {
    return StringCodec.newRandomHash();
  }

  /**
   * Result is modifier, then salt, then MD5(salt + secret).
   */
  public static String buildHashedTag(String modifier, String salt, String secret) {
    return modifier + salt + Md5.transform(salt+secret);
  }

  public static String encodeWrapped(String in) {
    String salt = newRandomHash();
    return salt + StringCodec.encodeWithKey(in, salt);
  }


  public static String verifyHexField(String key, String salt, String encodedValue) {
    if (!isAlphanumericMin(encodedValue, 32)) return null;
    // The key is key plus the first 16 characters of salt; a decoded value that is not
    // alphanumeric gives null.
    String decodedValue = StringCodec.decodeWithKey(encodedValue, key + salt.substring(0,16));
    if (!isAlphanumeric(decodedValue)) return null;
    return decodedValue;
  }

  public static String verifyFieldWithIndex(String key, String encodedValue,String salt, int tag) {
    if (!isAlphanumericMin(encodedValue, 32)) return null;
    // Here the first 16 characters of key come first, followed by the whole salt and the tag.
    String decodedValue = StringCodec.decodeWithKey(encodedValue, key.substring(0,16) + salt + tag);
    if (!isAlphanumeric(decodedValue)) return null;
    return decodedValue;
  }

  public static String randomNonce() {
    return StringCodec.newRandomHash();
  }

  /**
   * The name is prepended as it is and also appended to the key, so the same value under different
   * names is encrypted with different keys.
   */
  public static String buildLinkedField(String key, String name, String value) {
    return name + encryptHex(value, key + name);
  }

  public static ParsedToken parseCompositeToken(String key, String sessionName, String pToken, String parameter, String encryptedParameter, String charSet) {
      if (!isAlphanumericMin(pToken, 97)) return null;
    // Layout: one type character, a 32-character salt, then the value hex-XOR encrypted with key +
    // sessionName + salt.
    String type = pToken.substring(0,1);
    String salt = pToken.substring(1,33);
    String value = decryptHex(pToken.substring(33), key + sessionName + salt);

    String newParameter = null;
    if (parameter != null && isAlphanumericMin(parameter,34)){
      // parameter has no type character, so its salt is its first 32 characters.
      String parameterSalt = parameter.substring(0,32);
      newParameter = decryptHex(parameter.substring(32), key + sessionName + parameterSalt);
    }

    String newEncryptedParameter = null;
    if (encryptedParameter != null && isAlphanumericMin(encryptedParameter, 34)){
      String encryptedParameterSalt = encryptedParameter.substring(0,32);
      byte[] decryptedBytes = decodeHexXor(encryptedParameter.substring(32), key + sessionName + encryptedParameterSalt);
      // The bytes are read in charSet when it is given and supported; otherwise the result stays
      // null and decodeBytes applies the shared charset.
      try {
        if (charSet != null) {
          newEncryptedParameter = new String(decryptedBytes, charSet);
        }
      } catch (UnsupportedEncodingException e) {} // use default if it fails
      if (newEncryptedParameter == null) {
        newEncryptedParameter = decodeBytes( decryptedBytes );
      }
    }

    // Both optional parts are decoded before this check, yet a value that is not alphanumeric
    // still makes the whole call return null.
    if (!isAlphanumeric(value)) return null;

    ParsedToken result = new ParsedToken();
    result.type = type;
    result.payload = value;
    result.extra = newParameter;
    result.plainText = newEncryptedParameter;
    return result;
  }

  public static String digestConcat(String a, String b) {return Md5.transform(a+b);}

  public static String digestString(String a) {return Md5.transform(a);}


  //Parse out the two character prefixes at the end of a token
  public static String parseExtras(ParsedToken result, String tokenRemainder) {
    // extra is reset first so it ends up null whenever no codes survive.
    result.extra = null;
    if (tokenRemainder == null) return null;
    StringBuffer tokenSuffix = new StringBuffer();
    String propertyName = null;
    // "||" stops the scan and makes the rest the property name. "CR" or "CL" take two characters
    // parsed with radix 16 as a length, then that many characters. "M5", "S1" and "S2" stand
    // alone. Any other code, or a bad length, drops every code collected so far; a single leftover
    // character is ignored.
    while ( tokenRemainder.length() >= 2 ) {
      String extraType = tokenRemainder.substring(0,2);
      tokenRemainder = tokenRemainder.substring(2);
      if (extraType.equals("||")){
        propertyName = tokenRemainder;
        break;
      }else if ((extraType.equals("CR") || extraType.equals("CL")) && tokenRemainder.length() >= 2) {
        String hexLength = tokenRemainder.substring(0,2);
        int length = IntegerFuns.parseInt(hexLength, -1, 16);
        if (length >= 0 && tokenRemainder.length() >= (2+length)) {
          String codedString = tokenRemainder.substring(2,2+length);
          tokenRemainder = tokenRemainder.substring(2+length);
          tokenSuffix.append(extraType);
          tokenSuffix.append(hexLength);
          tokenSuffix.append(codedString);
        } else {
          tokenSuffix.setLength(0);
          break;
        }
      } else if (extraType.equals("M5") || extraType.equals("S1") || extraType.equals("S2")){
        tokenSuffix.append(extraType);
      } else {
        tokenSuffix.setLength(0);
        break;
      }
    }
    // Example "M5CL03abc||name": "M5" and "CL03abc" are kept, so extra is "M5CL03abc" and "name"
    // is returned.
    if (tokenSuffix.length() > 0) {
      result.extra = tokenSuffix.toString();
    } else {
      result.extra = null;
      // With no codes kept, the property name is scanned again as codes: "||M5" sets extra to "M5"
      // and returns null.
      if (propertyName != null) return parseExtras(result, propertyName);
    }
    return propertyName;
  }
}
