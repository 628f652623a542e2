package com.syretec.javux.wings.item;

import com.syretec.javux.wings.WingComponent;
import com.syretec.javux.wings.WingTextField;

/**
 * Edits an item as text. getComponent gives the editing field, or null where the item is not
 * editable; getValue gives the text of the last field it made.
 */
public class DefaultItemEditor
{
	protected WingTextField field;

	/**
	 * context is what the owner passes (a table passes the cell as Point(column,row)).
	 */
	public WingComponent getComponent(ItemOwner owner, Object value, Object context)
	{
		field=new WingTextField();
		field.setText(value!=null ? value.toString() : "");
		return field;
	}

	public Object getValue()
	{
		return field!=null ? field.getText() : null;
	}
}
