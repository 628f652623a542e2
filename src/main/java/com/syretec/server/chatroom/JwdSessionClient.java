/*
 * Keeps a server's session with a remote directory service over LoginConnection: a two-step login
 * gets a session key, and later requests are signed with that key and a sequence counter.
 * sendRequest2 is the single signed path; it re-logs in once on an out-of-sync reply and passes
 * every successful reply to applyServerResponse, which may rotate the key, update the version
 * notice and replace banners. After login, a background thread sends room statistics every
 * interval until logout stops it through a wait/notify handshake on this object. The session key,
 * sequence, logged-in flag and ping-thread state are all changed under this object's monitor.
 */
package com.syretec.server.chatroom;

import com.syretec.gamesnchat.ChatMessage;
import com.syretec.javux.misc.IntegerFuns;
import com.syretec.javux.proptree.PropTree;
import com.syretec.javux.util.SortMap;
import com.syretec.javux.util.log.JavuLog;
import com.syretec.jj.StringCodec;
import com.syretec.jj.Packet;
import com.syretec.jj.login.LoginConnection;
import com.syretec.jj.server.TokenCodec;
import com.syretec.jj.server.ParsedToken;
import com.syretec.server.JavuServer;
import com.syretec.server.config.ConfigKey;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.instance.JavuServerInstance;
import com.syretec.server.integration.IntegrationPlug;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.jjtp.config.RoomConfigLoader;

public class JwdSessionClient extends LoginConnection implements JjtpConfigKeys {
	
	/**
	 * 360000 ms is six minutes between background pings unless wakePingThread cuts a wait short.
	 */
	private static final long PING_INTERVAL_MS = 360000L;
	
	/**
	 * Replaced on each login and whenever a reply carries a verified rotated key; set to a random
	 * hash after a failed login and to null on logout.
	 */
	protected String sessionKey;
	protected String previousSessionKey;
	private boolean loggedIn;
	/**
	 * Mixed into each signed field and advanced once per sendRequest2 call, so client and server
	 * must count the same requests.
	 */
	private int sequence;
	protected Thread pingThread;
	/**
	 * Read by pingLoop under the monitor; logout sets it and then waits until pingLoop clears
	 * pingThread.
	 */
	protected boolean stopRequested;
	
	private final JavuLog log;
	private final JjtpServer context;
	private final JavuServerConfig config;
	private final String passwordHash;
	private final String serverId;
	private final int jjtpPort2;
	private Packet configUpdateMessage;
	/**
	 * Holds the last reported stats per room name, so a ping sends only rooms that changed.
	 */
	private SortMap roomCache;
	
	/**
	 * The password hash, server id and port are read once here, so later config edits only take
	 * effect in a new instance.
	 */
	public JwdSessionClient(JavuServerConfig config, JjtpServer context) {
		this.config = config;
		this.context = context;
		this.log = context.getLog();
		this.passwordHash = config.getString(jwdKey);
		this.serverId = config.getString(jwdIdKey);
		this.jjtpPort2 = config.getInteger(jjtpPort);
	}
	
	/**
	 * Returns null without sending when not logged in. On a reply of 0x1581 the request is
	 * re-signed after a new login and sent once more, because login replaces the session key and
	 * resets the sequence. The sequence advances whether or not the send succeeded.
	 */
	private synchronized Packet sendRequest2(Packet request) {
		if (!loggedIn) {
			return null;
		}
		
		String field = TokenCodec.buildSignedField(sessionKey, serverId, sequence);
		request.setString("keyBA", field);
		Packet response = LoginConnection.sendPacket(request);
		// 5505: session out of sync, log in again and retry once
		if ((response != null) && (response.getResult() == 0x1581)) {
			log.println("session out of sync, sequence= " + sequence);
			if (login() == 0) {
				field = TokenCodec.buildSignedField(sessionKey, serverId, sequence);
				request.setString("keyBA", field);
				response = LoginConnection.sendPacket(request);								
			}
		}
		if ((response != null) && (response.getResult() == 0)) {
			applyServerResponse(response);
		}
		
		// Overflow guard: after Integer.MAX_VALUE the increment gives a negative value, so the
		// counter restarts at 1 rather than going to 0 or below.
		sequence++;
		if (sequence <= 0) {
			sequence = 1;
		}
		return response;
	}
	
	/**
	 * Maps the null cases of sendRequest2 to codes: 5506 when not logged in, 5150 when no reply
	 * came back.
	 */
	private synchronized int sendRequest(Packet request) {
		if (!loggedIn) {
			return 5506;
		}
		
		Packet response = sendRequest2(request);
		if (response == null) return 5150;
		return response.getResult();
	}
	
	/**
	 * Works without a session: the request carries a multi-field token built from the config
	 * instead of the signed keyBA field.
	 */
	public synchronized int register() {
		String plugID = "a";
		String serverIdValue = config.getString(jwdIdKey);
		String email = config.getString(jwdEmail);
		String passwordHashValue = config.getString(jwdKey);
		
		Packet request = new Packet("svrRegister");
		
		String field = TokenCodec.buildMultiField(plugID,passwordHashValue,serverIdValue, email);
		request.setString("keyBR", field);
		
		request.setString("server.language", config.getString(ServerConfigKeys.SERVER_LANGUAGE));
		
		return LoginConnection.sendRequestCode(request);
	}
	
	/**
	 * Every outcome resets the integrator config and reports the result code to the UI. A failure
	 * also drops the session and, unless the code is 5502, replaces the banners with a single
	 * fixed message.
	 */
	public int login() {
		int result = performLogin();
		if (result == 0) log.println("logged to JWD");
		else {
			synchronized (this) {
				loggedIn = false;
				// A fresh random value stands in for the key, so the old key no longer matches
				// later verifications.
				sessionKey = StringCodec.newRandomHash();
			}
			log.println("can't login to JWD, error:" + result);
			if (result == 5502) {
				log.println("**** SERVER REQUIRE UPDATE, VERSION " + JavuServer.APP_VERSION + " IS OUT-OF-DATE ****");
			} else {
				ChatMessage message = new ChatMessage();
				message.text = StringCodec.decodeWithKey("x1Nt0mcA7Nyeh9Y41E4sYf7", "#");
				message.color = 5865522;
				message.foreground = 16056299;
				message.style = 1183565902;
				message.fontSize = 676954162;
				message.sender = StringCodec.decodeWithKey("OnNzlz9PEb1Ul", "#");
				ChatMessage[] list = {message};
				context.getBannerService().setBanners(list);
			}
		}
		
		JavuServerInstance server = context.getJavuServer();
		IntegrationPlug plug = server.getIntegrator(true);
		if (plug != null) {
			plug.resetConfig();
		}

		server.getUi().showWarningLogin(result);
		
		return result;
	}
	
	/**
	 * Called under the monitor, also from inside sendRequest2 during a retry; the monitor is
	 * re-entrant, so this cannot deadlock.
	 */
	private synchronized int performLogin() {
		// The password hash must be exactly 32 characters, and there must be an integrator, or login
		// fails with 5507 before any network traffic.
		if ((passwordHash == null) || (passwordHash.length() != 32) ||
				!TokenCodec.encodeLimited(serverId, null)) {
			return 5507;
		}
		
		IntegrationPlug plug = context.getJavuServer().getIntegrator(true);
		if (plug == null) {
			return 5507;
		}		

		String siteURL = plug.getSiteURL();

		// This is the first step of a two-step login. The tag returned here is hashed with
		// passwordHash in svrLogin, and the same tag is later used to verify the session key.
		Packet request = new Packet("svrLoginBegin");
		request.setString("keyBF", TokenCodec.encodeWrapped(serverId));
		Packet response = LoginConnection.sendPacket(request);		
		if (response == null) {
			log.debugPrintln("no svrLogin response");
			return 5150;
		}
		if (response.getResult() != 0) {
			return response.getResult();
		}
		String tag = response.getString("keyB20", null);
		if (tag == null) {
			return 5000;
		}
		
		request = new Packet("svrLogin");
		request.setString("version", JavuServer.APP_VERSION);
		request.setInteger("gameVersion", 2);
		request.setString("it", plug.getPlugId());
			
		String field = TokenCodec.buildHashedTag("a", tag, passwordHash);
		request.setString("keyB7", field);
		
		request.setInteger("jjtpPort", jjtpPort2);
		request.setString("siteURL", siteURL);
		
		response = LoginConnection.sendPacket(request);
		if (response == null) {
			log.debugPrintln("no svrLogin response");
			return 5150;
		}
		
		int result = response.getResult();
		if (result != 0) return result;

		// The old key is kept before the new one is verified; a failed verification returns 5000
		// with loggedIn left unchanged.
		previousSessionKey = sessionKey; 
		field = response.getString("keyB6", "");
		sessionKey = TokenCodec.verifyHexField(tag, passwordHash, field);
		if (sessionKey  == null) return 5000;
		
		// Sequence restarts at 1 for every new session, and loggedIn must be true before
		// updateConfig and the first ping, which are refused or skipped otherwise.
		sequence = 1;
		loggedIn = true;
		applyServerResponse(response);

		if (config.getBoolean(jwdUpdateKey)) {
			updateConfig();
		}
		
		// On a re-login the thread already exists, so only the room cache is reset and no second
		// thread starts.
		startPingThread();
		return 0;
	}

	/**
	 * Runs only for replies with result 0.
	 */
	private void applyServerResponse(Packet response) {
		JavuServerInstance server = context.getJavuServer();
		
		String str = response.getString("keyB8", null);
		if (str != null) {
			// A rotated key is accepted only if it verifies against the password hash, the current
			// key and the current sequence; on success the integrator config is reset to pick up
			// the new key.
			String newKey = TokenCodec.verifyFieldWithIndex(
					passwordHash, str, sessionKey, sequence);
			if (newKey != null) {
				previousSessionKey = sessionKey;
				sessionKey = newKey;
				IntegrationPlug plug = server.getIntegrator(true);
				if (plug != null) plug.resetConfig();
			}
		}

		str = response.getString("currentVersion", null);
		// Versions are compared by their numeric parts, then as strings. An equal, older or absent
		// version clears the notice.
		if ((str != null) && (compareVersions(str, JavuServer.APP_VERSION) > 0)) {
			log.println("**** JAVUSERVER " + str + " HAS BEEN RELEASED ****");
			server.getUi().showVersionInfo(str);
		} else {
			server.getUi().showVersionInfo(null);
		}
		
		int bannerCount = response.getInteger("banner.count", 0);
		// The array is first filled with the current banners, so an index whose "banner.N" node is
		// missing keeps its present banner. Nodes are numbered from 1: banner.1 fills index 0.
		if (bannerCount > 0) {
			ChatMessage[] banners = new ChatMessage[bannerCount];
			for (int i = 0; i < bannerCount; ++i) {
				banners[i] = context.getBannerService().getBanner(i);
			}			
			for (int i = 0; i < bannerCount; ++i) {
				PropTree tree = response.findLastNode("banner." + (i + 1));
				if (tree == null) continue;
				ChatMessage message = new ChatMessage();
				message.kind = tree.getInteger("ref", 0);
				// A non-zero ref yields a message with only kind set; a zero ref with no text
				// takes its image bytes from "banner.N.image".
				if (message.kind == 0) {
					message.text = tree.getString("text", null);
					if (message.text == null) {
						message.data = response.getBinary("banner." + (i + 1) + ".image");					
					} else {
						message.color = tree.getInteger("color", 0);
						message.foreground = tree.getInteger("foreground", 0);
						message.style = tree.getInteger("shadow", 0);
						message.fontSize = tree.getInteger("hilight", 0);
					}
					message.sender = tree.getString("link", null);
				}
				banners[i] = message;
			}
			context.getBannerService().setBanners(banners);
		}
	}

	/**
	 * Splits both strings on non-digit runs, strips leading zeros, and compares each part by
	 * length and then by characters, so "1.10" beats "1.9" (lengths 2 vs 1). If all parts tie, the
	 * whole strings decide: "1.2.0" against "1.2" ties on parts (the "0" strips to "") and then
	 * wins as the longer string.
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+");
		String[] y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); ++i) {
			String p = (i < x.length) ? x[i].replaceFirst("^0+", "") : "";
			String q = (i < y.length) ? y[i].replaceFirst("^0+", "") : "";
			if (p.length() != q.length()) return p.length() - q.length();
			int c = p.compareTo(q);
			if (c != 0) return c;
		}
		return a.compareTo(b);
	}

	/**
	 * "#FF8800" becomes "FF8800" and is parsed in base 16; null gives 0.
	 */
	private static int parseHexColor(String value) {
		if (value == null) return 0;
		if (value.startsWith("#")) value = value.substring(1);
		return IntegerFuns.parseInt(value, 0, 0x10);
	}

	/**
	 * Writes into configUpdateMessage, so that packet must be created before this is called.
	 */
	private void putConfigKey(ConfigKey key) {
		configUpdateMessage.setString(key.key, config.getString(key));
	}
	
	public synchronized int updateConfig() {
		// Refused when the server id in the live server config differs from the one read at
		// construction.
		if (!loggedIn || !serverId.equals(
				context.getJavuServer().getConfig().getString(jwdIdKey))) {
			return 5506;
		}
		
		configUpdateMessage = new Packet("svrUpdateConfig");
		putConfigKey(jwdAuthShare);
		putConfigKey(jwdAuthGuests);
		putConfigKey(jwdAccess);
		putConfigKey(jwdTitle);
		putConfigKey(ServerConfigKeys.SERVER_LANGUAGE);
		putConfigKey(jwdCategory);
		putConfigKey(jwdCategoryOther);
		putConfigKey(jwdCountry);
		putConfigKey(jwdCity);
		putConfigKey(jwdAge);
		putConfigKey(jwdAgeTo);
		
		String link = config.getString(jwdBannerLink);
		String image = config.getString(jwdBannerImage);
		String text = config.getString(jwdBannerText);
		// Banner settings are sent only with a link and at least one of image or text; when both
		// exist, text and its colours win and the image is not sent.
		if ((link != null) && ((image != null) || (text != null))) {
			configUpdateMessage.setString(jwdBannerLink.key, link);
			if (text != null) {
				configUpdateMessage.setString(jwdBannerText.key, text);
				configUpdateMessage.setInteger(jwdBannerColor.key,
						parseHexColor(config.getString(jwdBannerColor)));
				configUpdateMessage.setInteger(jwdBannerForeground.key,
						parseHexColor(config.getString(jwdBannerForeground)));
				configUpdateMessage.setInteger(jwdBannerShadow.key,
						parseHexColor(config.getString(jwdBannerShadow)));
				configUpdateMessage.setInteger(jwdBannerHilight.key,
						parseHexColor(config.getString(jwdBannerHilight)));
			} else {
				configUpdateMessage.setString(jwdBannerImage.key, image);
			}
		}

		// Only room1 to room10 are examined, and a room is sent only if its id is set.
		for (int i = 0; i < 10; ++i) {
			String room = "room" + (i + 1);
			if (config.getString(RoomConfigLoader.roomIdKey(room)) != null) {
				putConfigKey(RoomConfigLoader.roomIdKey(room));
				putConfigKey(RoomConfigLoader.roomTypeKey(room));
			}
		}
		putConfigKey(roomGameUsersLimit);
		putConfigKey(roomGameLongLimit);
		putConfigKey(roomChatUsersLimit);
				
		int result = sendRequest(configUpdateMessage);
		// The undo history is cleared and the config saved only when the server accepted the
		// update.
		if (result == 0) {
			config.clearUndo(jwdGroup);
			config.save();
			log.println("config updated to JWD");
		} else {
			log.println("can't update config to JWD, error: " + result);						
		}
		
		return result;
	}
	
	public synchronized boolean updateUser(
			String userID,
			String userPasswordHash,
			String counterName,
			String emailBase64,
			String emailFlags,
			String emailInvalid) {
		if (!loggedIn) return false;

		Packet request = new Packet("svrUserUpdate");
		// Each field is encoded with the current sequence, which sendRequest2 advances after the
		// send.
		request.setString("keyE7", TokenCodec.encodeWithPrefix(userID,
				userPasswordHash, counterName, sequence));
		if (emailBase64 != null) {
			request.setString("keyE71", 
					TokenCodec.encodeWithRandom(
							userID, emailBase64, sequence));
		}
		if (emailInvalid != null) {
			request.setString("keyE72", 
					TokenCodec.encodeStringField(
							userID, emailInvalid, sequence));
		}
		request.setString("keyE73", TokenCodec.encodeField(
				userID, emailFlags, sequence));
	
		return (sendRequest(request) == 0);
	}
	
	public synchronized ParsedToken authorizeUser(
			String userID, TokenCodec.BaseToken token) {
		if (!loggedIn) return null;
				
		// Captured before sendRequest2 advances the counter, because the token fields and the
		// reply parsers must use the sequence this request was signed with.
		int serverSequence = sequence;
		
		Packet request = new Packet("svrUserAuthorize");
		if (token instanceof TokenCodec.WToken) {
			TokenCodec.WToken token2 = (TokenCodec.WToken) token;
			request.setString("keyE4", TokenCodec.buildEncodedToken(
					userID, token2.signature,
					token2.raw, serverSequence));
			request.setString("keyB91", userID);
			request.setString("keyCB", token2.signature);
		} else if(token instanceof TokenCodec.CToken) {
			TokenCodec.CToken token2 = (TokenCodec.CToken) token;			
			request.setString("keyE6", TokenCodec.buildCToken(userID,
					token2.type, token2.secret, token2.signature,
					token2.raw, serverSequence));			
		} else return null;

		Packet response = sendRequest2(request);
		if (response == null) {
			return null;
		}
		
		ParsedToken info;
		// On that one result code only keyE51 is parsed and the token is marked valid; every other
		// code, including failures, goes through the full three-field parse.
		if (response.getResult() == 0x138E) {
			info = TokenCodec.parseSimpleToken(userID, 
					response.getString("keyE51", null), serverSequence);
			if (info != null) info.valid = true;				
		} else {				
			info = TokenCodec.parseFullToken(userID,
					response.getString("keyE5", null),
					response.getString("keyE51", null),
					response.getString("keyE52", null),
					serverSequence);

		}		
		return info;			
	}
	
	/**
	 * Loops until pingLoop clears pingThread, since each notifyAll can also wake this waiter
	 * early. An interrupt ends the wait without that guarantee. The close request is sent while
	 * still logged in, before the key is dropped.
	 */
	public void logout() {
		synchronized (this) {
			while (pingThread != null) {
				stopRequested = true;
				notifyAll();
				try {
					wait();
				} catch (InterruptedException e) {
					break;
				}
			}
			if (loggedIn) {
				sendRequest2(new Packet("svrClose"));				
			}
			sessionKey = null;
			loggedIn = false;
		}
		
		IntegrationPlug plug = context.getJavuServer().getIntegrator(true);
		if (plug != null) {
			plug.resetConfig();
		}
	}
	
	/**
	 * The cache is reset first, so the first ping of each session reports every room. The first
	 * ping is sent on the calling thread, before the loop thread starts.
	 */
	private void startPingThread() {
		roomCache = new SortMap();
		if (pingThread == null) {
			sendPingPong();
			synchronized (this) {
				stopRequested = false;
				pingThread = new Thread(new Runnable() {
					@Override
					public void run() {
						pingLoop();
					}
				});
				pingThread.start();
			}
		}		
	}
	
	/**
	 * Ends the ping thread's current wait early, so the next ping is sent at once.
	 */
	public synchronized void wakePingThread() {
		if (loggedIn) {
			notifyAll();
		}
	}
	
	/**
	 * Rechecks the stop flag after each wait, because a notifyAll from logout and one from
	 * wakePingThread look the same here. Any throwable ends the loop, and the final block always
	 * clears pingThread and notifies, which releases logout.
	 */
	private void pingLoop() {
		try {
			while (true) {
				synchronized (this) {
					if (stopRequested) break;
					try {
						wait(PING_INTERVAL_MS);
					} catch (InterruptedException e) {
						break;
					}
					if (stopRequested) break;
				}
				sendPingPong();
			}
		} catch (Throwable e) {
			context.getLog().println("Server error " + e.getMessage());
		}
		synchronized (this) {
			pingThread = null;
			notifyAll();
		}
	}
	
	private void sendPingPong() {
		Packet pong = new Packet("svrPingPong");

		ClientInfo[] clients = context.getSlots();
		for (int i = 0; i < clients.length; ++i) {
			ClientInfo client = clients[i];

			String name = client.userName;
			ClientInfo cached = (ClientInfo) roomCache.get(name);
			// only rooms whose stats changed since the last ping are sent
			if ((cached == null) ||
					(cached.onlineUsers != client.onlineUsers) ||
					(cached.maxRetries != client.maxRetries)) {

				// Online users are sent for every changed room, but long games only when that
				// count changed or the room is new.
				pong.setString("room." + name + ".id", name);
				pong.setInteger("room." + name + ".onlineUsers", client.onlineUsers);
				if ((cached == null) || (cached.maxRetries != client.maxRetries)) {
					pong.setInteger("room." + name + ".longGames", client.maxRetries);
				}
				
				// A fresh copy is stored rather than the live slot object, so later changes to the
				// slot still show up as differences.
				cached = new ClientInfo();
				cached.userName = client.userName;
				cached.onlineUsers = client.onlineUsers;
				cached.maxRetries = client.maxRetries;
				roomCache.set(name, cached);
			}
		}
		
		// Sent even when no room changed, so the session still pings the server every interval.
		// Without a response, or with a refusal, the cache is reset, so the next ping reports every room again.
		Packet response = sendRequest2(pong);
		if ((response == null) || (response.getResult() != 0)) {
			roomCache = new SortMap();
		}
	}
}
