package com.syretec.server.config;

/**
 * Undo list item.
 */
public class Undok
{
	/** configuration file key, if null this is subcase */
	public final ConfigKey key;

	/** configuration file key */
	public final String skey;

	/**
	 * Create.
	 */
	public Undok( ConfigKey key )
	{
		this.key=key;
		skey=key.key;
	}

	public Undok( String skey )
	{
		// Without a ConfigKey, save() writes no pending-undo flag for this group.
		key=null; //subkey set
		this.skey=skey;
	}
}
