package com.syretec.server.config;

/**
 * Configuration key.
 * Use this in JavuServerConfig.
 */
public class ConfigKey
{
	/** configuration file key */
	public final String key;

	/** default value */
	public final String delfaut;

	/** undo configuration */
	public final Undok undos[];

	/**
	 * Create.
	 */
	public ConfigKey( String key )
	{
		this.key=key;
		this.delfaut=null;
		this.undos=null;
	}

	/**
	 * Create.
	 */
	public ConfigKey( String key, String delfaut )
	{
		this.key=key;
		this.delfaut=delfaut;
		this.undos=null;
	}

	/**
	 * Create.
	 */
	public ConfigKey( String key, String delfaut, Undok undos [] )
	{
		this.key=key;
		this.delfaut=delfaut;
		this.undos=undos;
	}

	/**
	 * Create.
	 */
	public ConfigKey( String key, String delfaut, Undok undo )
	{
		this.key=key;
		this.delfaut=delfaut;
		// Wraps the single group in a one-element array.
		this.undos=new Undok[] { undo };
	}

	/**
	 * Get default value.
	 */
	public String getDefault(){ return this.delfaut; }

	public String toString(){ return this.key; }
}
