/*
 * Shows game rooms as three-row list items and lets the user join a seat by clicking it. The
 * `rooms` Vector holds the rooms in display order, and `refreshRooms` copies it into the list
 * items; `insertSorted`, `removeRoom` and `resortRoom` keep the two in step. `resetRooms` must run
 * before any other room method, because `rooms` starts out null. The inner renderer measures
 * `rowHeight`, which the mouse handler then uses to find the seat row under the pointer.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.util.lang.Lang;
import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingFont;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingList;
import com.syretec.javux.wings.WingSkin;
import com.syretec.javux.wings.WingToolkit;
import com.syretec.javux.wings.item.DefaultItemRenderer;
import com.syretec.javux.wings.item.LabelItem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class RoomListPanel extends WingList {
	
	private Color linkColor;
	/**
	 * Kept in `compareRooms` order, with the lowest weight first, and mirrored index for index by
	 * the list items.
	 */
	private Vector rooms;
	/**
	 * Set by `getItemSize` when the renderer measures a row, and zero until then.
	 */
	private int rowHeight;
	private String ratedText;
	private String trainingText;
	private String playText;
	private String freeText;
	private String variantPrefix;
	private GamesManager lobby;
	private WingImage statusOffImage;
	private WingImage statusOnImage;
	private WingImage statusOverImage;
	private WingImage timeImage;
	private WingImage longImage;
	
	public RoomListPanel(GamesManager gamesManager, int x) {
		super(x);
		setStyleId("javugame.roomList");
		this.lobby = gamesManager;
		super.setItemRenderer(new RoomItemRenderer());
		Lang lang = gamesManager.getLang();
		this.ratedText = lang.get("rated");
		this.trainingText = lang.get("training");
		this.playText = lang.get("play");
		this.freeText = lang.get("free");
		this.variantPrefix = lang.get("Variant: ");
	}
	
	public void loadSkin() {
		super.loadSkin();
		linkColor = WingSkin.getColor(styleId, "item.link", Color.blue);
		// Each image falls back to null when the skin does not define it.
		statusOffImage = WingSkin.getImage(styleId, "javugame.status.off", null);
		statusOnImage = WingSkin.getImage(styleId, "javugame.status.on", null);
		statusOverImage = WingSkin.getImage(styleId, "javugame.status.over", null);
		timeImage = WingSkin.getImage(styleId, "javugame.time", null);
		longImage = WingSkin.getImage(styleId, "javugame.long", null);
	}
	
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// This matches the fixed item width returned by `getItemSize`.
		final int MIN_WIDTH = 304;
		if (size.width < MIN_WIDTH) {
			size.width = MIN_WIDTH;
		}
		return size;
	}
	
	public void resetRooms() {
		rooms = new Vector();
	}
	
	public void refreshRooms() {
		// The selection is restored by position, not by room, so after a reorder the same index
		// may hold a different room.
		int selected = getSelectedIndex();
		removeAllItems();
		for (int i = 0; i < rooms.size(); i++) {
			addItem(rooms.elementAt(i));
		}
		setSelectedIndex(selected);
	}
	
	/**
	 * Inserts the room before the first existing room it does not sort after, so it goes ahead of
	 * any room that compares equal. When `loading` is true the list is not rebuilt, so several
	 * inserts can be followed by one `refreshRooms`.
	 */
	public void insertSorted(GameState2 state, boolean loading) {
		int pos = 0;
		while (pos < rooms.size()) {
			if (compareRooms(state, (GameState2)rooms.elementAt(pos)) <= 0) {
				break;
			}
			pos++;
		}
		rooms.insertElementAt(state, pos);
		if (!loading) {
			refreshRooms();
		}
	}
	
	public void removeRoom(GameState2 state) {
		if (state == null) {
			return;
		}
		int index = indexOfRoom(state.gameId);
		if (index != -1) {
			rooms.removeElementAt(index);
			// Removes the list item at the same index, which relies on the items matching `rooms`.
			removeItem(index);
		}
	}
	
	private int indexOfRoom(String gameId) {
		for (int i = 0; i < rooms.size(); i++) {
			GameState2 state2 = (GameState2)rooms.elementAt(i);
			if (state2.gameId.equals(gameId)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Compares the room only with its two neighbours. If it is out of place, every room is
	 * reinserted into a fresh Vector with loading set, and the list is rebuilt once at the end.
	 */
	public void resortRoom(GameState2 state) {
		int index = indexOfRoom(state.gameId);
		if (index == -1) {
			return;
		}
		boolean outOfOrder = false;
		if (index > 0 && 0 > compareRooms(state, (GameState2)rooms.elementAt(index - 1))) {
			outOfOrder = true;
		} else if (index < rooms.size() - 1
			&& 0 < compareRooms(state, (GameState2)rooms.elementAt(index + 1))) {
			outOfOrder = true;
		}
		if (outOfOrder) {
			Vector temp = rooms;
			resetRooms();
			for (int i = 0; i < temp.size(); i++) {
				insertSorted((GameState2)temp.elementAt(i), true);
			}
			refreshRooms();
		} else {
			// the room keeps its place; its row shows the changed state
			repaint();
		}
	}
	
	/**
	 * A lower weight sorts earlier. For example, a waiting room the user is not seated in with two
	 * free seats scores 10+400-2 = 408. A full, running room the user sits in scores 10+100+200 =
	 * 310 and is listed first.
	 */
	private int sortWeight(GameState2 state) {
		int free_seats = state.countFreeSeats();
		int weight = 10;
		if (!state.isPlayer(lobby.getUserName())) {
			weight += 400;
		}
		if (state.isResult()) {
			weight += 50;
		}
		if (free_seats == 0) {
			weight += 100;
		} else {
			weight -= free_seats;
		}
		if (state.isPlaying()) {
			weight += 200;
		}
		return weight;
	}
	
	private int compareRooms(GameState2 one, GameState2 two) {
		int wone = sortWeight(one);
		int wtwo = sortWeight(two);
		// On equal weights the gameIds are compared in reverse, so "b" is listed before "a".
		if (wone == wtwo) {
			return two.gameId.compareTo(one.gameId);
		}
		return wone > wtwo ? 1: -1;
	}
	
	public void wingProcessMouseEvent(MouseEvent e) {
		int eid = e.getID();
		// A press in the bottom row picks a seat by dividing the item width evenly among the
		// seats, and the seats are numbered from 1.
		if (eid == MouseEvent.MOUSE_PRESSED) {
			Point p = e.getPoint();
			int index = locationToIndex(e.getPoint());
			if (index != -1) {
				Rectangle bounds = getItemBounds(index);
				if (p.y > bounds.y + bounds.height - rowHeight) {
					GameState2 state = (GameState2)getItem(index);
					int dx = bounds.width / state.players.length;
					// For example, with a width of 304 and 4 players, dx is 76, so a press 100 px
					// from the left edge gives place 2.
					int place = (p.x - bounds.x) / dx + 1;
					if (state.canJoin(lobby, place)) {
						lobby.joinGame(state.gameId, place);
					}
				}
			}
		} else if (eid == MouseEvent.MOUSE_CLICKED) {
			// On a double-click the selected room is joined with place -1 once `canJoinSeat`
			// allows it.
			if (e.getClickCount() >= 2) {
				GameState2 state = (GameState2)getSelectedItem();
				if (state != null && state.canJoinSeat(lobby)) {
					lobby.joinGame(state.gameId, -1);
				}
			}
		} else if (eid == MouseEvent.MOUSE_MOVED) {
			Point p = e.getPoint();
			int index = locationToIndex(e.getPoint());
			// The hand cursor appears only over a seat that `canJoin` accepts, and the default
			// cursor is shown everywhere else.
			Cursor cursor = Cursor.getDefaultCursor();
			if (index != -1) {
				Rectangle bounds = getItemBounds(index);
				if (p.y > bounds.y + bounds.height - rowHeight) {
					GameState2 state = (GameState2)getItem(index);
					int dx = bounds.width / state.players.length;
					int place = (p.x - bounds.x) / dx + 1;
					if (state.canJoin(lobby, place)) {
						cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					}
				}
			}
			setCursor(cursor);
		}
		// Every event is still passed on, so the base list keeps handling selection.
		super.wingProcessMouseEvent(e);
	}
	
	public class RoomItemRenderer extends DefaultItemRenderer {
		
		public Dimension getItemSize(Object value, WingComponent owner, Style style, Object componentExtra) {
			WingFont font = style.getFont(owner.getWingFont());
			// Sets the shared `rowHeight` from the height of a sample label as a side effect. The
			// item is three rows tall plus 3 px for the separator lines.
			Dimension size1 = WingToolkit.calcLabelSize(null, "aa", font, style.margin, style.gap, RoomListPanel.this);
			rowHeight = size1.height;
			return new Dimension(304, rowHeight*3 + 3);
		}
		
		public void drawItem(Graphics g, int x, int y, int w, int h,
			Object value, WingComponent owner, Style style, Insets padding,
			int width, int height, Object componentExtra)
		{
			WingToolkit.drawBackground(g, x, y, w, h, style, owner);
			int seg = 13;
			int pad2 = 3;
			Color fg = style.getForeground(owner.getForeground());
			Color border = style.border;
			if (border == null) {
				border = fg;
			}
			WingFont font = style.getFont(owner.getWingFont());
			GameState2 state = (GameState2)value;
			g.setColor(border);
			g.drawLine(x + 1, y, x + w - 2, y);
			Style segmentStyle = new Style();
			segmentStyle.copyFrom(style);
			segmentStyle.state = 1;
			segmentStyle.border = null;
			Object secondSegment;
			// Rooms with no time limit show an image. Otherwise `gameTime` is written as minutes
			// and zero-padded seconds, so 125 gives "2:05".
			if (state.hasNoTimeLimit()) {
				secondSegment = longImage;
			} else {
				StringBuffer buf = new StringBuffer();
				buf.append(state.gameTime / 60);
				buf.append(':');
				if (state.gameTime % 60 < 10) {
					buf.append('0');
				}
				buf.append(state.gameTime % 60);
				secondSegment = new LabelItem(buf.toString(), timeImage);
			}
			// Playing takes precedence over a result, and a result over neither.
			Object firstSegment = state.isPlaying() ? statusOnImage:
				state.isResult() ? statusOverImage: statusOffImage;
			Object thirdSegment = state.isStandard() ? trainingText : ratedText;
			Object owner_label = new LabelItem(lobby.getPlayerLabel(state.ownerId, seg), lobby.getPlayerImage(state.ownerId));
			Object[] items = {firstSegment, secondSegment, thirdSegment, owner_label};
			Style[] styles = {segmentStyle, segmentStyle, segmentStyle, segmentStyle};
			drawSegments(g, x+1, y, w-2, rowHeight, items, styles, owner, style, componentExtra, padding, border);
			// Each following row starts 1 px lower to leave space for its separator line.
			int y2 = y + (rowHeight + 1);
			g.setColor(border);
			g.drawLine(x + 1, y2, x + w - 2, y2);
			String str = variantPrefix + lobby.formatName(state.optionId, state.optionValue, 2);
			WingToolkit.drawLabel(g, x, y2, w, rowHeight, null, str, 
				font, fg, null, style.margin, pad2, 0, 2, RoomListPanel.this);
			int y3 = y2 + (rowHeight + 1);
			Style playerStyle = new Style();
			playerStyle.copyFrom(style);
			playerStyle.state = 1;
			playerStyle.border = null;
			// Seats the user can join are drawn bold in the link colour.
			playerStyle.font = new WingFont(font.getFont(), true, font.isAntialias());
			playerStyle.foreground = linkColor;
			Object[] players = new Object[state.players.length];
			Style[] pstyles = new Style[players.length];
			for (int i = 0; i < players.length; i++) {
				boolean occupied = state.players[i].isOccupied();
				boolean can_join = state.canJoin(lobby, i + 1);
				if (occupied) {
					players[i] = new LabelItem(lobby.getPlayerLabel(state.players[i].userName, seg), lobby.getPlayerImage(state.players[i].userName));
				} else {
					// An empty seat reads as play when the user can join it, and as free
					// otherwise.
					players[i] = can_join ? playText : freeText;
				}
				pstyles[i] = can_join ? playerStyle : segmentStyle;
			}
			drawSegments(g, x+1, y3, w-2, rowHeight, players, pstyles, owner, style, componentExtra, padding, border);
			g.setColor(border);
			g.drawLine(x+1, y3, x+w-2, y3);
			int y4 = y3 + rowHeight;
			g.setColor(border);
			g.drawLine(x + 1, y4, x + w - 2, y4);
			
		}
		
		private void drawSegments(Graphics g, int x, int y, int w, int h,
			Object[] items, Style[] styles, WingComponent owner, Style style, Object componentExtra, Insets padding, Color border)
		{
			// Each item gets its natural width plus 1 px for a separator. Any leftover space is
			// split evenly, and the rounding remainder goes to the first item. For example, with
			// w=302, four items and total=200, each item gains 25 and the first gains 102-75 = 27.
			// When total is at least w, the widths are not shrunk.
			int[] widths = new int[items.length];
			int total = 0;
			for (int i = 0; i < items.length; i++) {
				Dimension size = super.getItemSize(items[i], owner, styles[i], componentExtra);
				widths[i] = size.width + 1;
				total += widths[i];
			}
			if (total < w) {
				for (int i = 1; i < items.length; i++) {
					widths[i] += (w - total) / items.length;
				}
				widths[0] += (w - total) - (w - total)/items.length*(items.length - 1);
			}
			for (int i = 0; i < items.length; i++) {
				super.drawItem(g, x, y, widths[i], h, items[i], owner, styles[i], padding, 1, 2, componentExtra);
				// The separator is drawn into the spare pixel at the end of the previous segment,
				// so the first segment has no line on its left.
				if (i > 0) {
					g.setColor(border);
					g.drawLine(x - 1, y, x - 1, y + rowHeight);
				}
				x += widths[i];
			}
		}
		
	}
	
}
