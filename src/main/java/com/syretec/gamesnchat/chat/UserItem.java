/*
 * Holds one user's id, optional nickname, icon and hidden flag, and draws that user in lists as an
 * ItemRenderer. updateLabel builds both the tooltip label and a 16-character short name. Drawing
 * and sizing use the short name and icon, so updateLabel has to run before the item is shown. The
 * static abbreviate shortens ids for users not in the room too.
 */
package com.syretec.gamesnchat.chat;

import com.syretec.javux.wings.Style;
import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingImage;
import com.syretec.javux.wings.WingToolkit;
import com.syretec.javux.wings.item.ItemRenderer;
import com.syretec.javux.wings.item.LabelItem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

public class UserItem implements ItemRenderer
{
	public final String	userId;
	private String		nickname;		// this may be null
	/**
	 * Holds the nickname and id on two lines, or just the id when there is no nickname.
	 */
	public LabelItem	label;
	private String		shortName;
	WingImage			image;
	public boolean		hidden;

	public UserItem(String userId)
	{
		this.userId = userId;
	}

	public void updateLabel(String nickname, WingImage image)
	{
		this.image = image;
		// A null nickname keeps the earlier one, so an icon-only update does not erase the name.
		if (nickname != null)
			this.nickname = nickname;
		String text = this.nickname == null ? "" : this.nickname + '\n';
		text += userId;
		label = new LabelItem(text, image);

		// The short name is always cut to 16 characters, whatever the list's width.
		shortName = abbreviate(16);
	}

	public static String abbreviate(String src, int preferredLength)
	{
		// Strings at or under the limit come back unchanged.
		if (src.length() > preferredLength)
		{
			// The search starts at index 1, so a leading '~' is not used as the split point. For
			// example, length 20, limit 16 and '~' at 10 keep 4 characters + "..." + the last 10.
			int p = src.indexOf('~', 1);
			if (p != -1 && p >= src.length() - preferredLength + 2) // keep the part starting at '~'
				src = src.substring(0, p - (src.length() - preferredLength + 2)) + "..." + src.substring(p);
			else
			{
				// Otherwise everything from '@' is dropped first. For example, 20 remaining
				// characters at limit 16 become 14 + "...".
				p = src.indexOf('@');
				if (p != -1)
					src = src.substring(0, p);
				// Cutting at '@' may already bring the string within the limit.
				if (src.length() > preferredLength)
					src = src.substring(0, preferredLength - 2) + "...";
			}
		}

		return src;
	}

	public String getName()
	{
		return nickname != null ? nickname : userId;
	}

	public String abbreviate(int preferredLength)
	{
		return abbreviate(getName(), preferredLength);
	}

	public void drawItem(Graphics gc, int x, int y, int width, int height, Object item, WingComponent cmp, Style style, Insets caps, int index, int state, Object cellSizes)
	{
		WingToolkit.drawBackground(gc, x, y, width, height, style, cmp);
		WingToolkit.drawLabel(gc, x, y, width, height, image, shortName, style.getFont(cmp.getWingFont()), style.getForeground(cmp
				.getForeground()), style.focus, caps, style.gap, 0, 2, cmp);
	}

	public Dimension getItemSize(Object item, WingComponent cmp, Style style, Object cellSizes)
	{
		return WingToolkit.calcLabelSize(image, shortName, style.getFont(cmp.getWingFont()), style.margin, style.gap, cmp);
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height, Object item, WingComponent cmp, Style style, Rectangle cellSize)
	{
		return false;
	}
}
