/*
 * Runs one client's JJTP session over a socket whose streams share a transfer limit and a
 * per-request size limit. Packets on the "ctrl" channel go to handleControl at any access level.
 * Once the client is authenticated, other packets go to the handler registered for their channel
 * ID, or to the server's request queue if there is none. Authentication needs calls in order:
 * authBegin creates a fresh challenge and clears the additional-authorization state, then one or
 * more authorize calls parse the jjsid token, set accessLevel and join the connection to a
 * ConnectionGroup. adminAuth from loopback unlocks shutdown and gui. On stop, the handlers are
 * closed and the connection leaves the server.
 */
package com.syretec.server.chatroom;

import com.syretec.javux.util.SortMap;
import com.syretec.jj.StringCodec;
import com.syretec.jj.Packet;
import com.syretec.jj.base.SocketSessionBase;
import com.syretec.jj.server.TokenCodec;
import com.syretec.jj.server.ParsedToken;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.misc.LimitedInputStream;
import com.syretec.server.misc.LimitedOutputStream;
import com.syretec.server.misc.TransferLimit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A JJTP session to a single client.
 */
public class ClientConnection extends SocketSessionBase {
    private final JjtpServer server;
    /**
     * Group joined when authorize succeeds; it stays null until then, so getUserId returns null
     * for a connection that is not authenticated.
     */
    protected ConnectionGroup user;
    private final HandlerRegistry handlers = new HandlerRegistry();
    /**
     * Shared by the input and output streams and closed in closeSocket, so every byte in both
     * directions counts against the same limit.
     */
    private TransferLimit transferLimit;
    // authentication level
    public static final int LEVEL_NONE = 0;       // not authenticated
    public static final int LEVEL_BASIC = 1;      // guest
    public static final int LEVEL_AUTHORIZED = 2; // user of another domain
    public static final int LEVEL_OPERATOR = 3;   // user of the server's domain
    public static final int LEVEL_ADMIN = 4;      // administrator

    // steps of the additional (CA) authorization
    private static final int CA_STEP_NONE = 0;
    /**
     * CA_STEP_CACHED means the cached-account prompt was already sent in this round, so a later
     * mismatch simply discards the cached account.
     */
    private static final int CA_STEP_CACHED = 1;
    private static final int CA_STEP_REQUESTED = 2;
    private static final int CA_STEP_REQUESTED_EXTRA = 3;

    /**
     * Reset to LEVEL_NONE at the start of every authorize; while it is LEVEL_NONE, onMessage drops
     * every non-ctrl packet.
     */
    private int accessLevel = LEVEL_NONE;

    // client language (ISO code)
    private String language = "en";

    // authorize
    private String authChallenge;
    /**
     * Progress of the additional (CA) authorization within one authBegin round; only authBegin
     * resets it to CA_STEP_NONE.
     */
    private int caStep;
    /**
     * Extras of the pending account carried between authorize attempts; cleared when they do not
     * parse.
     */
    private String caKey;
    /**
     * Account created by the integration hooks on a local attempt, reused on the next attempt of
     * the round and saved once the login succeeds.
     */
    private ParsedToken pendingAccount;
    /**
     * True only when the pending account's extras parsed; it decides whether an n token gets a new
     * jjsid and whether the account is saved.
     */
    private boolean caVerified;

    /**
     * Initializes a new connection.
     */
    public ClientConnection(Socket socket, JjtpServer server) throws IOException {
        // Must be set before attachSocket, which reads the server's limits.
        this.server = server;
        attachSocket(socket);
    }

    /**
     * Returns the server.
     */
    public JjtpServer getServer() {
        return server;
    }

    /**
     * Attaches a socket and initializes the streams.
     */
    protected void attachSocket(Socket socket) throws IOException {
        // Built from the server's per-connection and overall limits before either stream, because
        // both streams are wrapped around it.
        transferLimit = new TransferLimit(server.transferConnectionLimit, server.transferLimit);
        LimitedOutputStream out = new LimitedOutputStream(socket.getOutputStream(), transferLimit);
        LimitedInputStream in = new LimitedInputStream(socket.getInputStream(), transferLimit,
                server.requestLengthLimit);
        // Assigned together under the lock, so code that synchronizes on this connection sees the
        // socket and its streams change as one.
        synchronized(this) {
            this.socket = socket;
            this.inputStream = in;
            this.outputStream = out;
        }
    }

    /**
     * Overrides
     */
    protected void closeSocket() {
        super.closeSocket();
        // Released only after the base class has closed the socket.
        transferLimit.close();
    }

    /**
     * Returns the user ID. Returns null if not authenticated.
     */
    public String getUserId() {
        return user != null ? user.getName() : null;
    }

    /**
     * Returns the language. The language is an ISO code.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Returns true for a guest connection.
     */
    public boolean isGuest() {
        // Only LEVEL_BASIC counts, and only guest tokens set that level.
        return accessLevel == LEVEL_BASIC;
    }

    /**
     * Returns true if the user is logged in.
     */
    public boolean isLoggedIn() {
        // Decided by the form of the user ID, not by accessLevel.
        return StringCodec.hasTildePrefix(getUserId());
    }

    /**
     * Overrides
     */
    public void start2() {
        super.start2();
        server.getLog().debugPrintln("connected user " + getUserId());
    }

    /**
     * Overrides
     */
    protected void onStopped() {
        // Handlers are closed before the server drops the connection, and closeAll also makes any
        // later addHandler call do nothing.
        server.getLog().debugPrintln("disconnected user " + getUserId());
        handlers.closeAll();
        server.removeConnection(this);
    }

    /**
     * Overrides
     */
    protected Packet readMessage(ByteArrayOutputStream tap) {
        ((LimitedInputStream)inputStream).resetRequestLimit();
        // In debug mode the raw bytes are captured in a fresh buffer and logged only if a packet
        // was read; neither branch writes to the caller's tap.
        if(server.getLog().debug) {
            ByteArrayOutputStream tap2 = new ByteArrayOutputStream();
            Packet packet = super.readMessage(tap2);
            if(packet != null)
                server.getLog().debugPrintln("recv packet from " + getUserId() + "\n"
                        + tap2.toString());
            return packet;
        }
        else
            return super.readMessage(null);
    }

    /**
     * Overrides
     */
    public boolean writeMessage(Packet packet) {
        // Nothing is sent while the server is not ready, and the caller gets false.
        if(!server.isReady())
            return false;
        if(server.getLog().debug) {
            ByteArrayOutputStream tap = new ByteArrayOutputStream();
            boolean ok = super.writeMessage(packet, tap);
            server.getLog().debugPrintln("send packet to " + getUserId() + "\n" + tap.toString());
            return ok;
        }
        else
            return super.writeMessage(packet);
    }

    /**
     * Adds a handler.
     */
    public void addHandler(Member handler) {
        handlers.add(handler);
    }

    /**
     * Removes a handler.
     */
    public void removeHandler(Member handler) {
        handlers.remove(handler);
    }

    /**
     * Overrides
     * <BR>Packets for unknown channel IDs are routed to the server.
     */
    protected void onMessage(Packet packet) {
        // ctrl packets pass at every level so that the client can authenticate; any other packet
        // is ignored until authorize succeeds.
        if(packet.channel.equals("ctrl"))
            handleControl(packet);
        else if (accessLevel != LEVEL_NONE) {
            // A channel with no registered handler falls back to the server's request queue.
            Member handler = handlers.get(packet.channel);
            if(handler != null)
                handler.dispatchMessage(packet);
            else
                server.enqueueRequest(packet, this);
        }
    }

    /**
     * Handles a control packet.
     */
    public void handleControl(Packet packet) {
        // authorize, authBegin, serviceReq, userInfo and adminAuth are open at any level; shutdown
        // and gui need LEVEL_ADMIN, and unknown commands are ignored.
        if(packet.command.equals("authorize"))
            handleAuthorize(packet);
        else if(packet.command.equals("authBegin"))
            handleAuthBegin(packet);
        else if(packet.command.equals("serviceReq"))
            handleServiceRequest(packet);
        else if(packet.command.equals("userInfo"))
            handleUserInfo(packet);
        else if(packet.command.equals("adminAuth"))
            handleAdminAuth(packet);
        else if (accessLevel == LEVEL_ADMIN) {
            if(packet.command.equals("shutdown"))
                handleShutdown(packet);
            else if(packet.command.equals("gui"))
                handleGui(packet);
        }
    }

    /**
     * Handles the authBegin command.
     */
    private void handleAuthBegin(Packet packet) {
        // A new challenge for each round; c tokens and the adminAuth response are checked against
        // it, and clearing the CA state makes the next authorize start over.
        authChallenge = TokenCodec.randomKey();
        Packet send = new Packet("authBeginAck");
        send.setString("keyC22", authChallenge);
        caStep = CA_STEP_NONE;
        caKey = null;
        pendingAccount = null;
        caVerified = false;
        send(send);
    }

    /**
     * Handles the authorize command.
     */
    private void handleAuthorize(Packet packet) {
        Packet send = new Packet("authorizeAck");
        // A missing jjsid arrives as null, and authenticate rejects it with 5300.
        int ret = authenticate(packet.getString("jjsid", null), send);
        send.setResult(ret);
        send(send);
    }

    /**
     * Authenticates a user. Returns 0 or an error code.
     */
    private int authenticate(String jjsid, Packet send) {
        // Dropping the level first means that a failed attempt leaves the connection
        // unauthenticated, even if it was logged in before.
        accessLevel = LEVEL_NONE;
        if(jjsid == null || jjsid.length() < 2)
            return 5300; // malformed token

        // The first character picks the format: g, h and i are guest tokens, w, c and n are
        // account tokens, and any other character is malformed.
        char type = jjsid.charAt(0);

        // guest tokens
        if((type == 'g') || (type == 'h') || (type == 'i')) {
            if(!server.getJavuServer().getConfig().getBoolean(JjtpConfigKeys.jwdAuthGuests))
                return 5001; // authorization failed
            String salt = null, key;
            // Only g tokens carry a salt; for h and i tokens the guest is looked up with a null
            // salt.
            if(type == 'g') {
                TokenCodec.GToken token2 = TokenCodec.parseGToken(jjsid);
                key = token2.signature;
                salt = token2.salt;
            }
            else if(type == 'h')
                key = TokenCodec.parseHToken(jjsid);
            else
                key = TokenCodec.parseIToken(jjsid);
            if(key == null)
                return 5300; // malformed token

            ConnectionGroup guest = server.findOrCreateUser(key, salt);
            user = guest;
            user.addConnection(this);
            String userId = guest.getName();
            String userName = guest.getLabel();
            accessLevel = LEVEL_BASIC;
            remoteName = userId;
            send.setString("userId", userId);
            // A guest who came with an h or i token gets a g token, built from the guest's label
            // and ID, to use next time.
            if(type != 'g') {
                // send a g token back to the client
                String gtoken = TokenCodec.buildGToken(userName, userId);
                send.setString("jjsid", gtoken);
            }
            addHandler(new Member(this, server.getBannerService()));
            return 0;
        }
        if((type != 'w') && (type != 'c') && (type != 'n'))
            return 5300; // malformed token

        boolean share = server.getJavuServer().getConfig().getBoolean(JjtpConfigKeys.jwdAuthShare);
        JwdSessionClient jwd = server.getJwdConnector();
        // current and previous session keys
        String key = TokenCodec.dropFirst16(jwd.sessionKey);
        String key2 = (jwd.previousSessionKey == null) ? key :
                TokenCodec.dropFirst16(jwd.previousSessionKey);
        // c tokens are parsed with the challenge from authBegin instead of a session key, so
        // authBegin must come first for them.
        TokenCodec.BaseToken token = null;

        // parse the token, trying both keys
        if(type == 'w') {
            if((token = TokenCodec.parseWToken(key, jjsid)) == null)
                token = TokenCodec.parseWToken(key2, jjsid);
        }
        else if(type == 'c')
            token = TokenCodec.parseCToken(authChallenge, jjsid);
        else {
            if((token = TokenCodec.parseNToken(key, jjsid)) == null)
                token = TokenCodec.parseNToken(key2, jjsid);
        }
        if(token == null)
            return 5300; // malformed token

        // determine the domain
        String userDomain = token.domain;
        String serverDomain = server.getServerSecret();
        // A token from the server's own domain is local; a token from any other domain is accepted
        // only when jwdAuthShare is on.
        boolean local = serverDomain.equals(userDomain);
        if(!(share || local))
            return 5001; // authorization failed

        // lookup existing user connections
        ConnectionGroup conn = server.getUserByName(token.raw);
        ParsedToken account = null;
        // A user who is already connected reuses the group's session instead of the cached
        // account.
        if(conn != null) { // already logged in
            account = conn.getSession();
        }
        else { // not logged in
            // lookup in cache
            account = server.database.findUser(token.raw);
            // A cached account whose signature matches neither key is discarded. Once per round,
            // if the token type differs from the cached type or the cached type is b, the client
            // is asked for the additional authorization instead. caStep then becomes
            // CA_STEP_CACHED, so the next attempt falls through.
            if((account != null) && !token.verifyEither(key, key2, account.signature)) {
                if((caStep == CA_STEP_NONE) && (token.type != null) && ((!account.type.equals(token.type)) ||
                        account.type.equals("b"))) {
                    // ask once for the additional authorization
                    String keyCA = TokenCodec.appendEncoded(account.type,
                            authChallenge, account.extra);
                    send.setString("keyCA", keyCA);
                    caStep = CA_STEP_CACHED;
                    return 5006; // additional authorization required
                }
                account = null;
            }
            if(account == null) {
                // authorize server users locally
                if(local) {
                    // Reusing the account means createSession runs at most once per round.
                    if(pendingAccount != null) // reuse the account of a previous attempt
                        account = pendingAccount;
                    else {
                        IntegrationPlug hooks = server.getJavuServer().getIntegrator(true);
                        // Without integration hooks, no local account can be created, and the
                        // attempt ends with 5001.
                        account = (hooks == null) ? null :
                                hooks.createSession(key, token.user, type == 'n');
                        if(account != null) {
                            // The signature is derived from the payload and the server domain, and
                            // the token is later checked against it with verifyEither.
                            account.signature = StringCodec.md5OfPair(account.payload, serverDomain);
                            pendingAccount = account;
                            // When the extras parse, caKey keeps them and caVerified is true;
                            // otherwise caKey is cleared and caVerified is false.
                            caKey = account.extra;
                            // parse additional extras if present
                            if(TokenCodec.parseExtras(account, account.extra) == null) {
                                caVerified = false;
                                caKey = null;
                            }
                            else
                                caVerified = true;
                        }
                    }
                }
                // ask the JWD service for users of other domains
                else if(share) {
                    // Users of other domains are authorized through the JWD connector; an account
                    // it returns that is not marked valid is cached locally.
                    account = jwd.authorizeUser(TokenCodec.prefix16(jwd.sessionKey), token);
                    if((account != null) && !account.valid)
                        server.database.saveUser(token.user, token.domain, account);
                }
            }
        }

        // verify the token against the account signature
        if((account == null) || account.valid || (account.signature == null) ||
                !token.verifyEither(key, key2, account.signature))
        {
            // A failed check becomes a CA request only for c tokens and only until caStep reaches
            // CA_STEP_REQUESTED. When caKey is set, it is reparsed into the pending account and
            // selects CA_STEP_REQUESTED_EXTRA, which still allows one more request.
            if((account != null) && (caStep != CA_STEP_REQUESTED) && (type == 'c') &&
                    (account.valid || !account.type.equals(token.type) || account.type.equals("b"))) {
                // ask for the additional authorization
                if(caKey != null)
                    caKey = TokenCodec.parseExtras(pendingAccount, caKey);
                caStep = (caKey != null) ? CA_STEP_REQUESTED_EXTRA : CA_STEP_REQUESTED;
                String keyCA = TokenCodec.appendEncoded(account.type, authChallenge, account.extra);
                send.setString("keyCA", keyCA);
                return 5006; // additional authorization required
            }
            return 5001; // authorization failed
        }
        // add user connection
        user = server.getOrCreateUser(token.raw);
        user.setSession(account);
        user.addConnection(this);
        accessLevel = local ? LEVEL_OPERATOR : LEVEL_AUTHORIZED;
        String userId = user.getName();
        remoteName = userId;
        send.setString("userId", userId);
        String name = user.getSessionName();
        if(name != null)
            send.setString("uName", name);

        // c tokens get keyCB and keyCF, derived from the session key and the account signature.
        if(type == 'c') {
            String kc = TokenCodec.digestCredentials(key, account.signature);
            String kd = TokenCodec.signWithSalt(key);
            send.setString("keyCB", kc);
            send.setString("keyCF", kd);
        }
        else if((type == 'n') && (account.payload != null) && !caVerified) {
            String kc = TokenCodec.digestCredentials(key, account.signature);
            String kd = TokenCodec.signWithSalt(key);
            String newJjsid = StringCodec.buildJoinedToken(account.payload, kc, kd, userId, serverDomain);
            send.setString("jjsid", newJjsid);
        }
        // A newly created account is stored only on the attempt that succeeds; with share on, it
        // is also sent to JWD and marked as sent when updateUser returns true. An account with
        // parsed extras is saved only on c logins.
        if((account == pendingAccount) && (!caVerified || (type == 'c'))) {
            server.database.saveUser(token.user, token.domain, account);
            if(share && jwd.updateUser(TokenCodec.prefix16(jwd.sessionKey), account.type, account.payload,
                    account.extra, token.raw, account.plainText))
                server.database.markUserSent(token.raw);
        }
        addHandler(new Member(this, server.getBannerService()));
        return 0; // no error
    }

    /**
     * Handles the serviceReq command.
     */
    private void handleServiceRequest(Packet packet) {
        // Only the value 2 succeeds. 0 gives 5002, any other value below 2 (for example 1) gives
        // 5003, and anything above 2 (for example 6) gives 5004.
        int flags = packet.getInteger("javugame", 0);
        Packet send = new Packet("serviceAck");
        int ret = (flags == 0) ? 5002 :
                (flags == ((1 << 1))) ? 0 :
                (flags < ((1 << 1))) ? 5003 : 5004;
        send.setResult(ret);
        send(send);
    }

    /**
     * Handles the userInfo command.
     */
    private void handleUserInfo(Packet packet) {
        // Taken without checks; a userInfo without lang sets it back to en.
        language = packet.getString("lang", "en");
    }

    /**
     * Handles the adminAuth command.
     * <BR>This command is available for local connections only.
     */
    private void handleAdminAuth(Packet packet) {
        // Any failure, such as a non-loopback address, a missing response or no prior authBegin,
        // stops the connection without a reply.
        if(socket.getInetAddress().isLoopbackAddress()) {
            String response = packet.getString("keyA6", null);
            // The response must equal digestConcat of the server's admin key and the current
            // challenge.
            if((response != null) && (authChallenge != null) &&
                    TokenCodec.digestConcat(server.getAdminKey(), authChallenge).equals(response)) {
                accessLevel = LEVEL_ADMIN;
                Packet send = new Packet("adminAuthAck");
                send.setResult(0); // success
                send(send);
                return;
            }
        }
        stop();
    }

    /**
     * Handles the shutdown command.
     * <BR>This command is available for the administrator only.
     */
    private void handleShutdown(Packet packet) {
        if(accessLevel != LEVEL_ADMIN)
            stop(); // should not happen
        else {
            Packet send = new Packet("shutdownAck");
            send.setResult(0); // success
            send(send);
            // not on this connection's own thread: the shutdown stops this connection too
            new Thread(new Runnable() { public void run() { server.getInstance().fastShutdown(); } }).start();
        }
    }

    /**
     * Handles the gui command: shows the server GUI.
     * <BR>This command is available for the administrator only.
     */
    private void handleGui(Packet packet) {
        // Reached only after adminAuth, because handleControl checks for LEVEL_ADMIN first; the
        // ack goes out before stop so the client receives it.
        server.getJavuServer().getUi().showGUIpoet();
        // confirm and close the connection
        Packet send = new Packet("guiAck");
        send.setResult(0); // success
        send(send);
        stop();
    }

    /**
     * The HandlerRegistry class allows querying registered handlers by ID.
     * When closed, all handlers are stopped.
     */
    protected static class HandlerRegistry {
        /**
         * Keyed by channel ID; remove looks up the handler's channel ID, so it removes whatever
         * handler is stored under that ID.
         */
        private final SortMap handlerMap = new SortMap();
        /**
         * Set by closeAll, after which add does nothing, so no handler can be registered once the
         * connection has stopped.
         */
        private boolean closed = false;

        /**
         * Adds a handler. (Ignored when closed.)
         */
        public synchronized void add(Member handler) {
            if(closed)
                return;
            handlerMap.set(handler.getChannelId(), handler);
        }

        /**
         * Returns the handler for a channel ID.
         */
        public Member get(String channelId) {
            // onMessage treats a null result as an unknown channel.
            return (Member)handlerMap.get(channelId);
        }

        /**
         * Removes a handler.
         */
        public synchronized void remove(Member handler) {
            handlerMap.remove(handler.getChannelId());
        }

        /**
         * Stops all handlers and closes the registry.
         */
        public void closeAll() {
            // closed is set before the copy, so any later add is ignored. The map is copied and
            // emptied under the lock, then enqueue is called on each handler outside it, so no
            // handler code runs while the registry is locked.
            closed = true;
            Member[] handlers;
            synchronized(this) {
                handlers = new Member[handlerMap.size()];
                handlerMap.getValues().copyInto(handlers);
                handlerMap.removeAllElements();
            }
            for(int i = 0; i < handlers.length; i++)
                handlers[i].enqueue();
        }
    }
}
