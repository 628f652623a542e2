/*
 * Keeps a chat room with one owner. "privExit" kicks the sender, "userRemove" lets only the owner
 * remove a named member, and other commands go to the base ChatHandler. Every removal sends
 * "userRemove" to the remaining members. When the owner goes, the member at index 0 becomes owner
 * and is announced with "setOwner"; when getUser(0) gives null, the room disconnects all and takes
 * itself off its host Room. A join sends "userAdd" to the others and the member list to the
 * joiner, and invitedUsers holds the ids checked by isBanned.
 */
package com.syretec.server.chatroom;

import com.syretec.javux.util.SortMap;
import com.syretec.jj.Packet;

public class ChatRoom extends ChatHandler
{
   private String ownerId;
   private final Room host;
   private final SortMap invitedUsers;

   
   public String getOwnerId()
   {
      return ownerId;
   }


   public ChatRoom(JjtpServer server, Room host, String name, String ownerId)
   {
      super(server, name);
      this.host = host;
      this.ownerId = ownerId;
      invitedUsers = new SortMap();
   }
   
   
   public void handleRequest(Packet inData, Member user)
   {
      if(inData.command.equals("privExit"))
         kick(user);
      else if(inData.command.equals("userRemove"))
         removeUserById(inData.getString("userId", null), user.getUserId());
      else
         super.handleRequest(inData, user);
   }


   public void onUserRemoved(Member user)
   {
      removeUserAndReassignOwner(user);
   }


   
   public void kick(Member user)
   {
      user.leave();
      removeUserAndReassignOwner(user);
   }


   private void removeUserAndReassignOwner(Member user)
   {
      String userId = user.getUserId();
      Packet outData = new Packet("userRemove");
      outData.setString("user.1", user.getUserId());
      broadcastExcept(outData, user);

      String newOwnerId = null;
      boolean changeOwner = false;
      // Only the owner's departure changes ownership; changeOwner true with a null newOwnerId
      // means no member was found at index 0.
      if(ownerId.equals(userId))
      {
         changeOwner = true;
         Member newOwner = getUser(0);
         if(newOwner != null)
         {
            newOwnerId = newOwner.getUserId();
            ownerId = newOwnerId;
         }
      }
      if(changeOwner)
      {
         // disconnectAll here is this class's override, so the room is also removed from host.
         if(newOwnerId == null)
            disconnectAll();
         else
         {
            outData = new Packet("setOwner");
            outData.setString("ownerId", newOwnerId);
            broadcastExcept(outData, user);
         }
      }
   }

   
   public void disconnectAll()
   {
      super.disconnectAll();
      host.removeChat(this);
   }
   
   
   public void sendChatInfo(Member user)
   {
      Packet outData = new Packet("chatInfo");
      Member[] copy = getUsers();
      for(int i = 0; i < copy.length; i++)
         outData.setString("user." + Integer.toString(i + 1), copy[i].getUserId());
      user.send(outData);
   }

   
   
   public void acceptJoin(PendingMember request)
   {
      Member user = new Member(request, this);
      Packet outData = new Packet("userAdd");
      outData.setString("user.1", request.getUserId());
      broadcastExcept(outData, user);
      sendChatInfo(user);
      sendNoticeTo(request.getUserId());
   }
   
   private void removeUserById(String userId, String sender) {
      // Requests without a userId, or from anyone but the owner, are dropped without a reply.
      if(userId == null || !ownerId.equals(sender))
         return;
      Member toBeRemoved = getUser(userId);
      if(toBeRemoved != null) {
         Packet outData = new Packet("userRemove");
         outData.setString("user.1", userId);
         // The removed member gets its own notice here, because the broadcast inside kick skips
         // that member.
         toBeRemoved.send(outData);
         kick(toBeRemoved);
      }
   }
   
   public void addBan(String userId) {
      // The id is both key and value; isBanned only tests for a non-null entry.
      invitedUsers.set(userId, userId);
   }
   
   public boolean isBanned(String userId) {
      return invitedUsers.get(userId) != null;
   }
   
   public void removeBan(String userId) {
      invitedUsers.remove(userId);
   }

}
