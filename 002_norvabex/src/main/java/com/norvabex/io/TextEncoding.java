package com.norvabex.io;

import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class TextEncoding {

	private static final Logger LOG = LoggerFactory.getLogger(TextEncoding.class);

	/**
	 * Caches each possible BOM header by a {@link TextEncoding} object, which is defined for charset of the BOM header.
	 */
	private static final Map<BomHeader, TextEncoding> MAP_WITH_BOM;

	/**
	 * The encoding without a BOM header for UTF-8, which is the favorite representation for all FS operations and
	 * can be identified by a null-reference of the bom.
	 */
	private static final TextEncoding UTF8_NO_BOM;

	static {
		// One shared instance per BOM header, so fromBomHeader always returns the same object for
		// a header.
		BomHeader[] bomHeaders = BomHeader.values();
		Map<BomHeader, TextEncoding> map = new LinkedHashMap<>(bomHeaders.length);
		for (BomHeader bomHeader : bomHeaders) {
			map.put(bomHeader, new TextEncoding(bomHeader.charset(), bomHeader));
		}
		MAP_WITH_BOM = Collections.unmodifiableMap(map);
		UTF8_NO_BOM = new TextEncoding(StandardCharsets.UTF_8.name(), null);
	}

	/**
	 * Creates encoding from a BOM header
	 * <p>
	 * Can only use BOM headers defined in the enumeration {@link BomHeader}.
	 *
	 * @param bomHeader Header defined for the charset
	 * @return The encoding
	 */
	public static final TextEncoding fromBomHeader(BomHeader bomHeader) {
		Checker.notNull(bomHeader, "bomHeader");
		TextEncoding encoding = MAP_WITH_BOM.get(bomHeader);
		if (encoding == null) {
			// Every enum value is put into the map in the static block, so null here means the map
			// and the enum disagree.
			throw new IllegalStateException();
		}
		return encoding;
	}

	/**
	 * Creates encoding without BOM header from a charset.
	 * <p>
	 * Normalizes the charset name, if the charset is known; UTF-8 yields the shared default instance.
	 *
	 * @param charset The (probably not yet checked) charset
	 * @return The encoding for the charset
	 */
	public static TextEncoding fromCharset(String charset) {
		Checker.notEmpty(charset, "charset");
		try {
			// Aliases are normalized to the canonical name, for example "utf8" to "UTF-8". Unknown
			// or illegal names are kept unchanged and only logged.
			charset = Charset.forName(charset).name();
		} catch (UnsupportedCharsetException ex) {
			LOG.warn("Unknown charset: " + charset);
		} catch (Exception ex) {
			LOG.warn("Invalid charset: " + charset, ex);
		}
		// Only the canonical UTF-8 name reuses the shared default instance. Other charsets get a
		// new instance each call.
		if (UTF8_NO_BOM.charset.equals(charset)) {
			return UTF8_NO_BOM;
		}
		return new TextEncoding(charset, null);
	}

	public static TextEncoding fromUiCharset(String uiCharset) {
		Checker.notEmpty(uiCharset, "uiCharset");
		// UI names that map to a BOM header yield the BOM instance. All other names are treated as
		// a plain charset.
		BomHeader bom = BomHeader.fromUiCharsetOpt(uiCharset);
		if (bom != null) {
			return TextEncoding.fromBomHeader(bom);
		} else {
			return fromCharset(uiCharset);
		}
	}

	/**
	 * Gets the default encoding, which is UTF-8 without BOM header
	 */
	public static final TextEncoding getDefault() {
		return UTF8_NO_BOM;
	}

	/**
	 * Charset of the file
	 */
	private final String charset;

	/**
	 * BOM header, if the charset uses it, else null.
	 */
	private final BomHeader bom;

	/**
	 * Constructor.
	 *
	 * @param charset The (vetted) charset
	 * @param bom The (compliant) BOM header
	 */
	private TextEncoding(String charset, BomHeader bom) {
		this.charset = Checker.notEmpty(charset, "charset");
		this.bom = bom;
	}

	public final BomHeader bom() {
		return bom;
	}

	public final String charset() {
		return charset;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TextEncoding that = (TextEncoding) obj;
		// The BOM is part of equality, so UTF-8 with and without BOM are different encodings. Enum
		// constants allow comparison by identity.
		return Objects.equals(charset, that.charset) && bom == that.bom;
	}

	@Override
	public int hashCode() {
		return Objects.hash(charset, bom);
	}

	@Override
	public String toString() {
		return charset + (bom != null ? ", BOM=" + bom : "");
	}

	public final String uiCharset() {
		// With a BOM, the UI name comes from the header rather than from the charset.
		return (bom != null) ? bom.uiCharset() : charset;
	}
}
