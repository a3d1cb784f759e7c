/*
 * Constant build switches and a build stamp string, compiled into the classes that read them.
 */
package com.norvabex;

public class Define {

	public static final boolean RESTRICT_THEME_ON_DARK_OS = true;
	public static final boolean RC_BUILD = false;
	public static final boolean MAS_BUILD = false;
	/**
	 * Distribution.isV3Gated returns this unless setV3GatedForTesting has set a non-null override.
	 */
	public static final boolean V3_GATED = true;
	public static final boolean USE_DEMO_CAPTURE_WINDOW_SIZE = false;
	public static final String DATE = "23:34:35 09.03.2026 PST";

}
