/*
 * Lists ten consecutive login port numbers and inherits the ResultCode constants.
 */
package com.syretec.jj.server;

import com.syretec.jj.ResultCode;

public interface ServerPorts extends ResultCode
{
	/**
	 * The ports are numbered in sequence, so login port n is 5500 + n, giving 5501 to 5510.
	 */
	public final static int PORT_LOGIN_1 = 5501;
	public final static int PORT_LOGIN_2 = 5502;
	public final static int PORT_LOGIN_3 = 5503;
	public final static int PORT_LOGIN_4 = 5504;
	public final static int PORT_LOGIN_5 = 5505;
	public final static int PORT_LOGIN_6 = 5506;
	public final static int PORT_LOGIN_7 = 5507;
	public final static int PORT_LOGIN_8 = 5508;
	public final static int PORT_LOGIN_9 = 5509;
	public final static int PORT_LOGIN_10 = 5510;
}
