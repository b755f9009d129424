package com.lanvobex.jabrasupreme;

/**
 * App constants
 * 
 * Constants used in several separate classes
 */
public class Const
{		
	/**
	 * Intent filter name shared by the classes that send and receive headset updates.
	 */
	public static final String JABRA_INTENT_FILTER = "JabraIntentFilter";
}
