/*
 * Checked exception that carries a numeric code along with its message.
 */
package com.syretec.server.http.container;

public class RequestException extends Exception
{

  int code;
  String message;

  RequestException(int code, String message)
  {
    super(message);
    this.code = code;
  }

}
