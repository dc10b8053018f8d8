/*
 * Build-time flags; CHANNEL_TYPE feeds ConfigureManager's client strings.
 */
package com.obvirio.epaper;

public class BuildConfigure {

	public static final boolean DEBUG = false;

	public static final int CHANNEL_TYPE = 11;
	public static final int STAND_CID = 19;

}
