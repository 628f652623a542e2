/*
 * List of players whose tooltip shows the label of the PlayerListItem under the pointer.
 */
package com.syretec.gamesnchat.game;

import com.syretec.javux.wings.WingList;

import java.awt.Point;

public class UserList extends WingList {

	public Object getTooltipAt(int x, int y) {
		int index = locationToIndex(new Point(x, y));
		// An index of -1 means no row lies under the point, so no tooltip is shown.
		if (index != -1) {
			PlayerListItem item = (PlayerListItem) getItem(index);
			return item.label;
		}
		return null;
	}

	public synchronized void resetPreferredSize() {
		// This nulls prefItemSize, then revalidates and repaints so that layout runs again.
		prefItemSize = null;
		revalidateAndRepaint();
	}
}
