/*
 * Writes level-filtered lines to a PrintWriter, each optionally prefixed by a bracketed tag, and
 * flushes after every line. The wrapper logs in this package extend it and override the protected
 * println to change the tag, message or indent before delegating to a parent log.
 */
package com.syretec.javux.util.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Log writing to a PrintWriter, filtered by level.
 * Lines may carry a tag, printed in brackets before the message.
 */

public
class JavuLog {
/**
 * A line is written only when its level is at most the log's level; every public print method uses
 * ERRORS or higher, so NONE silences them all.
 */
public static final int NONE = 0;
public static final int ERRORS = 1;
public static final int WARNINGS = 2;
public static final int NORMAL = 3;
public static final int INFO = 4;
public static final int DEBUG = 10;
public static final String SEPARATOR = ",";

protected int level;
PrintWriter out;

public boolean debug;


public
JavuLog () {
   this (NONE);
}

public
JavuLog (int level) {
   this (new PrintWriter (System.out), level);
}

public
JavuLog (String file, int level)
throws IOException {
   this (new PrintWriter (new FileOutputStream (file)), level);
}

public
JavuLog (PrintWriter out, int level) {
   this.out = out;
   this.level = level;
   // The flag is set only from DEBUG (10) upward, so INFO-level logs leave it false.
   this.debug = level >= DEBUG;
}

protected synchronized 
void println (
    String tag, String msg, int indent_delta, int level) {
   if (level >this.level) return;
   if (tag != null) out.print ("["+tag+"] ");
   out.println (msg);
   out.flush();
}

public
void errorPrintln (String txt) {
   println (null, txt, 0, ERRORS);
}

public
void warningPrintln (String txt) {
   println (null, txt, 0, WARNINGS);
}

public
void println (String txt) {
   println (null, txt, 0, NORMAL);
}

public
void println () {
   println ("");
}

public
void infoPrintln (String txt) {
   println (null, txt, 0, INFO);
}

public
void debugPrintln (String txt) {
   println (null, txt, 0, DEBUG);
}

public
void debugPrintln () {
   debugPrintln ("");
}

public
void debugPrintBegin (String name) {
   // The delta of 1 asks an indenting log to indent the following lines; the -1 in debugPrintEnd
   // undoes it.
   println (null, "+"+name, 1, DEBUG);
}

public
void debugPrintEnd (String name) {
   println (null, "-"+name, -1, DEBUG);
}

/**
 * lock object shared by a chain of logs
 */
public
Object getLock() {
   // Wrappers return their parent's lock, so a chain of logs resolves to its base log.
   return this;
}

}
