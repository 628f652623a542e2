package com.syretec.server.chatroom;

public class PendingMember extends PairedConnection
{
   private String userId;


   public PendingMember(ClientConnection user, ServiceBase service, ChatHandler server)
   {
      super(user, service, server);
   }


    public String getStoredUserId()
   {
      return userId;
   }


   public void setUserId(String userId)
   {
      this.userId = userId;
   }
}
