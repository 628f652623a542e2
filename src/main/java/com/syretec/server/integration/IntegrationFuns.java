package com.syretec.server.integration;

/**
 * String helpers for reading a host name out of a URL and telling a named host from a numeric one
 * or localhost.
 */
public class IntegrationFuns {

  // Parse and Guess host name from string

  public static String hostFromUrl(String url) {
    // Strips an http or https scheme, then cuts at the first '/', '?' and ':'.
    if(url.startsWith("http://")) {
      url= url.substring(7);
    } else if(url.startsWith("https://")) {
      url= url.substring(8);
    }
    int i= url.indexOf('/');
    if(i!=-1) url= url.substring(0, i);
    i= url.indexOf('?');
    if(i!=-1) url= url.substring(0, i);
    i= url.indexOf(':');
    if(i!=-1) url= url.substring(0, i);
    return url;
  }

  public static boolean isDomainHost(String host) {
    int i;
      for(i= 0; i<host.length(); i++) {
      if(Character.isLetter(host.charAt(i))) break;
    }
    // True when the host holds any letter and is not "localhost", so a dotted numeric IPv4 host
    // gives false.
    return (i<host.length() && !host.equals("localhost")); // domain host
  }
}
