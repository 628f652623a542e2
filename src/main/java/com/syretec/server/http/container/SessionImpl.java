/*
 * Holds one client session's timestamps, attributes and lifetime in seconds. Each change to the
 * lifetime goes through setKillingTime, which reports the new expiry to the container so that it
 * can keep track of the earliest-expiring session and purge expired ones on lookup. The session id
 * is assigned by the container when the session is added.
 */
package com.syretec.server.http.container;

import com.syretec.javux.util.SortMap;

import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * The class to implement session specified at servlet specification as HttpSession
 * Sessions are held at the ServletContainer
 */
public class SessionImpl implements HttpSession {
  ServletContainer container;      //!< ServletContainer where this Session belongs
  long created;                    //!< creation time
  long accessed;                   //!< last access time
  long killAfter;                  //!< session killing time
  String sessionId;                //!< session ID as an index in ServletContainer table

  int interval;        //!< lifetime after last access
  boolean newOne;                  //!< if this session is newly created
  SortMap attribs;                 //!< attributes

  public SessionImpl(ServletContainer container, int interval) {
    super();
    this.container = container;
    this.interval = interval;
    this.newOne = true;
    this.attribs = new SortMap();
    // killAfter stays 0 until setKillingTime runs, which the container's addSession does right
    // after assigning the id.
    this.created = this.accessed = System.currentTimeMillis();
  }

  /** sets killing time */
  void setKillingTime() {
    // An interval of 0 gives a time already past, so the next expiry check removes the session,
    // and a negative interval never expires; with accessed 10000 and interval 30, killAfter
    // becomes 40000.
    if (interval == 0) {
      killAfter = 0;
    } else if (interval<0) {
      killAfter = Long.MAX_VALUE;
    } else {
      // The cast to long keeps interval * 1000 from overflowing int for large intervals.
      killAfter = accessed + (long)interval * 1000;
    }
    // Reporting every new expiry lets the container recheck the earliest one when this session was
    // the one due next.
    container.applaySessionKillingTime(this);
  }

  /**
   * cookie for the session
   * @return javax.servlet.http.Cookie cookie created
   */
  public Cookie getCookie() {
    Cookie cookie = new Cookie("JSESSIONID", sessionId);
    // The cookie gets the session's own interval, so a negative value keeps the cookie for the
    // browser session and 0 asks the browser to delete it.
    cookie.setMaxAge(interval);
    return cookie;
  }

  //------------------------------------------------------------------------------
  // for javax.servlet.http.HttpSession
  //------------------------------------------------------------------------------
  public long getCreationTime() {
     return this.created;
   }

  public String getId() {
    return this.sessionId;
  }

  public long getLastAccessedTime() {
    return this.accessed;
  }

  public ServletContext getServletContext() {
    return null;
  }

  public void setMaxInactiveInterval(int interval) {
    this.interval = interval;
    this.setKillingTime();
  }

  public int getMaxInactiveInterval() {
    return this.interval;
  }

  public HttpSessionContext getSessionContext() {
    return null;
  }

  public Object getAttribute(String name) {
    return this.attribs.get(name);
  }

  public Object getValue(String name) {
    return this.getAttribute(name);
  }

  public Enumeration getAttributeNames() {
    return this.attribs.getKeys().elements();
  }

  public String [] getValueNames() {
    String [] names = new String[this.attribs.size()];
    this.attribs.getKeys().copyInto(names);
    return names;
  }

  public void setAttribute(String name, Object value) {
    // A null name or value is ignored, so setting null never removes an existing attribute.
    if (name == null || value == null) {
      return;
    }
    this.attribs.set(name, value);
  }

  public void putValue(String name, Object value) {
    this.setAttribute(name, value);
  }

  public void removeAttribute(String name) {
    this.attribs.remove(name);
  }

  public void removeValue(String name) {
    this.removeAttribute(name);
  }

  public void invalidate() {
    // With a killAfter of 0 this session becomes the container's next to kill, so the next
    // getSession call purges it and returns null for its id.
    this.interval = 0;
    this.setKillingTime();
  }

  public boolean isNew() {
    return this.newOne;
  }

}
