package com.syretec.javux.util.log;

/**
 * Notified when a log has been updated.
 */

public
interface JavuLogListener {
/**
 * JavuRandomAccessLog calls this after each entry, on the logging thread and outside its lock.
 */
public void logUpdated();
}
