/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.syretec.server.http.stdservlet;

public class AuthServlet
{
}
