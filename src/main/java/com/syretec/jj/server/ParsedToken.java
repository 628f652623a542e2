/*
 * Result record that the TokenCodec parsers fill field by field.
 */
package com.syretec.jj.server;

public class ParsedToken {
  public String type;
  public boolean valid;
  public String signature;
  public String payload;
  public String extra;
  public String plainText;

  public String raw;
};
