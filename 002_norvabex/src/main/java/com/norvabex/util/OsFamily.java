package com.norvabex.util;

import com.norvabex.net.DecodeException;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Locale;

/** The OS (operating system) family.
 * <p>
 * Used in a protocol. */
public enum OsFamily {

	/**
	 * The first string is the protocol value used by toProto and decodeStrict, and the second is
	 * the substring decodeNotStrict looks for.
	 */
	Windows("windows", "win"),
	Mac("mac", "mac"),
	Linux("linux", "linux"),
	Unknown("_unknown", "_unknown");

	private static final Logger LOG = LoggerFactory.getLogger(OsFamily.class);

	private final String strFamily;
	private final String keyword;

	OsFamily(String strFamily, String keyword) {
		this.strFamily = strFamily;
		this.keyword = keyword;
	}

	public final boolean isUnknown() {
		if (this == Unknown)
			return true;
		else
			return false;
	}

	public String toProto() {
		return this.strFamily;
	}

	/** If Windows then no POSIX permissions are available. */
	public boolean hasPosixPerm() {
		// Unknown counts as having POSIX permissions.
		if (this != Windows)
			return true;
		else
			return false;
	}

	/** Decodes an OS family from an OS name, e.g. the result of
	 * {@link org.eclipse.core.runtime.Platform#getOS()} or the "os.name" system property.
	 * <p>
	 * If unknown or invalid then {@link #Unknown} is returned. */
	public static OsFamily decodeNotStrict(String osFamily) {
		Checker.notEmpty(osFamily, "osFamily");
		osFamily = osFamily.toLowerCase(Locale.ROOT);
		for (OsFamily cur : values()) {
			// This is a substring match in declaration order, and the first hit wins; "Windows 10"
			// and "Mac OS X" both match.
			if (osFamily.contains(cur.keyword)) {
				return cur;
			}
		}
		LOG.warn("Unknown OS family: " + osFamily);
		return Unknown;
	}

	public static OsFamily decodeStrict(String osFamily) throws DecodeException {
		Checker.notEmpty(osFamily, "osFamily");
		for (OsFamily cur : values()) {
			// An exact, case-sensitive match on the protocol value, so "_unknown" decodes to
			// Unknown and anything else throws.
			if (cur.strFamily.equals(osFamily)) {
				return cur;
			}
		}
		throw new DecodeException("Unknown OS family: " + osFamily);
	}

}
