package com.norvabex.util;

import com.norvabex.Msg;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.Platform;

/** Some methods and constants related to the platform we're running on.
 OS support and OS-dependent utilities and configuration<br>
 Saves:<br>
 - OS flags (unmodifiable)<br>
 OsHelper: <br>
 - mod+1 key sequence<br>
 */
public final class OS {

	private static final Logger LOG = LoggerFactory.getLogger(OS.class);

	public static final boolean CARBON = "carbon".equals(Platform.getWS());	//$NON-NLS-1$
	public static final boolean COCOA = "cocoa".equals(Platform.getWS());	//$NON-NLS-1$
	/**
	 GTK windowing system
	 */
	public static final boolean GTK = "gtk".equals(Platform.getWS());	//$NON-NLS-1$

	public static final boolean X86_64 = Platform.getOSArch().equals("x86_64");

	public static final boolean LINUX;
	public static final boolean OSX;
	public static final boolean WIN;

	/** JRE version number (e.g. 6 for JRE 1.6)
	 Major version of JRE: for 1.8.0_60 the major version is 8, for 11.0.2 it is 11
	 */
	public static final int JRE_VERSION;

	/** OS version number. 0.0 if unknown.
	 Version of major+minor. Can be used only for increasing comparision (e.g. OS 7.1 or
	 upper).
	 */
	public static final double OS_VERSION;

	/** Version of OSX 7 (Lion) suitable when comparing with {@link #OS_VERSION}. */
	public static final double OSX7 = 10.7;

	/** Version of Windows 6 (Vista) suitable when comparing with {@link #OS_VERSION}. */
	public static final double WIN6 = 6.0;

	private OS() {
		// EMPTY
	}

	/** Returns true, if the operating system version is equal or newer then given version parameter.
	 * @param version e.g. {@link #OSX7} or {@link #WIN6} */
	public static boolean isVersionEqualOrNewerThan(double version) {
		// An unknown OS version (0.0) is never equal to or newer than a positive version.
		if (OS_VERSION >= version)
			return true;
		else
			return false;
	}

	static {
		String os = Platform.getOS();
		LINUX = "linux".equals(os);	//$NON-NLS-1$
		OSX = "macosx".equals(os);	//$NON-NLS-1$
		WIN = "win32".equals(os);	//$NON-NLS-1$

		// Parse JRE version
		String strJreVer = System.getProperty("java.version");
		int jreVersion = 0;
		try {
			String verPart;
			// "1.8.0_292" gives "8"; only the single character after "1." is taken.
			if (strJreVer.startsWith("1."))
				verPart = strJreVer.substring(2, 3);
			else {
				// "11.0.2" gives 11 and "17" gives 17; "21-ea" has no dot and fails to parse,
				// leaving 0.
				if (strJreVer.contains("."))
					verPart = strJreVer.substring(0, strJreVer.indexOf('.'));
				else verPart = strJreVer;
			}
			jreVersion = Integer.parseInt(verPart);
		} catch (Exception ex) {
			LOG.error("Cannot parse JRE version: " + strJreVer, ex);
		}
		JRE_VERSION = jreVersion;

		// Parse OS version
		double osVersion = 0.0;
		try {
			String strVersion = System.getProperty("os.version");

			// We assume that the version string starts with a number like 6.1, 10.7
			StringBuilder sb = new StringBuilder();
			// Keeps leading digits and only the first dot: "10.15.7" becomes 10.15. With no
			// leading digit the empty text fails to parse and 0.0 remains.
			boolean firstPoint = true;
			for (int charIx = 0; charIx < strVersion.length(); charIx++) {
				char c = strVersion.charAt(charIx);
				if (c >= '0' && c <= '9' || c == '.' && firstPoint) {
					if (c == '.') firstPoint = false;
					sb.append(c);
				} else break;
			}

			osVersion = Double.parseDouble(sb.toString());
		} catch (Exception ex) {
			LOG.error("Cannot parse OS version", ex);
		}

		OS_VERSION = osVersion;
	}

	/**
	 Name of the mod+1 key for current OS
	 */
	public static String mod1Key() {
		if (OS.OSX) {
			return Msg.OSHelper_mod1KeyOSX;
		} else {
			return Msg.OSHelper_mod1Key;
		}
	}

	/**
	 * Returns the OS string required for resource bundles resource path.
	 @return OS-specific id for current OS, or empty string.
	 */
	public static String resourceSuffix() {
		// Checks run in this order, so the first matching flag wins; the result is empty when none
		// match.
		if (OS.WIN)
			return "win"; //$NON-NLS-1$
		if (OS.OSX)
			return "osx"; //$NON-NLS-1$
		if (OS.GTK)
			return "gtk"; //$NON-NLS-1$

		return ""; //$NON-NLS-1$
	}
}
