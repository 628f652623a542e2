/*
 * Sends each line to both logs, and each of them filters by its own level; this log's level is the
 * higher of the two.
 */
package com.syretec.javux.util.log;

public
class JavuLogMulticaster extends JavuLog {
private JavuLog log1;
private JavuLog log2;

public
JavuLogMulticaster (JavuLog log1, JavuLog log2) {
    super (Math.max (log1.level, log2.level));
    this.log1 = log1;
    this.log2 = log2;
}

protected synchronized 
void println (String tag, String msg, int indent_delta, int level) {
   log1.println (tag, msg, indent_delta, level );
   log2.println (tag, msg, indent_delta, level );
}

}
