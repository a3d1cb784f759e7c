package com.norvabex.util;

import com.norvabex.net.DecodeException;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.Locale;

/** The processor architecture.
 * <p>
 * Used in a protocol. */
public enum Architecture {

	/**
	 * The first string is the protocol value used by toProto and decodeStrict, the others are
	 * the "os.arch" names decodeNotStrict accepts.
	 */
	X64("x64", "x86_64", "amd64"),
	ARM64("arm64", "aarch64"),
	Unknown("_unknown");

	private static final Logger LOG = LoggerFactory.getLogger(Architecture.class);

	private final String strArch;
	private final String[] keywords;

	Architecture(String strArch, String... keywords) {
		this.strArch = strArch;
		this.keywords = keywords;
	}

	public String toProto() {
		return this.strArch;
	}

	/** Decodes an architecture from e.g. the "os.arch" system property.
	 * <p>
	 * If unknown or invalid then {@link #Unknown} is returned. */
	public static Architecture decodeNotStrict(String arch) {
		Checker.notEmpty(arch, "arch");
		arch = arch.toLowerCase(Locale.ROOT);
		for (Architecture cur : values()) {
			if (cur.strArch.equals(arch))
				return cur;
			for (String keyword : cur.keywords) {
				if (keyword.equals(arch))
					return cur;
			}
		}
		LOG.warn("Unknown architecture: " + arch);
		return Unknown;
	}

	public static Architecture decodeStrict(String arch) throws DecodeException {
		Checker.notEmpty(arch, "arch");
		for (Architecture cur : values()) {
			if (cur.strArch.equals(arch)) {
				return cur;
			}
		}
		throw new DecodeException("Unknown architecture: " + arch);
	}

}
