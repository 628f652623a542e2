/*
 * Adds a timestamp tag when at least the given number of seconds has passed since the last stamped
 * line; all other lines are forwarded unchanged.
 */
package com.syretec.javux.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public
class JavuTimeLog extends JavuLog {

private JavuLog parent;
private final long timePeriod;
private long lastTime;

public
JavuTimeLog (JavuLog parent, int timePeriod_s) {
   super (parent.level);
   this.parent = parent;
   this.timePeriod = timePeriod_s * 1000;
}

protected synchronized
void println (String tag, String msg, int indent_delta, int level) {
   if (level > this.level) return;

   // repeat time at start new period
   long time = System.currentTimeMillis();
   // lastTime starts at 0, so the first line gets a stamp, and a period of 0 stamps every line.
   // Example: with a 60 s period, lines at 0 s and 30 s only stamp the first.
   if (time >= lastTime + timePeriod) {
      lastTime = time;
      String time_s = (new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss")).format (
         new Date (time));
      if (tag == null) tag = time_s;
      else tag = time_s + SEPARATOR + tag;
   }

   parent.println (tag, msg, indent_delta, level );
}

public
Object getLock() {
   return parent.getLock();
}
}
