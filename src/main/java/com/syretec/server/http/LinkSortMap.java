/*
 * Keeps string key/value pairs in insertion order and original case, with lookup that ignores
 * case. add always appends, so duplicates are kept, while indexMap maps each lowercased key to one
 * position in the two parallel vectors. get and set use that position. getAll scans every entry,
 * so after add("Accept","a") and add("accept","b") it returns both values.
 */
package com.syretec.server.http;

import com.syretec.javux.util.SortMap;

import java.util.Enumeration;
import java.util.Vector;

public class LinkSortMap
{
  SortMap indexMap;
  Vector keys;
  Vector values;

  public LinkSortMap()
  {
    indexMap = new SortMap();
    keys = new Vector();
    values = new Vector();
  }

  public void add(String key, String value)
  {
    if (key == null)
      return;
    String k = key.toLowerCase();
    Integer idx = new Integer(keys.size());
    keys.addElement(key);
    values.addElement(value);
    indexMap.set(k, idx);
  }

  /**
   * An existing key gets its value replaced in place, keeping the old key's case; a new key is
   * appended only if the value is non-null.
   */
  public void set(String key, String value)
  {
    if (key == null)
      return;
    String k = key.toLowerCase();
    Integer idx = (Integer) indexMap.get(k);
    if (idx != null)
      values.setElementAt(value, idx.intValue());
    else
    {
      if (value != null)
      {
        idx = new Integer(keys.size());
        keys.addElement(key);
        values.addElement(value);
        indexMap.set(k, idx);
      }
    }
  }

  public String get(String key)
  {
    if (key == null)
      return null;
    String k = key.toLowerCase();
    Integer idx = (Integer) indexMap.get(k);
    if (idx != null)
      return (String) values.elementAt(idx.intValue());
    else
      return null;
  }

  public int size()
  {
    return keys.size();
  }

  public String key(int index)
  {
    return (String) keys.elementAt(index);
  }

  public Object value(int index)
  {
    return values.elementAt(index);
  }

  /**
   * Unlike get, this finds every duplicate added under the key.
   */
  public String[] getAll(String key)
  {
    Vector v = new Vector();
    for (int i = 0; i < keys.size(); ++i)
    {
      String k = (String) keys.elementAt(i);
      if (key.equalsIgnoreCase(k))
        v.addElement(values.elementAt(i));
    }
    String values[] = new String[v.size()];
    v.copyInto(values);
    return values;
  }

  /**
   * These are the lowercased keys from indexMap, not the original-case keys that key(index)
   * returns.
   */
  public Enumeration getMapKeys()
  {
    return indexMap.getKeys().elements();
  }

  public int getInteger(String key, int defvalue)
  {
    String s = get(key);
    if (s == null)
      return defvalue;
    try
    {
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

}
