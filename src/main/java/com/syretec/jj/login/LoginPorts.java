/*
 * Declares the login port number and inherits the ResultCode constants.
 */
package com.syretec.jj.login;

import com.syretec.jj.ResultCode;

public interface LoginPorts extends ResultCode
{
	public final static int LOGIN_PORT = 5801;
}
