package com.egurkha.util;

/**
 * The agent's shared utilities: one instance serves every caller.
 */
public class EgUtilities
{
	/**
	 * The instance is built once when the class loads, and every call returns it.
	 */
	private static final EgUtilities instance = new EgUtilities();

	public static EgUtilities createInstance()
	{
		return instance;
	}
}
