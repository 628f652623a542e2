/*
 * Runs the chat protocol server. startServer reads the config, opens the database and listening
 * socket, builds one handler per configured room, starts the event dispatcher and a thread on this
 * object, logs the JwdSessionClient in, and only then sets READY. Accepted sockets become
 * ClientConnections in a list capped at maxConnections. Members are ConnectionGroups indexed both
 * by name and by a generated key. Services, looked up by channel key, receive requests through
 * dispatchRequest. Most state is guarded by this object's monitor, which also drives the
 * wait/notify between accepting, removing connections and fastShutdown.
 */
package com.syretec.server.chatroom;

import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.log.JavuSubLog;
import com.syretec.jj.Packet;
import com.syretec.jj.server.TokenCodec;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.jjtp.config.RoomConfigLoader;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.instance.ServerBase;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.misc.TransferLimit;
import com.syretec.server.ui.ServerUI;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class JjtpServer extends ServerBase implements Runnable, JjtpConfigKeys
{
   /**
    * Created on first use by getJwdConnector and replaced unconditionally in startServer.
    */
   private JwdSessionClient jwdConnector;
   /**
    * Visible name to ConnectionGroup; together with usersByKey, guarded by the server lock.
    */
   private SortMap usersByName = new SortMap(); 
   private SortMap usersByKey = new SortMap();
   public Database database;
   private final ServiceRegistry services = new ServiceRegistry();
   EventDispatcher eventQueue = new EventDispatcher(this);   
   /**
    * One ClientInfo per configured room, parallel to the room list read in startServer.
    */
   private ClientInfo[] slots;
   private final BannerService bannerService;
   private int maxConnections;
   int transferConnectionLimit;
   private int transferRate;
   int requestLengthLimit;
   private String serverId;
   private String adminKey;   
   TransferLimit transferLimit;
   
   
   public JjtpServer(JavuServerInstance server) {
      super(server, new JavuSubLog(server.getLog(), "JJTP") );
      // The BannerService constructor registers itself through registerService; this works because
      // field initializers such as services run before the constructor body.
      bannerService = new BannerService(this);
   }
   
   public JwdSessionClient getJwdConnector()
   {
      if(jwdConnector == null)
         jwdConnector =  new JwdSessionClient(javuServer.getConfig(), this); 
      return jwdConnector;
   }

   public void startServer(JavuServerInstance server)
   {
      synchronized(this)
      {
         // Checking and setting the state under the lock lets only one caller move from CLOSED to
         // STARTING; any other call returns without doing anything.
         if(!isState(CLOSED))
            return;
         setState(STARTING);
      }

      // read basic parameters
      JavuServerConfig config = server.getConfig();
      maxConnections = config.getInteger(httpConnectionsLimit); 
      transferConnectionLimit = config.getInteger(jjtpTransferConnectionLimit);
      transferRate = config.getInteger(jjtpTransferTotalLimit);
      requestLengthLimit = config.getInteger(jjtpRequestLengthLimit);
      serverId = config.getString(jwdIdKey);
      adminKey = config.getString(ServerConfigKeys.ADMIN_KEY_A4);

      log.println();
      log.println();
      log.println("starting JJTP server");

      // load information from JJTP config
      database = new Database(log, config, server.getBasePath());

      // create jwd connector
      jwdConnector =  new JwdSessionClient(config, this); 

      // On every early failure the state goes back to CLOSED, so startServer can be called again
      // later.
      if(!database.open())
      {
         database.close();
         setState(CLOSED);
         return;
      }

      int port = config.getInteger(jjtpPort);
      try
      {
         serverSocket = new ServerSocket(port);
      }
      catch(IOException e)
      {
         log.errorPrintln("Could not listen on port " + Integer.toString(port));
         database.close();
         setState(CLOSED);
         return;
      }
      log.println("ready on port " + Integer.toString(port));

      // load the room configuration
      transferLimit = new TransferLimit(transferRate, null);
      RoomInfo[] roomInfos = RoomConfigLoader.loadRooms(config);

      // initialize room data
      ServiceBase[] handlers = new ServiceBase[roomInfos.length];
      // Each handler registers itself with this server from the ServiceBase constructor, so the
      // handlers array need not be kept. A roomType of "chat" gets a Room, and any other type gets
      // a RoomHandler.
      slots = new ClientInfo[roomInfos.length];
      int i;
      for(i = 0; i < roomInfos.length; i++)
      {
         slots[i] = new ClientInfo();
         if(!roomInfos[i].roomType.equals("chat"))
            handlers[i] = new RoomHandler(this, roomInfos[i], slots[i]);
         else
            handlers[i] = new Room(this, roomInfos[i], slots[i]);
      }

      // The dispatcher starts before this server's run thread and before login, and READY is set
      // last, so dispatchRequest ignores requests until startup has finished.
      eventQueue.start();
      new Thread(this).start();

      IntegrationPlug integrator = getInstance().getIntegrator(true);
      if(integrator != null)
         integrator.onStartServer();
      
      jwdConnector.login();

      setState(READY);
   }

   public String getAdminKey() {
      return adminKey;
   }
   
   public JavuServerInstance getInstance()
   {
      return javuServer;
   }

   protected void acceptConnection(Socket socket)
   {
      try
      {
         // registerConnection may wait while this lock is held. Its wait releases the monitor
         // entirely, so the synchronized removeConnection can still run and free a slot.
         synchronized(this) {
            ClientConnection user = new ClientConnection(socket, this);
            registerConnection(user);
            user.start2();
         }
      }
      catch(IOException e)
      {
         log.errorPrintln("Could not set up client connection: " + e);
         try
         {
            socket.close();
         }
         catch(IOException e2)
         {
         }
      }
   }

   private synchronized void registerConnection(ClientConnection user)
   {
      // Limit the number of connections.
      while(connections.size() >= maxConnections && isState(READY))
      {
         try
         {
            wait(100);
         }
         catch(InterruptedException e)
         {
         }
      }
      connections.add(user);
      javuServer.getUi().refreshData(ServerUI.UPDATE_SERVER);
   }

   public synchronized void removeConnection(ClientConnection user)
   {
      connections.remove(user);

      // A ConnectionGroup can hold several connections. Only when its last one goes are its name
      // and key freed for reuse.
      if(user.user != null)
      {
         user.user.removeConnection(user);
         if(user.user.connectionCount() == 0)
         {
            usersByName.remove(user.user.getName());
            if(user.user.getLabel() != null)
               usersByKey.remove(user.user.getLabel());
         }
      }

      // Wakes a thread waiting on this monitor, such as registerConnection waiting for a free
      // slot.
      notify();
      javuServer.getUi().refreshData(ServerUI.UPDATE_SERVER);
   }

   public void fastShutdown()
   {
      synchronized(this)
      {
         // Only the first call proceeds, and later or concurrent calls return at once. The
         // SHUTDOWN state also makes registerConnection stop waiting.
         if(isState(CLOSED) || isState(SHUTDOWN))
            return;
         setState(SHUTDOWN);
      }
      log.println("fast shutdown...");

      // close server socket
      try
      {
         if(serverSocket != null)
            serverSocket.close();
      }
      catch(IOException e)
      {
      }

      log.println("waiting for event queue...");
      eventQueue.stop();
      log.println("... done");

      // now wait for all connections to shutdown
      int count = 1;
      // Each connection is read under the lock but stopped outside it, so the synchronized
      // removeConnection can run. The loop ends only once stopping has emptied the connections
      // list.
      while(true)
      {
         ClientConnection connection;
         synchronized(this)
         {
            if(connections.size() == 0)
               break;
            connection = (ClientConnection)connections.elementAt(0);
         }
         log.println("waiting for client connection #" + count + ", user " + connection.getUserId() + " ...");
         connection.stop();
         log.println("... done");
         count++;
      }

      // wait for everything to shutdown
      synchronized(this)
      {
         // Waits for another thread to set CLOSED and notify this monitor.
         while(!isState(CLOSED))
         {
            log.println("waiting for server...");

            try
            {
               this.wait();
            }
            catch(InterruptedException e)
            {
            }
         }
      }

      // The connector logout and database close come last, after all connections have ended.
      log.println("waiting for jwd connector");
      if(jwdConnector != null) 
         jwdConnector.logout();
      log.println("... done");
      database.close();
      log.println("shutdown completed");
   }
   
   
   public void registerService(ServiceBase handler)
   {
      services.register(handler);
   }
   
   
   public void unregisterService(ServiceBase handler)
   {
      services.unregister(handler);
   }
   
   
   public synchronized ConnectionGroup getUserByName(String userName)
   {
      return (ConnectionGroup)usersByName.get(userName);
   }
   

   /**
    * Unlike findOrCreateUser, this neither renames a taken name nor assigns a key.
    */
   public synchronized ConnectionGroup getOrCreateUser(String userName)
   {
      ConnectionGroup user = getUserByName(userName);
      if(user == null)
      {
         user = new ConnectionGroup(userName);
         usersByName.set(userName, user);
      }
      return user;
   }

   
   /**
    * Find a user by visible name or private key or create a new user if necessary. The new name may be different
    * from the requested name if the name is already in use.
    */
   public synchronized ConnectionGroup findOrCreateUser(String userName, String userKey)
   {
      // Splits off a "~N" suffix found at index 1 or later, so a leading "~" is kept. For "bob~3",
      // userName becomes "bob" and userNameOnly stays "bob~3". For "bob~1", or a suffix that does
      // not parse (read as 0), both become "bob".
      int startIndex = userName.indexOf('~', 1);
      String userNameOnly = userName;
      if(startIndex != -1)
      {
         userName = userName.substring(0, startIndex);
         int suffix = IntegerFuns.parseInt(userNameOnly.substring(startIndex + 1), 0);
         if(suffix <= 1)
            userNameOnly = userName;
      }
      
      if(userKey != null)
      {
         ConnectionGroup user = (ConnectionGroup)usersByKey.get(userKey);
         // A known key returns the existing group only if its name matches either the requested
         // name or its base.
         if(user != null && (user.getName().equals(userNameOnly)
               || user.getName().equals(userName)))
            return user;
      }

      String name;
      // Tries the base name, then base~2, base~3 and so on, and takes the first free one with a
      // fresh key. If "bob" and "bob~2" are taken, the result is "bob~3". A key that is already in
      // use moves on to the next suffix.
      for(int i = 1; ; i++)
      {
         if(i > 1)
            name = userName + "~" + i;
         else
            name = userName;
         ConnectionGroup user = (ConnectionGroup)usersByName.get(name);
         if(user == null)
         {
         	String key = TokenCodec.makeShortKey(serverId);
         	if(usersByKey.get(key) == null)
         	{
               user = new ConnectionGroup(name);
               user.setLabel(key);
               usersByName.set(name, user);
               usersByKey.set(key, user);
               return user;
         	}
         }
      }
   }


   public ClientInfo[] getSlots()
   {
      return slots;
   }


   public void resetJwd()
   {
      getJwdConnector().wakePingThread();
   }


   public BannerService getBannerService()
   {
      return bannerService;
   }
   
   
   public boolean isAdminKeySet()
   {
      String key = javuServer.getConfig().getString(jwdIdKey);
      return key != null && TokenCodec.encodeLimited(key, null);
   }

   
   public String getServerSecret()
   {
      return javuServer.getConfig().getString(jwdIdKey);
   }
   

   
   public void refreshChatRooms()
   {      
      for(int i = 0; i < services.getServiceCount(); i++) {
	  	 ServiceBase service = services.getService(i);
         // Only ChatHandler services receive the notice.
         if(service instanceof ChatHandler)
			((ChatHandler)service).sendNotice();

      }
   }
   
   
   public void backupIfEnabled()
   {
      // Updates only while READY and when the config flag is set.
      if(isReady() && javuServer.getConfig().getBoolean(jwdUpdateKey))
         jwdConnector.updateConfig();
   }

   
   public String getJwdHost()
   {
      String jwdToken = getJwdConnector().sessionKey;
      // Returns null until the connector holds a session key.
      if(jwdToken == null)
         return null;
      return TokenCodec.dropFirst16(jwdToken);      
   }


   /**
    * Queues the removal of a member.
    */
   public void enqueueUserLeft(Member user)
   {
      // The enqueue methods hand their work to the event dispatcher thread instead of running it
      // on the caller's thread.
      eventQueue.queueDisconnect(user);
   }
  
   /**
    * Queues a packet to be sent to a member.
    */
   public void enqueueMessage(Member user, Packet outData)
   {
      eventQueue.queuePacket(user, outData);
   }   
   

   public void enqueueRequest(Packet inData, ClientConnection user) {
	  eventQueue.queueSend(inData, user);
   }

   /**
    * Passes a request to the service registered for its channel.
    */
   public void dispatchRequest(Packet inData, ClientConnection user) {
	  // Requests that arrive outside READY, or for a channel with no registered service, are
	  // dropped silently.
	  if(!isReady())
		  return;
      ServiceBase service = services.getService(inData.channel);
      if(service != null)
         service.handleConnectionRequest(inData, user);
   }


   public void scheduleTick(ServiceBase service, long dueTimeMs) {
	  eventQueue.schedule(service, dueTimeMs);
   }


   public void clearServices() {
      // The registry is emptied under its own lock, then clearUsers runs on each removed service
      // outside that lock.
      ServiceBase[] allServices = services.takeAllServices();
      int n = allServices.length;
      for(int i = 0; i < n; i++)
         allServices[i].clearUsers();
   }

   
   /**
    * Maps channel keys to services.
    */
   protected class ServiceRegistry
   {
      private final SortMap services = new SortMap();
      
      public int getServiceCount() {
		 return services.size();
	  }

      public synchronized ServiceBase getService(String service)
      {
         return (ServiceBase)services.get(service);
      }

      public synchronized ServiceBase getService(int index)
      {
         if(index >= services.size())
            return null;
         return (ServiceBase)services.value(index);
      }

      
      public synchronized void register(ServiceBase service)
      {
         services.set(service.getKey(), service);
      }

      
      public synchronized void unregister(ServiceBase service)
      {
         services.remove(service.getKey());
      }

      
      /**
       * Remove all services and return an array with the removed services. 
       */
      synchronized ServiceBase[] takeAllServices()
      {
         // Copying and clearing under one lock means no register call can land between them and be
         // lost.
         ServiceBase[] result = new ServiceBase[services.size()];
         services.getValues().copyInto(result);
         services.removeAllElements();
         return result;
      }

   }
}
