/*
 * Runs one chat room channel. It admits connections through roomEnter up to a configured user
 * limit and answers member requests by command name. It also owns the private ChatRoom instances,
 * keyed by chat id in chats. Each request path ends in notifyStatus, which copies the user count
 * into the shared ClientInfo only when needsUpdate was set. Between privInvite and privInviteAck,
 * addBan and isBanned mark a pending invitation.
 */
package com.syretec.server.chatroom;

import com.syretec.javux.util.SortMap;
import com.syretec.jj.Packet;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.jjtp.config.JjtpConfigKeys;

public class Room extends ServiceBase {

    private final RoomInfo roomInfo;

    /**
     * Maximum number of private chats one user may own at a time, read from server config.
     */
    private final int privLimit;
    private final int userLimit;

    /**
     * Private chats of this room, keyed by chat id and holding ChatRoom values.
     */
    private final SortMap chats;

    private final ChatHandler roomChat;

    private final ClientInfo status;

    /**
     * Set whenever membership may have changed; notifyStatus consumes it so the status is
     * recomputed only after such changes.
     */
    private boolean needsUpdate;

    public Room(JjtpServer server, RoomInfo room, ClientInfo status)
    {
        super(server, "room", room.roomId);

        roomInfo = room;
        chats = new SortMap();

        JavuServerConfig serverConf = server.getJavuServer().getConfig();

        privLimit = serverConf.getInteger(JjtpConfigKeys.roomChatPrivsLimit);
        userLimit = serverConf.getInteger(JjtpConfigKeys.roomChatUsersLimit);

        roomChat = new ChatHandler(server, "chat." + room.roomId);

        this.status = status;

        needsUpdate = true;
        notifyStatus();
    }

    public void handleConnectionRequest(Packet packet, ClientConnection conn)
    {
        if (packet.command.equals("roomEnter"))
        {
            handleRoomEnter(packet, conn);
        }

        notifyStatus();
    }

    public void handleRequest(Packet packet, Member user)
    {
        // The casts assume members of this room are PendingMember instances; any other Member type
        // would throw ClassCastException here.
        if (packet.command.equals("roomStateReq"))
        {
            sendRoomState((PairedConnection) user);
        }
        else if (packet.command.equals("userUpdate"))
        {
            handleEmotUpdate((PendingMember) user, packet.sender, packet);
        }
        else if (packet.command.equals("roomExit"))
        {
            handleRoomExit((PairedConnection) user, user.getUserId());
        }
        else if (packet.command.equals("privNew"))
        {
            openPrivateChat((PendingMember) user);
        }
        else if (packet.command.equals("privInvite"))
        {
            inviteToChat((PendingMember) user,
                    packet.getString("chat", null),
                    packet.getString("userId", null));
        }
        else if (packet.command.equals("privInviteAck"))
        {
            acceptInvite((PendingMember) user,
                    packet.getString("chat", null),
                    packet.getInteger("ack", 3),
                    packet);
        }

        notifyStatus();
    }

    private void openPrivateChat(PendingMember user)
    {
        // Chat ids are the room key plus a database sequence number, e.g. room key "r1" and next
        // id 7 give "r1.7".
        String chatId = key + "." + server.database.nextId(key, true);
        Packet reply = new Packet("privNewAck");

        ChatRoom chat = null;
        Member member = null;
        String creatorId = user.getUserId();

        // With privLimit 3, a user who already owns 3 chats gets result 5000 and no chat is
        // created.
        if (countChatsOf(creatorId) < privLimit)
        {
            chat = new ChatRoom(server, this, chatId, creatorId);
            member = new Member(user, chat);
            putChat(chatId, chat);
            reply.setResult(0);
            reply.setString("chat", chatId);
        }
        else
        {
            reply.setResult(5000);
        }

        // The ack carrying the chat id goes out before the chat info and notice, so the client
        // learns the id first.
        user.send(reply);

        if (chat != null)
        {
            chat.sendChatInfo(member);
            chat.sendNoticeTo(creatorId);
        }
    }

    private void putChat(String key, ChatRoom chat)
    {
        chats.set(key, chat);
    }

    private int countChatsOf(String userId)
    {
        int count = 0;

        for (int i = 0; i < chats.size(); i++)
        {
            ChatRoom chat = (ChatRoom)chats.value(i);

            if (chat.getOwnerId().equals(userId))
            {
                ++count;
            }
        }

        return count;
    }

    public void removeChat(ChatRoom chat)
    {
        chats.remove(chat.getKey());
    }

    // Removes the given user from every private chat of this room.
    private void kickFromPrivateChats(String userId)
    {
        // The values are copied into an array first, so the loop runs over a fixed snapshot even
        // if a kick leads to removeChat changing the map.
        ChatRoom[] copy = new ChatRoom[chats.size()];
        chats.getValues().copyInto(copy);

        for (int i = 0; i < copy.length; i++)
        {
            ChatRoom chat = copy[i];
            Member member = chat.getUser(userId);

            if (member != null)
                chat.kick(member);
        }
    }

    public ChatRoom findChat(String chatId)
    {
        return (ChatRoom)chats.get(chatId);
    }

    private void inviteToChat(PendingMember ownerConn, String chatId, String userId)
    {
        ChatRoom chat = findChat(chatId);

        if ((chatId != null) && (userId != null) && (chat != null))
        {
            // Only the chat's owner may invite; requests from anyone else are silently ignored.
            if (chat.getOwnerId().equals(ownerConn.getUserId()))
            {
                Member invitedConn = getUser(userId);

                if (invitedConn != null)
                {
                    Packet invite;

                    // The invited id is recorded here and checked by acceptInvite, so an ack is
                    // only honoured for a user who was actually invited.
                    chat.addBan(userId);

                    invite = new Packet("privInvite");
                    invite.setString("chat", chatId);
                    invite.setString("ownerId", ownerConn.getUserId());
                    invitedConn.send(invite);
                }
            }
        }
    }

    private void acceptInvite(PendingMember userConn, String chatId, int ack, Packet packet)
    {
        ChatRoom chat = findChat(chatId);

        if ((chat != null) && chat.isBanned(userConn.getUserId()))
        {
            // The mark is removed before handling the answer, so each invitation can be answered
            // once.
            chat.removeBan(userConn.getUserId());

            if (ack == 0)
            {
                chat.acceptJoin(userConn);
            }
            else
            {
                // A declined invite is forwarded unchanged to the owner, if the owner is still in
                // the room.
                Member owner = getUser(chat.getOwnerId());

                if (owner != null)
                {
                    owner.send(packet);
                }
            }
        }
    }

    public void onUserRemoved(Member user)
    {
        broadcastUserExit((PairedConnection) user, user.getUserId());
        notifyStatus();
    }

    private void handleRoomEnter(Packet packet, ClientConnection conn)
    {
        PendingMember newMember = null;
        Member prevMember = getUser(conn.getUserId());

        // A connection re-entering the room replaces its earlier membership; the old one is
        // disconnected before the limit check, so it does not count against the limit.
        if (prevMember != null)
            prevMember.disconnect();

        int result;

        // With userLimit 50 and 49 users present, the entry succeeds; at 50 it fails with 5005 and
        // no member is created.
        if (getUserCount() < userLimit)
        {
            newMember = new PendingMember(conn, this, roomChat);
            needsUpdate = true;
            result = 0;
        }
        else
            result = 5005;

        Packet roomAck = new Packet("roomEnterAck");

        roomAck.setResult(result);
        roomAck.channel = key;
        conn.send(roomAck);

        // The result is only ever 0 or 5005, so this block runs exactly when newMember was
        // created.
        if (result != 5005)
        {
            Packet roomInfo = new Packet("roomInfo");

            roomInfo.setString("type", this.roomInfo.roomType);
            roomInfo.setString("title", server.getJavuServer().getConfig().getString(JjtpConfigKeys.jwdTitle));
            roomInfo.setInteger("privLimit", privLimit);

            if (result == 0)
            {
                addChatInfo(roomInfo, roomChat, newMember);
            }

            newMember.send(roomInfo);

            sendRoomState(newMember);

            if (result == 0)
            {
                Packet eho = new Packet("updateUser");
                String name;

                eho.setString("user.1.userId", newMember.getUserId());

                if (!newMember.isGuest())
                {
                    name = newMember.getUserName();

                    if (name != null)
                    {
                        eho.setString("user.1.uName", name);
                    }
                }

                // The new user gets the full state through sendRoomState, so the others only
                // receive this single-user update.
                broadcastExcept(eho, newMember);

                roomChat.sendNoticeTo(newMember.getUserId());
            }
        }
    }

    private void handleRoomExit(PairedConnection user, String userId)
    {
        // The member is unregistered before the broadcast, so broadcastExcept does not reach the
        // leaving user.
        user.leave();

        broadcastUserExit(user, userId);
    }

    private void broadcastUserExit(PairedConnection user, String userId)
    {
        needsUpdate = true;

        // A user leaving the room is also removed from every private chat that still holds them.
        kickFromPrivateChats(userId);

        Packet eho = new Packet("roomExitEho");
        eho.setString("userId", userId);
        broadcastExcept(eho, user);
    }

    private void sendRoomState(PairedConnection conn)
    {
        Packet packet = new Packet("roomState", key);

        // Entries are numbered from 1, e.g. the first user becomes "user.1.userId"; a null slot is
        // skipped and leaves a gap in the numbering.
        for (int i = 0; i < getUserCount(); i++)
        {
            int index = i + 1;
            PendingMember pmb = (PendingMember)getUser(i);
            String idKey, nameKey, emotKey;
            String value;

            if (pmb != null)
            {
                idKey = "user." + index + ".userId";

                packet.setString(idKey, pmb.getUserId());

                nameKey = "user." + index + ".uName";
                value = pmb.getUserName();

                if (value != null) packet.setString(nameKey, value);

                emotKey = "user." + index + ".emot";
                value = pmb.getEmot();

                if (value != null) packet.setString(emotKey, value);
            }
        }

        conn.send(packet);
    }

    private void handleEmotUpdate(PendingMember user, String userId, Packet packet)
    {
        String newEmotId = packet.getString("emot", null);

        // The emot is stored even when null, which clears it; the null value is then simply left
        // out of the broadcast.
        user.setEmot(newEmotId);

        Packet eho = new Packet("updateUser");
        eho.setString("user.1.userId", user.getUserId());

        String name = user.getUserName();
        if (name != null)
            eho.setString("user.1.uName", name);

        if (newEmotId != null)
            eho.setString("user.1.emot", newEmotId);

        broadcastExcept(eho, user);
    }

    private void addChatInfo(Packet packet, ChatHandler chatHandler, PairedConnection toConn)
    {
        // Only the chat key is added; the toConn argument is not used.
        packet.setString("chat", chatHandler.getKey());
    }

    // Tells the server when the room becomes occupied/empty or crosses the user limit.
    public void notifyStatus()
    {
        if (needsUpdate)
        {
            needsUpdate = false;
            int userCount = getUserCount();
            int prevUserCount = status.onlineUsers;

            status.onlineUsers = userCount;
            status.userName = getKey();

            // The server is reset only when the count crosses an edge. With userLimit 50, going
            // from 49 to 50 or from 50 to 49 resets, and so does going from 0 to 1 or 1 to 0, but
            // 20 to 21 does not.
            if (userCount == 1 && prevUserCount == 0 || userCount == 0 && prevUserCount == 1
                    || userCount < userLimit && prevUserCount >= userLimit
                    || userCount >= userLimit && prevUserCount < userLimit)
            {
                server.resetJwd();
            }
        }
    }
}
