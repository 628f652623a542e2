/*
 * Base for channel services. The constructor registers the service with the server under its key,
 * and members are held in a map keyed by user id for lookup and broadcast. Subclasses implement
 * the request, connection-request and removal hooks, and may override onEmpty and tick.
 */
package com.syretec.server.chatroom;

import com.syretec.javux.util.SortMap;
import com.syretec.jj.Packet;

public abstract class ServiceBase
{
   protected String service;
   protected String key;
   private SortMap users = new SortMap();
   protected final JjtpServer server;

   public ServiceBase(JjtpServer server, String name, String key)
   {
      this.server = server;
      this.service = name;
      this.key = key;
      // Because registration happens in the superclass constructor, a service can be found by its
      // key before the subclass constructor body has run.
      server.registerService(this);
   }

   protected void addUser(Member user)
   {
      users.set(user.getUserId(), user);
   }
   
   protected void removeUser(Member user)
   {
      users.remove(user.getUserId());
      // onEmpty runs only when removeUser takes out the last member; clearUsers does not trigger
      // it.
      if(users.size() == 0)
         onEmpty();
   }

   public void onEmpty() {
   }
   
   public Member[] getUsers()
   {
      Member[] result = new Member[users.size()];
      users.getValues().copyInto(result);
      return result;
   }

   public Member getUser(String userId)
   {
      return (Member)users.get(userId);
   }

   public Member getUser(int index)
   {
      if(index >= users.size())
         return null;
      return (Member)users.value(index);
   }
   
   public int getUserCount()
   {
      return users.size();
   }

   public void disconnectAll() {
      // Iterates over a copy because leave may change the member map, then unregisters the service
      // so its channel no longer receives requests.
      Member[] copy = getUsers();
      for(int i = 0; i < copy.length; i++)
         copy[i].leave();
      server.unregisterService(this);
   }
   
   public void clearUsers() {
      users.removeAllElements();
   }

   public abstract void handleRequest(Packet inData, Member user);
   public abstract void handleConnectionRequest(Packet inData, ClientConnection user);
   public abstract void onUserRemoved(Member user);
   
   public void tick(long timeInMs) {
   }

   public JjtpServer getServer() {
      return server;
   }
   
   public String getService()
   {
      return service;
   }
   public String getKey()
   {
      return key;
   }

   public void broadcastExcept(Packet outData, Member from)
   { 
      // Stamps this service's key as the channel only when the packet has none, so a packet
      // already set for another channel keeps it.
      if(outData.channel == null)
         outData.channel = key;

      int n = getUserCount();
      for(int i = 0; i < n; i++) {
         Member user = getUser(i);
         // Compares by identity; passing null as from sends to every member.
         if(user != from)
            user.send(outData);
      }
   }

}
