/*
 * Runs a session over a socket with two threads: a sender thread takes queued packets and writes
 * each one, and a receiver thread reads packets and passes them to onMessage. attachSocket must
 * run before start2, or the loops find no streams and end at once. When either loop ends it calls
 * stop, which closes the socket, waits until both threads have cleared their fields, marks the
 * session stopped and then calls onStopped. The object's monitor guards the queue, the thread
 * fields and the state, and send, sendLoop and stop signal each other through wait and notifyAll
 * on it.
 */
package com.syretec.jj.base;

import com.syretec.javux.proptree.PropTreeDocWriter;
import com.syretec.jj.Packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class SocketSessionBase
{
	protected Socket socket;
	protected OutputStream outputStream;
	protected InputStream inputStream;
	
	private Vector outgoingQueue = new Vector();
	public final static int DEFAULT_PORT = 8051;
	
	private PropTreeDocWriter docWriter;
	protected String defaultChannel = "ctrl";
	protected String remoteName;
	
	final static public int STATE_STOPPED = 0;
	final static public int STATE_STARTING = 1;
	final static public int STATE_RUNNING = 2;
	final static public int STATE_STOPPING = 3;
	
	protected int state = STATE_STOPPED;
	
	protected SocketSessionBase()
	{
		// Every outgoing header block is written by this one writer, so these settings fix the
		// header text layout.
		docWriter = new PropTreeDocWriter();
		docWriter.setRelativeDots(3);
		docWriter.setAssignment(": ");
		docWriter.setIndent(" ");
		docWriter.setSeparator("\n");
	}
	
	protected void attachSocket(Socket sock) throws IOException
	{
		// The streams are fetched before any field is set, so an IOException leaves the session
		// unchanged.
		OutputStream outs = sock.getOutputStream();
		InputStream ins = sock.getInputStream();
		
		synchronized(this)
		{
			socket = sock;
			inputStream = ins;
			outputStream = outs;
		}
	}

	protected void onStopped()
	{		
	}

	protected void onMessage(Packet p)
	{		
	}
	
	public boolean isRunning()
	{
		return state == STATE_RUNNING;
	}
	
	private Thread senderThread;
	private Thread receiverThread;
	
	public synchronized void start2()
	{
		senderThread = new Thread(new Runnable() { public void run() {	sendLoop(); } });
		receiverThread = new Thread(new Runnable() { public void run() {	receiveLoop(); } });
		
		state = STATE_RUNNING;
		senderThread.start();
		receiverThread.start();
	}
	
	public void stop()
	{
		synchronized(this)
		{
			// A second caller waits here while a stop is in progress, then finds STATE_STOPPED and
			// returns, so one stop runs the teardown.
			while (state == STATE_STOPPING)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			if (state == STATE_STOPPED)
			{
				return;
			}
			state = STATE_STOPPING;
		}
		
		closeSocket();
		
		synchronized(this)
		{
			// Each loop calls stop on exit, so the calling loop thread must skip waiting for its
			// own field, which it has already cleared.
			Thread ct = Thread.currentThread();
			if (ct != senderThread)
			{
				while(senderThread != null)
				{
					// Wakes a sender parked in wait; because the state is no longer RUNNING, it
					// leaves its loop and clears senderThread.
					notifyAll();
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
			if (ct != receiverThread)
			{
				while(receiverThread != null)
				{
					notifyAll();
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
			state = STATE_STOPPED;
			this.notifyAll(); 
		}
		
		// do something after all threads stopped
		onStopped();
	}
	
	protected void closeSocket()
	{
		// The field is read and cleared first, so a later call finds null and does not close the
		// socket again.
		Socket sock = socket;
		socket = null;
		if (sock != null)
		{
			try
			{
				sock.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public synchronized void send(Packet p)
	{
		outgoingQueue.addElement(p);
		// Wakes a thread waiting on this object, normally the sender idle in sendLoop.
		notify();
	}

	protected void sendLoop()
	{
		while (isRunning())
		{
			Packet m = null;
			synchronized(this)
			{
				if (outgoingQueue.size() > 0)
				{
					m = (Packet)outgoingQueue.firstElement();
					outgoingQueue.removeElementAt(0);
				}
			}
			if (m == null)
			{
				synchronized (this)
				{
					// The queue is checked again under the lock before waiting, so a packet added
					// between the two blocks is not missed.
					if (outgoingQueue.size() > 0)
					{
						continue;
					}
					try
					{						
						wait();
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
			else if (!writeMessage(m))
			{
				// A failed write ends the loop, and the stop call below then shuts down the whole
				// session.
				break;
			}
		}
		
		synchronized (this)
		{
			// Clearing this field is the condition stop waits for.
			senderThread = null;
			notifyAll();
		}
		
		// this will stop the service
		stop();
	}
	
	protected void receiveLoop()
	{
		while (isRunning())
		{
			// A null packet, which readMessage also returns when no input stream is attached, ends
			// the loop.
			Packet m = readMessage(null);
			if (m == null)
			{
				break;
			}
			onMessage(m);
		}
		
		synchronized(this)
		{
			receiverThread = null;
			notifyAll();
		}
		
		// this will stop the service
		stop();
	}

	protected boolean writeMessage(Packet m)
	{
		return writeMessage(m, null);
	}
	
	protected boolean writeMessage(Packet m, ByteArrayOutputStream logos)
	{
		// The whole message is built in memory first and then sent with a single write and flush.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		m.syncHeaders(this.defaultChannel);

		// write header
		this.docWriter.save(os, m.props);

		// The log stream receives only a copy of the header text, not the separator or the
		// binaries.
		if (logos != null)
		{
			this.docWriter.save(logos, m.props);
		}

		// delimbyte
		os.write('\r');
		// CR LF ends the header block; any binary parts follow it.
		os.write('\n');
		
		if (m.binaries != null)
		{
			try
			{
				byte[] buf;
				int size;
				for (int i=0; i<m.binaries.size(); i++)
				{
					buf = (byte[])m.binaries.elementAt(i);
					size = (buf == null ? 0 : buf.length);
					// Each binary gets a 4-byte big-endian length prefix: 300 bytes gives 00 00 01
					// 2C, and a null entry writes length 0 with no data.
					os.write(size >> 24);
					os.write((size >> 16)&0xFF);
					os.write((size >> 8)&0xFF);
					os.write(size&0xFF);
					if (buf != null)
					{
						os.write(buf);
					}
				}
			}
			catch (IOException e)
			{
				// should never happen
			}		
		}
		
		// write
		OutputStream outstream = this.outputStream;
		// Returning false here makes sendLoop end the session.
		if (outstream == null)
		{
			// no output, ignored
			return false;
		}

		try
		{
			outstream.write(os.toByteArray());
			outstream.flush();
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}
	
	protected Packet readMessage(ByteArrayOutputStream logos)
	{
		InputStream inputstream = this.inputStream;
		if (inputstream == null)
		{
			return null;
		}
		
		Packet m = Packet.readPacket(inputstream, logos);
		
		if (m != null)
		{
			m.loadHeaders(this.defaultChannel, remoteName);
		}
		return m;
	}
}
