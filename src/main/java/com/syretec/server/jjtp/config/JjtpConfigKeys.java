/*
 * Collects the JJTP server's configuration keys as interface constants, so any class implementing
 * the interface, such as RoomConfigLoader, uses them unqualified along with those inherited from
 * ServerConfigKeys. Each ConfigKey joins a property name with an optional default string and
 * either a single Undok tag or an Undok array. Tags come from jwdGroup, which is itself built from
 * jwdUpdateKey, or from the inherited U_RESTART and U_INTEGRATION_CONFIG_UPDATE.
 */
package com.syretec.server.jjtp.config;

import com.syretec.server.config.ConfigKey;
import com.syretec.server.config.ServerConfigKeys;
import com.syretec.server.config.Undok;

public interface JjtpConfigKeys extends ServerConfigKeys
{
	/**
	 * Declared ahead of jwdGroup, which wraps it: interface constants are initialised in textual
	 * order, so this key must exist before jwdGroup is built.
	 */
	public static final ConfigKey jwdUpdateKey = new ConfigKey("jwd.update");
    public static final Undok jwdGroup = new Undok(jwdUpdateKey);
	/**
	 * The default is the string "8051", not an int, and U_RESTART is its one tag.
	 */
	public static final ConfigKey jjtpPort = new ConfigKey("jjtp.port", "8051", U_RESTART);

    // server limits
	public static final ConfigKey jjtpTransferConnectionLimit = new ConfigKey("jjtp.limit.transfer.connection", "200000", U_RESTART);
	/**
	 * Limit defaults are decimal strings; the total transfer default is five times the
	 * per-connection one, 1000000 against 200000.
	 */
	public static final ConfigKey jjtpTransferTotalLimit = new ConfigKey("jjtp.limit.transfer.total", "1000000", U_RESTART);
	public static final ConfigKey jjtpRequestLengthLimit = new ConfigKey("jjtp.limit.request.length", "100000", U_RESTART);
    public static final ConfigKey httpConnectionsLimit = new ConfigKey("http.limit.connections", "1000", U_RESTART);
    public static final ConfigKey jjtpUserConnectionsLimit = new ConfigKey("jjtp.limit.user.connections", "20", U_RESTART);

	/**
	 * The id and key get null as their default. Their two tags go in an Undok array, the form
	 * every key with more than one tag uses.
	 */
	public static final ConfigKey jwdIdKey = new ConfigKey("jwd.id", null, new Undok[] { jwdGroup, U_RESTART });
	public static final ConfigKey jwdKey = new ConfigKey("jwd.key", null, new Undok[] { jwdGroup, U_RESTART });

	public static final ConfigKey jwdAuthShare = new ConfigKey("jwd.auth.share", "1", new Undok[] { jwdGroup, U_INTEGRATION_CONFIG_UPDATE });
	/**
	 * Unlike jwdAuthShare, the guest and local switches lack jwdGroup and carry only
	 * U_INTEGRATION_CONFIG_UPDATE.
	 */
	public static final ConfigKey jwdAuthGuests = new ConfigKey("jwd.auth.guests", "1", U_INTEGRATION_CONFIG_UPDATE);
	public static final ConfigKey jwdAuthLocal = new ConfigKey("jwd.auth.local", "1", U_INTEGRATION_CONFIG_UPDATE);

	/**
	 * Only the name is passed, with no default and no tag.
	 */
	public static final ConfigKey jwdEmail = new ConfigKey("jwd.email");

	public static final ConfigKey jwdAccess = new ConfigKey("jwd.access", "test", jwdGroup);
	public static final ConfigKey jwdTitle = new ConfigKey("jwd.title", null, jwdGroup);
	public static final ConfigKey jwdCategory = new ConfigKey("jwd.category", null, jwdGroup);
	public static final ConfigKey jwdCategoryOther = new ConfigKey("jwd.category.other", null, jwdGroup);

	public static final ConfigKey jwdCountry = new ConfigKey("jwd.country", null, jwdGroup);
	public static final ConfigKey jwdCity = new ConfigKey("jwd.city", null, jwdGroup);

	/**
	 * Together with jwdAgeTo the defaults span 0 to 9999.
	 */
	public static final ConfigKey jwdAge = new ConfigKey("jwd.age", "0", jwdGroup);
	public static final ConfigKey jwdAgeTo = new ConfigKey("jwd.ageto", "9999", jwdGroup);

	public static final ConfigKey jwdBannerLink = new ConfigKey("jwd.banner.link", null, jwdGroup);
	public static final ConfigKey jwdBannerText = new ConfigKey("jwd.banner.text", null, jwdGroup);
	public static final ConfigKey jwdBannerImage = new ConfigKey("jwd.banner.image", null, jwdGroup);

	/**
	 * Each colour default is a '#' followed by eight hex digits.
	 */
	public static final ConfigKey jwdBannerColor = new ConfigKey("jwd.banner.color", "#00578032", jwdGroup);
	public static final ConfigKey jwdBannerForeground = new ConfigKey("jwd.banner.foreground", "#00f4ffeb", jwdGroup);
	public static final ConfigKey jwdBannerShadow = new ConfigKey("jwd.banner.shadow", "#4688c84e", jwdGroup);
	public static final ConfigKey jwdBannerHilight = new ConfigKey("jwd.banner.hilight", "#28578032", jwdGroup);

	/**
	 * The game-room limits carry U_RESTART as well as jwdGroup, while the chat-room limits below
	 * carry jwdGroup alone.
	 */
	public static final ConfigKey roomGameUsersLimit = new ConfigKey("room.game.limit.users", "100", new Undok[] { jwdGroup, U_RESTART });
	public static final ConfigKey roomGameLongLimit = new ConfigKey("room.game.limit.long", "5", new Undok[] { jwdGroup, U_RESTART });
	public static final ConfigKey roomChatUsersLimit = new ConfigKey("room.chat.limit.users", "100", jwdGroup);
	public static final ConfigKey roomChatPrivsLimit = new ConfigKey("room.chat.limit.privs", "5", jwdGroup);
	public static final ConfigKey roomDefault = new ConfigKey("room.default", null, U_INTEGRATION_CONFIG_UPDATE);
	public static final ConfigKey roomGameChatGuests = new ConfigKey("room.game.chat.guests", "0", U_INTEGRATION_CONFIG_UPDATE);
	public static final ConfigKey roomAppletWidth = new ConfigKey("room.applet.width", "480", U_INTEGRATION_CONFIG_UPDATE);
 	public static final ConfigKey roomAppletHeight = new ConfigKey("room.applet.height", "360", U_INTEGRATION_CONFIG_UPDATE);
 	public static final ConfigKey roomAppletTabs = new ConfigKey("room.applet.tabs", "1", U_INTEGRATION_CONFIG_UPDATE);
 	public static final ConfigKey roomAppletEmots = new ConfigKey("room.applet.emots", "javu1", U_INTEGRATION_CONFIG_UPDATE);

	// admin message
	public static final ConfigKey adminMessage = new ConfigKey("admin.message", null);
	public static final ConfigKey adminMessageTime = new ConfigKey("admin.message.time", null);
}
