package com.norvabex.util;

import com.norvabex.Msg;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.Platform;

/**
 OS support and OS-dependent utilities and configuration<br>
 Saves:<br>
 - OS flags (unmodifiable)<br>
 OsHelper: <br>
 - mod+1 key sequence<br>
 */
public final class OS {
	private static final Logger LOG = LoggerFactory.getLogger(OS.class);

	//  ================= Eclipse =================
	public static final boolean CARBON = "carbon".equals(Platform.getWS());
	public static final boolean COCOA = "cocoa".equals(Platform.getWS());
	/**
	 GTK windowing system
	 */
	public static final boolean GTK = "gtk".equals(Platform.getWS());
	/**
	 Major version of JRE: for 1.8.0_60 the major version is 8, for 11.0.2 it is 11
	 */
	public static final int JRE_VERSION;
	//  ================= OS =================
	public static final boolean LINUX;
	public static final boolean OSX;
	/**
	 Version of major+minor. Can be used only for increasing comparision (e.g. OS 7.1 or
	 upper).
	 */
	public static final double OS_VERSION;
	/**
	 Mac OSX 10.7
	 */
	public static final double OSX7 = 10.7;
	/**
	 Windows version 6.0
	 */
	public static final double WIN6 = 6.0;
	public static final boolean WIN;
	public static final boolean X86_64 = Platform.getOSArch().equals("x86_64");

	static {
		// Static fields initialise in textual order, so the windowing-system flags and X86_64 are
		// set before this block runs.
		double osVersion;

		final String os = Platform.getOS();
		LINUX = "linux".equals(os);
		OSX = "macosx".equals(os);
		WIN = "win32".equals(os);

		final String strJreVer = System.getProperty("java.version");
		int jreVersion = 0;
		try {
			//Get bare major version (from "1.9" or "9.0.sth" obtain "9")
			final String jreVerPart;
			// "1.8.0_60" gives "8", "11.0.2" gives "11", and a bare "17" is used as is.
			if (strJreVer.startsWith("1.")) {
				jreVerPart = strJreVer.substring(2, 3);
			} else if (strJreVer.contains(".")) {
				jreVerPart = strJreVer.substring(0, strJreVer.indexOf('.'));
			} else {
				jreVerPart = strJreVer;
			}
			jreVersion = Integer.parseInt(jreVerPart);
		} catch (final Exception ex) {
			LOG.error("Cannot parse JRE version: " + strJreVer, ex);
		}
		JRE_VERSION = jreVersion;

		osVersion = 0;
		try {
			final String strVersion = System.getProperty("os.version"); //large range of formats
			final StringBuilder sb = new StringBuilder(); //e.g. OS version: "10.8.3", "6.3 (Build 9200)", "6.2"
			boolean firstPoint = true;
			for (int charIx = 0; charIx < strVersion.length(); ++charIx) {
				final char c = strVersion.charAt(charIx);
				// Only the first point is kept, so "10.8.3" gives "10.8" and "6.3 (Build 9200)"
				// gives "6.3".
				if ((c >= '0' && c <= '9') || (c == '.' && firstPoint)) {
					if (c == '.') {
						firstPoint = false;
					}
					sb.append(c);
				} else {
					break; //keep only digits and the first point
				}
			}
			// An empty prefix throws here, leaving OS_VERSION at 0.
			osVersion = Double.parseDouble(sb.toString());
		} catch (final Exception ex) {
			LOG.error("Cannot parse OS version", ex);
		}
		OS_VERSION = osVersion;
	}

	/**
	 * With OS_VERSION 0 after a parse failure, this is false for every positive version.
	 */
	public static boolean isVersionEqualOrNewerThan(final double version) {
		return (OS_VERSION >= version) ? true : false;
	}

	/**
	 Name of the mod+1 key for current OS
	 */
	public static String mod1Key() {
		return OSX ? Msg.OSHelper_mod1KeyOSX : Msg.OSHelper_mod1Key;
	}

	/**
	 String postfix that is appended to resources
	 @return OS-specific id for current OS, or empty string.
	 */
	public static String resourceSuffix() {
		// Windows and OS X are tested before GTK, so only other GTK systems get "gtk".
		if (WIN) {
			return "win";
		} else if (OSX) {
			return "osx";
		} else if (GTK) {
			return "gtk";
		}
		return "";
	}

	private OS() {
	}
}
