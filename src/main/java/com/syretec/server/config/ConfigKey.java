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
	public final String defaultValue;

	/** undo configuration */
	public final Undok undos[];

	/**
	 * Create.
	 */
	public ConfigKey( String key )
	{
		this.key=key;
		this.defaultValue=null;
		this.undos=null;
	}

	/**
	 * Create.
	 */
	public ConfigKey( String key, String defaultValue )
	{
		this.key=key;
		this.defaultValue=defaultValue;
		this.undos=null;
	}

	/**
	 * Create.
	 */
	public ConfigKey( String key, String defaultValue, Undok undos [] )
	{
		this.key=key;
		this.defaultValue=defaultValue;
		this.undos=undos;
	}

	/**
	 * Create.
	 */
	public ConfigKey( String key, String defaultValue, Undok undo )
	{
		this.key=key;
		this.defaultValue=defaultValue;
		// Wraps the single group in a one-element array.
		this.undos=new Undok[] { undo };
	}

	/**
	 * Get default value.
	 */
	public String getDefault(){ return this.defaultValue; }

	public String toString(){ return this.key; }
}
