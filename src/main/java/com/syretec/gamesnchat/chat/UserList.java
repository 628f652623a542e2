/*
 * List of UserItem entries that shows a user's full label as tooltip and can drop its cached item
 * size.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.javux.wings.WingList;

import java.awt.Point;

public class UserList extends WingList
{
	public Object getTooltipAt(int x, int y)
	{
		int index = locationToIndex(new Point(x, y));
		if (index != -1)
			return ((UserItem) getItem(index)).label;
		return null;
	}

	public synchronized void invalidateItemSize()
	{
		prefItemSize = null;
		revalidateAndRepaint();
	}
}
