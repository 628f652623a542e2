/*
 * Keeps an indent string that grows by two spaces for each positive delta and shrinks for each
 * negative delta, and puts it in front of every message forwarded to the parent.
 */
package com.syretec.javux.util.log;

public
class JavuIndentLog extends JavuLog {
private JavuLog parent;
private StringBuffer indent = new StringBuffer();
private String pattern = "  ";

public
JavuIndentLog (JavuLog parent) {
   super (parent.level);
   this.parent = parent;
}

protected synchronized 
void println (String tag, String msg, int indent_delta, int level) {
   // The indent shrinks before printing and grows after it, so a begin line keeps the outer indent
   // and the matching end line is already back at it.
   while (indent_delta < 0) {
      int len = indent.length() - pattern.length();
      if (len < 0) len = 0;
      indent.setLength (len);
      ++indent_delta;
   }
   // The delta is passed on as 0, so the indent is applied only here.
   parent.println (tag, indent+msg, 0, level );
   while (indent_delta > 0) {
      indent.append (pattern);
      --indent_delta;
   }
}

public
Object getLock() {
   return parent.getLock();
}

}
