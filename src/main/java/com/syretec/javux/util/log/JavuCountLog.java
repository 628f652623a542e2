/*
 * Numbers each line that passes its level filter and forwards it to the parent log, sharing the
 * parent's lock.
 */
package com.syretec.javux.util.log;

/**
 * Numbers each logged entry
 */
public
class JavuCountLog extends JavuLog {
private JavuLog parent;
private int count;

public
JavuCountLog (JavuLog parent) {
   super (parent.level);
   this.parent = parent;
}

protected synchronized 
void println (String tag, String msg, int indent_delta, int level) {
   if (level > this.level) return;
   // Example: if the third accepted line has the tag "db", it is forwarded with the tag "3,db";
   // filtered lines do not advance the count.
   if (tag == null) tag = ""+(++count);
   else tag = (++count) + SEPARATOR + tag;
   parent.println (tag, msg, indent_delta, level);
}

public
Object getLock() {
   return parent.getLock();
}

}
