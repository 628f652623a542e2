/*
 * Integer codes for a field's alignment within its cell and for its fill direction; the two sets
 * reuse the values 0 to 3.
 */
package com.syretec.server.ui;

public interface UiConst {
	public final static int DEFAULT = 0;
	public final static int LEFT = 1;
	public final static int RIGHT = 2;
	public final static int CENTER = 3;

	public final static int NONE = 0;
	public final static int BOTH = 1;
	public final static int HORIZONTAL = 2;
	public final static int VERTICAL = 3;
}
