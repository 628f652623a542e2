package com.syretec.javux.util.lang;

import com.syretec.javux.misc.StringFuns;
import com.syretec.javux.util.SortMap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Provides language entries for the translation of GUI texts.
 * The source is read as UTF8 text of alternating key and value lines;
 * empty lines and lines starting with "#" are skipped,
 * and "\n" in keys and values stands for a line break.
 */
public
class Lang {
private SortMap tokens = new SortMap();

public
Lang () {
}

public
void load (URL url) {
   // Open and read errors are ignored; entries read before an error stay loaded.
   try {
      InputStream in = url.openStream();
      try {
         load (in);
      } finally {
         in.close();
      }
   } catch (IOException ex) {
   }
}

public
void load (String file) {
   try {
      FileInputStream in = new FileInputStream (file);
      try {
         load (in);
      } finally {
         in.close();
      }
   } catch (IOException ex) {
   }
}

private
void load (InputStream in)
throws IOException {
   InputStreamReader reader = null;
   try {
      // If UTF8 is not supported, the platform default encoding is used.
      reader = new InputStreamReader (in, "UTF8");
   } catch (UnsupportedEncodingException ex) {
      reader = new InputStreamReader (in);
   }
   BufferedReader rd = new BufferedReader (reader);
   String key = null, value = null;
   while (true) {
      key = rd.readLine();
      if (key == null) break;
      // A blank or "#" line in key position is skipped without using up a value line.
      if (key.length() == 0 || key.startsWith ("#")) continue;
      value = rd.readLine();
      // A key on the last line with no value after it is dropped.
      if (value == null) break;
      // A blank or "#" value drops its key, and the next line is read as a new key.
      if (value.length() == 0 || value.startsWith ("#")) continue;
      // The two characters backslash and n become a real line break.
      key = StringFuns.replaceAll (key, "\\n", "\n");
      value = StringFuns.replaceAll (value, "\\n", "\n");
      tokens.set (key, value);
   }
   in.close();
}

/**
 * just gets value, or null if none
 * No "^" prefix handling is made to the string
 */
public
String getFind (String key) {
   if (tokens == null) return null;
   return (String) tokens.get (key);
}

/**
 * strips the "^" marker together with the character following it
 */
private
String prepare (String str) {
   // Removes "^" and one more character, so "^xOpen" becomes "Open"; a lone "^" is kept.
   if (str.startsWith ("^") && str.length() >= 2) str = str.substring (2);
   return str;
}

/**
 * returns the translation of the key, or the key itself if none
 */
public
String get (String key) {
   if (tokens == null) return prepare (key);
   String value = (String) tokens.get (key);
   if (value == null) return prepare (key);
   return prepare (value);
}

public
String get (String key, String a1) {
   // Each overload fills the lower placeholders first, so "??2 of ??1" with a1 "3" and a2 "5"
   // gives "5 of 3".
   return StringFuns.replaceAll (get(key), "??1", a1);
}

public
String get (String key, String a1, String a2) {
   return StringFuns.replaceAll (get(key, a1), "??2", a2);
}

public
String get (String key, String a1, String a2, String a3) {
   return StringFuns.replaceAll (get(key, a1, a2), "??3", a3);
}

}
