/*
 * Reports whether the named class loads and instantiates, treating any exception as false.
 */
package com.syretec.server.instance;

public class DatabaseFuns
{
public static boolean isDriver(String DriverName)
{
	try
	{
		java.lang.Class.forName(DriverName).newInstance();
		return true;
	}catch(Exception e)
	{}
	return false;
}

}
