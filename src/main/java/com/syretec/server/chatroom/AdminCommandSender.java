/*
 * Connects to the server at the local loopback address and port, proves it holds the admin key,
 * then sends one command and waits for the reply. The proof sends authBegin, reads a token from
 * the reply's keyC22 field, combines it with the admin key through TokenCodec.digestConcat and
 * returns it as keyA6 in an adminAuth packet. Success or failure is reported only through the log.
 * As a Runnable it can run on its own thread.
 */
package com.syretec.server.chatroom;

import com.syretec.javux.util.log.JavuLog;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;
import com.syretec.jj.server.TokenCodec;

import java.io.IOException;
import java.net.Socket;

/**
 * Handle sending of admin commands to the server.  
 */
public class AdminCommandSender extends SocketSessionBase implements Runnable
{
   // the admin key
   private final String adminKey;
   
   // the command to send (e.g. "gui", "shutdown")
   private final String command;

   // the server port to send to 
   private final int port;

   private final JavuLog log;
   

   
   /**
    * Only stores its arguments; no connection is made until run is called.
    */
   public AdminCommandSender(JavuLog log, String adminKey, int port, String command) {
      this.log = log;
      this.adminKey = adminKey;
      this.port = port;
      this.command = command;
   }
   
   
   public void run()
   {
      String host = "127.0.0.1"; // only local connections for admin
      Socket clientSocket = null;
      try
      {
         clientSocket = new Socket(host, port);
         // The later writeMessage and readMessage calls rely on this attached socket; if
         // connecting fails, the method returns before any of them.
         attachSocket(clientSocket);
      }
      catch(IOException e)
      {
         log.println("can't connect to " + host + ":" + port);
         return;
      }
      
      // authenticate to the server
      writeMessage(new Packet("authBegin"));
      // A null reply is treated as failure, and each later step runs only after a non-null reply.
      Packet inData = readMessage(null);
      boolean sentOkay = false;
      if(inData != null)
      {
         Packet outData;
         String token = inData.getString("keyC22", null);
         if(token != null)
         {
            outData = new Packet("adminAuth");
            token = TokenCodec.digestConcat(adminKey, token);
            outData.setString("keyA6", token);
            writeMessage(outData);
            inData = readMessage(null);
            // Only result code 0 counts as accepted; any other reply ends on the "not sent" path.
            if(inData != null && inData.getResult() == 0)
            {
               // run the command
               if(command.equals("shutdown")) {
                  // "fast shutdown"
                  outData = new Packet("shutdown");
                  // Any command other than "shutdown" is sent as a "gui" packet, not under its own
                  // name.
                  outData.setInteger("fast", 1);
                  writeMessage(outData);
                  readMessage(null);
               }
               else {
	               // run the command
	               // "gui"
	               outData = new Packet("gui");
	               writeMessage(outData);
	               readMessage(null);
               }
               // The socket is closed directly here on success; closeSocket below runs only on the
               // failure paths.
               try {
                  clientSocket.close();
               } catch(IOException e) {}
	           log.println("command "+command+" sent");
               sentOkay = true;
            }
         }
      }
      // This covers every way through after connecting: no reply, no token in the reply, or a
      // rejected adminAuth.
      if(sentOkay == false)
      {
         closeSocket();
         log.println("command "+command+" not sent");
      }
   }
}
