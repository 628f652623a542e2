/*
 * Adds a fixed prefix as the first part of every tag and forwards all lines, so only the parent
 * filters by level.
 */
package com.syretec.javux.util.log;

public
class JavuSubLog extends JavuLog {
private JavuLog parent;
private String prefix;

public
JavuSubLog (JavuLog parent, String prefix) {
   super (parent.level);
   this.parent = parent;
   this.prefix = prefix;
}

protected synchronized 
void println (String tag, String msg, int indent_delta, int level) {
   // Example: with the prefix "net" and the tag "5", the line is forwarded with the tag "net,5".
   if (tag == null) tag = prefix;
   else tag = prefix + SEPARATOR + tag;
   parent.println (tag, msg, indent_delta, level );
}

public
Object getLock() {
   return parent.getLock();
}

}
