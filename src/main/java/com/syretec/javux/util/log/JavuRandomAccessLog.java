package com.syretec.javux.util.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A log written to a file, whose lines can be read back by number.
 * <p>
 * Recently used lines are kept in a cache. When reading from disk,
 * the position of the last line read is stored, so reading lines
 * in sequential order doesn't rescan the file.
 */
public
class JavuRandomAccessLog extends JavuLog {

/**
 * On overflow, only entries outside lastUsed plus or minus 100 are removed. That window holds at
 * most 201 lines, so trimming always gets back down to 300.
 */
private static final int CACHE_SIZE = 300;
private static final int CACHE_WINDOW = 100;

private static final int READ_BUF_SIZE = 1024;

private JavuLogListener listener;

public
void setListener (JavuLogListener listener) {
   this.listener = listener;
}

private final String separator;

private final RandomAccessFile file;

private int lineCount;

private Hashtable cache = new Hashtable();


/**
 * center of the window of lines kept in the cache
 */
private int lastUsed;

/**
 * for the random access
 */
private int lastReadLine;
/**
 * The starting pair, line 0 at offset 0, is a valid resume point.
 */
private long lastReadLinePos;

/**
 * @param file file name
 */
public
JavuRandomAccessLog (
    String file, int level)
throws IOException {
   super (level);

   String separator = System.getProperty ("line.separator");
   if (separator == null) separator = "\n";
   this.separator = separator;

   (new File (file)).delete();
   this.file = new RandomAccessFile (file, "rw");
}

protected
void println (String tag, String msg, int indent_delta, int level) {
   if (level > this.level) return;

   synchronized (this) {
      if (tag != null) doPrint (
         "["+tag+"] " + msg + separator);
      else  doPrint (
         msg + separator);
   }

   // Called outside the lock, so the listener can call getLine without holding this log.
   if (listener != null) listener.logUpdated();
}

protected
void doPrint (String str) {
   int sep;
   int startOffset = 0;
   int oldLineCount = lineCount;
   long end = -1;
   // Every '\n' ends one line, so a message containing breaks adds several lines. A trailing '\r'
   // is dropped, so "\r\n" separators work too.
   while ((sep=str.indexOf ('\n', startOffset)) != -1) {
      String line = str.substring (startOffset, sep);
      if (line.endsWith ("\r")) line = str.substring (startOffset, sep -1);
      lastUsed = lineCount;
      lineCount++;
      setCacheLine (lastUsed, line);
      startOffset = sep+1;
   }
   limitCacheSize();
   try {
      // Reads move the file pointer, so each write seeks to the end first.
      end = file.length();
      file.seek(end);
      // writeBytes keeps only the low byte of each char, and loadLine turns bytes back into chars
      // the same way.
      file.writeBytes (str);
   } catch (IOException ex) {
      // The message is dropped, so line numbers keep matching the file.
      lineCount = oldLineCount;
      try {
         if (end >= 0) file.setLength (end);
      } catch (IOException ex2) {
      }
   }
}

/**
 * if too big, remove some entries from the cache
 */
private
void limitCacheSize() {
   int excessEntries = cache.size() -CACHE_SIZE;
   if (excessEntries > 0) {
      // Hashtable key order is unspecified, so which entries outside the window are removed is
      // arbitrary.
      for (Enumeration en = cache.keys(); en.hasMoreElements() && excessEntries >0; ) {
         Integer number = (Integer) en.nextElement();
         if (number.intValue() > lastUsed +CACHE_WINDOW
         || number.intValue() < lastUsed -CACHE_WINDOW
         ) {
            cache.remove (number);
            excessEntries--;
         }
      }
   }
}

/** updates the cache
 * @param line number 0..n
 */
private
void setCacheLine (int line, String txt) {
   if (line < 0) return;

   cache.put (new Integer (line), txt);
}

/** 
 * Gets line from the cache if available,
 * otherwise loads it from disk.
 *
 * @param line  line number 0..n
 * @return line string, or null if no line found
 */
public synchronized
String getLine (int line) {

   if (line < 0 || line >= lineCount) return null;

   String txt = (String) cache.get (new Integer (line));
   if (txt == null) {

      txt = loadLine (line);
      if (txt != null) {

         setCacheLine (line, txt);

         limitCacheSize();

      }

   }
   // Moves the cache window's center to the line just read.
   lastUsed = line;
   return txt;

}
/**
 * Reads line from disk.
 */

private
String loadLine (int line) {
   try {
      long pos = 0;
      int line_n = 0;
      int direction = 1;
      // Lines in the second half are searched backward from the last byte.
      if (line > lineCount / 2) {
         pos = file.length() -1;
         line_n = lineCount -1;
         direction = -1;
      }

      /**
       * optimized random read:
       * start from the nearer end of the file,
       * or from the previous read position.
       */

      if (line >= lastReadLine) {
         // Goes forward from the last read line when that is closer than the end of the file.
         if (line - lastReadLine <= lineCount -line) {
            pos = lastReadLinePos;
            line_n = lastReadLine;
            direction = 1;
         }
      }
      else {
         // Goes backward from the '\n' that ends the line before the last read line. That byte is
         // not scanned, so the search starts inside line lastReadLine-1.
         if (lastReadLine - line < line){
            pos = lastReadLinePos -1;
            line_n = lastReadLine -1;
            direction = -1;
         }
      }

      byte buf[] = new byte[READ_BUF_SIZE];

      /**
       * Backward search:
       */

      if (direction == -1) {

         StringBuffer rev = new StringBuffer();

         int readLen;
         while (true) {
            // Each read covers the bytes before pos, not pos itself. For "a\nb\nc\n", pos 5 reads
            // "a\nb\nc".
            long offset = pos - buf.length;
            readLen = buf.length;
            if (offset < 0) {
               readLen += offset;
               offset = 0;
            }

            file.seek (offset);
            int read = file.read (buf, 0, readLen);
            if (read <= 0) return null; // end reached
            // pos follows the file offset of buf[i] during the scan.
            pos = offset + read -1;

            for (int i = read; i-- > 0; pos--) {
               if (buf[i] == '\n') {
                  if (line_n == line) {

                     lastReadLine = line;
                     // The offset of the line's first byte, where the forward search resumes.
                     lastReadLinePos = pos+1;

                     StringBuffer ln = new StringBuffer (rev.length());
                     // Characters were collected from last to first, so they are reversed here.
                     for (int j = rev.length(); j-- > 0;) ln.append (rev.charAt (j));
                     return ln.toString();

                  }
                  else line_n--;
               }
               else {
                  if (line_n == line && buf[i] != '\r') rev.append ((char) buf[i]);
               }
            }
            // The next read ends before the first byte scanned here.
            pos = offset;
         }

      }

      /**
       * Forward search:
       */

      if (direction == 1) {

         StringBuffer ln = new StringBuffer();
         boolean collecting = false;

         file.seek (pos);

         int readLen;
         while (true) {
            if ((readLen = file.read (buf)) <= 0) return null; // end reached

            for (int i = 0; i < readLen; i++, pos++) {
               if (! collecting && line_n == line) {
                  collecting = true;

                  lastReadLine = line;
                  // The offset of the first byte of the found line.
                  lastReadLinePos = pos;

               }

               if (buf[i] == '\n') {
                  line_n++;

                  if (collecting) return ln.toString();
               }
               else if (collecting && buf[i] != '\r') {
                  ln.append ((char) buf[i]);
               }
            }

         }
      }

      return null;
   }
   catch (IOException ex) {
   	return null;
   }

}

/**
 * returns the number of lines in the log
 */
public synchronized
int getLineCount(){
   return lineCount > 0 ? lineCount : 0;
}

}
