/*
 * Shared accept loop for socket servers: subclasses set serverSocket and handle each socket in
 * acceptConnection, while run drives the loop on a thread. setState records the state and asks the
 * UI to refresh its server data.
 */
package com.syretec.server.instance;

import com.syretec.javux.util.log.JavuLog;
import com.syretec.server.ui.ServerUI;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public abstract class ServerBase implements Runnable
{
public final static int CLOSED=0;
public final static int STARTING=1;
public final static int READY=2;

public final static int SHUTDOWN=3;
private int state=CLOSED;

protected ServerSocket serverSocket;
protected Vector connections=new Vector();
protected final JavuLog log;
protected final JavuServerInstance javuServer;

public boolean isReady() { return state==READY; }
public boolean isClosed() { return state==CLOSED; }
protected boolean isState(int aState) { return state==aState; }
protected synchronized void setState(int newState) {
    state=newState;;
    javuServer.getUi().refreshData(ServerUI.UPDATE_SERVER);
}

public JavuServerInstance getJavuServer() { return javuServer; }
public JavuLog getLog() { return log; }

public ServerBase(JavuServerInstance javuServer,JavuLog log)
{
this.javuServer=javuServer;
this.log=log;
}


public void run()
{
try
{
	doServerLoop();
} catch(Throwable e) { getLog().println("Server error "+e.getMessage()); }
// Setting CLOSED and calling notify under the monitor wakes any thread waiting on this object once
// the loop ends, whether normally or by a Throwable.
synchronized(this)
{
	setState(CLOSED);
	notify();
}
}

protected void doServerLoop()
{
Socket s;
while(true)
{
	try
	{
		s=serverSocket.accept();
	} catch(IOException e)
	{
		// Accept failures end the loop only during SHUTDOWN or after the socket closes; any other
		// failure is logged and retried.
		if (isState(SHUTDOWN)) break;
		else if (serverSocket.isClosed()) break;
		log.errorPrintln("connection failed");
		continue;
	}
	// A socket accepted after shutdown began is closed instead of handled.
	if (isState(SHUTDOWN))
	{
		try
		{
			s.close();
		} catch(IOException e)
		{
			
		}
		break;
	}
	
	acceptConnection(s);
}
}

abstract protected void acceptConnection(Socket s);

public ServerBaseStats getStats()
{
ServerBaseStats ret=new ServerBaseStats();
ret.state=state;
ServerSocket socket=serverSocket;
if (socket!=null) ret.port=socket.getLocalPort();
ret.connections=connections.size();
return ret;
}
           

}
