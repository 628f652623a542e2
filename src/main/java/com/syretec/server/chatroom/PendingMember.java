/*
 * A PairedConnection that also carries an emot string, which callers set and read; it adds no
 * other behaviour.
 */
package com.syretec.server.chatroom;

public class PendingMember extends PairedConnection
{
   private String emot;


   public PendingMember(ClientConnection user, ServiceBase service, ChatHandler server)
   {
      super(user, service, server);
   }


    public String getEmot()
   {
      return emot;
   }


   public void setEmot(String emot)
   {
      this.emot = emot;
   }
}
