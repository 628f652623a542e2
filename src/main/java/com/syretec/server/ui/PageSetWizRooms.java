/*
 * Lets the administrator choose which of nine fixed room types (eight games and a chat room) to
 * run, a skin for each, and the default room, either as a wizard step or as a settings page
 * depending on the constructor flag. Form row i maps to config room ID "room"+(i+1) and type
 * ROOM_TYPES[i], e.g. index 0 is room1 of type battleships. prepareValues reads from the config
 * which rooms are enabled, apply writes them back, and itemStateChanged keeps each skin combo
 * enabled only while its room is ticked.
 */
package com.syretec.server.ui;

import com.syretec.javux.util.lang.Lang;
import com.syretec.server.config.JavuServerConfig;
import com.syretec.server.jjtp.config.JjtpConfigKeys;
import com.syretec.server.jjtp.config.RoomConfigLoader;

import java.awt.event.ItemEvent;

public class PageSetWizRooms extends PageAbstract
{

    public static final String SET_ID = "amp_rooms";
    /**
     * The per-room arrays are sized by this count, while prepareValues loops over
     * ROOM_TYPES.length, so both must stay equal to the nine entries of ROOM_TYPES and of
     * defSkins.
     */
    private static final int ROOM_COUNT = 9;

    private static final String[] ROOM_TYPES =
    {
        "battleships", "checkers", "chess", "gomoku", "ludo", "minesweeper", "reversi", "soccer", "chat"
    };
    private UiLabel gamesHeaderLabel;
    private UiLabel skinHeaderLabel;
    private UiLabel defaultRoomLabel;
    private UiLabel[] lIcons;
    private UiCheckBox[] cbRoom;
    private UiCombo[] cbSkin;
    private UiCombo cbDefault;

    public PageSetWizRooms(ServerUI ui, boolean wiz)
    {
        super(ui,wiz ? "cwp_rooms" : "amp_rooms",
            wiz ? null : "amp_settings");
        // defSkins indexes this array, e.g. battleships gets 8, "substance", and chat gets 11,
        // "vista-green".
        String[] skins =
        {
            "blue", "brown", "gold", "green", "lite", "olive", "orange", "silver", "substance", "substance-green", "vista", "vista-green", "vista-red"
        };
        // default skin index for each room
        int[] defSkins =
        {
            8, 6, 1, 2, 10, 7, 3, 5, 11
        };

        // Eleven rows: a header, one row per room, and the default-room row at index 10.
        UiField[][] llsm = new UiField[11][];
        lIcons = new UiLabel[ROOM_COUNT];
        cbRoom = new UiCheckBox[ROOM_COUNT];
        cbSkin = new UiCombo[ROOM_COUNT];

        llsm[0] = new UiField[]
        {
            null, gamesHeaderLabel = new UiLabel(), skinHeaderLabel = new UiLabel()
        };

        for (int i = 0; i < ROOM_COUNT; i++)
        {
            llsm[i + 1] = new UiField[wiz ? 3 : i < ROOM_COUNT - 1 ? 5 : 4];
            llsm[i + 1][0] = lIcons[i] = new UiLabel();
            llsm[i + 1][1] = cbRoom[i] = new UiCheckBox("f_room" + i);
            llsm[i + 1][2] = cbSkin[i] = new UiCombo("f_skin" + i);
            for (int j = 0; j < skins.length; j++)
            {
                cbSkin[i].addItem(skins[j], skins[j], "sample."+skins[j]);
            }
            // This default holds until prepareValues finds a stored skin for the room.
            cbSkin[i].setValue(skins[defSkins[i]]);

            // The icon key registered here is reused for the items of the default-room combo.
            lIcons[i].setIcon("js.room.icon." + ROOM_TYPES[i], ROOM_TYPES[i] + ".icon16.gif");
        }

        llsm[10] = new UiField[]
        {
            defaultRoomLabel = new UiLabel(), cbDefault = new UiCombo("uif_default")
        };

        skinHeaderLabel.setAlignment(3);

        setContext(new UiPanel(llsm));
    }

    /**
     * Returns the localised name for a room type, or null for any type not listed.
     */
    public static String getRoomDesc(Lang lang, String type)
    {
        if (type.equals("battleships"))
        {
            return lang.get("Javu Battleships");
        }
        if (type.equals("checkers"))
        {
            return lang.get("Javu Checkers");
        }
        if (type.equals("chess"))
        {
            return lang.get("Javu Chess");
        }
        if (type.equals("gomoku"))
        {
            return lang.get("Javu Gomoku");
        }
        if (type.equals("ludo"))
        {
            return lang.get("Javu Ludo");
        }
        if (type.equals("minesweeper"))
        {
            return lang.get("Javu Minesweeper");
        }
        if (type.equals("reversi"))
        {
            return lang.get("Javu Reversi");
        }
        if (type.equals("soccer"))
        {
            return lang.get("Javu Soccer");
        }
        if (type.equals("chat"))
        {
            return lang.get("Chat Room");
        }

        return null;
    }

    public void prepareValues(JavuServerConfig config, Lang lang)
    {
        title = lang.get("Choose games & chat rooms.");
        description = lang.get("Choose games & chat rooms.");
        String[] rooms = new String[ROOM_TYPES.length];
        for (int i = 0; i < rooms.length; i++)
        {
            rooms[i] = getRoomDesc(lang, ROOM_TYPES[i]);
        }

        for (int i = 0; i < rooms.length; i++)
        {
            cbRoom[i].setLabel(rooms[i]);
        }
        gamesHeaderLabel.setLabel(lang.get("Games & Chat"));
        skinHeaderLabel.setLabel(lang.get("Skin"));
        defaultRoomLabel.setLabel(lang.get("Default room:"));

        // Three cases: no config node yet ticks the room, so a fresh config enables all nine; a
        // non-null ID ticks it and loads its stored skin; a node with a null ID, as apply writes
        // for deselected rooms, leaves the checkbox untouched.
        for (int i = 0; i < ROOM_COUNT; i++)
        {
            String rid = "room" + (i + 1);
            if (!config.isNode(RoomConfigLoader.roomIdKey(rid)))
            {
                cbRoom[i].setBooleanValue(true);
            }
            else if (config.getString(RoomConfigLoader.roomIdKey(rid)) != null)
            {
                cbRoom[i].setBooleanValue(true);
                String roomSkin = config.getString(RoomConfigLoader.roomSkinKey(rid));
                if (roomSkin != null)
                {
                    cbSkin[i].setValue(roomSkin);
                }
            }
        }

        cbDefault.removeAllItems();
        // Offers all nine rooms, whether ticked or not.
        for (int i = 0; i < rooms.length; i++)
        {
            cbDefault.addItem("room" + (i + 1), rooms[i], "js.room.icon." + ROOM_TYPES[i]);
        }
        cbDefault.setValue(config.getString(JjtpConfigKeys.roomDefault));
    }

    public ActionResult apply(final JavuServerConfig config, final Lang lang, UiButton button)
    {
        {
            // At least one room must be ticked before anything is written.
            int cnt = 0;
            for (int i = 0; i < ROOM_COUNT; i++)
            {
                if (cbRoom[i].getBooleanValue())
                {
                    cnt++;
                }
            }
            if (cnt == 0)
            {
                return new ActionResult(lang.get("Select at least one room."));
            }
        }

        for (int i = 0; i < ROOM_COUNT; i++)
        {
            String rid = "room" + (i + 1);
            if (cbRoom[i].getBooleanValue())
            {
                // A ticked room gets its ID, skin and type; an unticked one has only its ID
                // cleared, so its skin and type stay stored.
                config.setString(RoomConfigLoader.roomIdKey(rid), rid);
                config.setString(RoomConfigLoader.roomSkinKey(rid), cbSkin[i].getValue());
                config.setString(RoomConfigLoader.roomTypeKey(rid),ROOM_TYPES[i]);
            }
            else
            {
                // a room never set gets its node first, so prepareValues shows it unchecked
                if (!config.isNode(RoomConfigLoader.roomIdKey(rid)))
                    config.setString(RoomConfigLoader.roomIdKey(rid), rid);
                config.setString(RoomConfigLoader.roomIdKey(rid), null);
            }

        }
        config.setString(JjtpConfigKeys.roomDefault, cbDefault.getValue());

        return null;
    }

    public void itemStateChanged(ItemEvent e)
    {
        for (int i = 0; i < ROOM_COUNT; i++)
        {
            // Only room checkbox changes refresh the enables; skin and default-room changes are
            // ignored.
            if (e.getSource() == cbRoom[i].getComponent(false))
            {
                updateDynamicEnable();
                return;
            }
        }
    }

    public void updateDynamicEnable()
    {
        for (int i = 0; i < ROOM_COUNT; i++)
        {
            // Syncs the checkbox value from its component before reading it.
            cbRoom[i].setComponentValues();
            boolean sel = cbRoom[i].getBooleanValue();
            cbSkin[i].setDynmicEnable(sel);
        }
    }

    public String getShortTitle(Lang lang)
    {
        return lang.get("Rooms");
    }
}
