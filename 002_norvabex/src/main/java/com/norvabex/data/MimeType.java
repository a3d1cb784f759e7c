/*
 * Parses Content-Type style text into a lowercased primary type and subtype plus an ordered
 * parameter map. parse reports bad input with the checked MimeTypeParseException, while of wraps
 * it in IllegalArgumentException for constant types such as those in HttpUtil. getCharset and
 * toString only read the parsed parts, and no setter changes them after construction. For example,
 * "Text/HTML; Charset=\"UTF-8\"" parses to text, html and {charset=UTF-8}, and prints as
 * "text/html; charset=UTF-8".
 */
package com.norvabex.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A MIME type as in a Content-Type header: <code>type/subtype[; name=value]*</code>.
 */
public final class MimeType {

	private final String primaryType;
	private final String subType;
	/**
	 * Insertion-ordered, with lowercased names and values kept as given minus surrounding quotes;
	 * a repeated name overwrites the value but keeps its first position.
	 */
	private final Map<String, String> parameters;

	private MimeType(String primaryType, String subType, Map<String, String> parameters) {
		this.primaryType = primaryType;
		this.subType = subType;
		this.parameters = parameters;
	}

	public static MimeType parse(String text) throws MimeTypeParseException {
		if (text == null)
			throw new MimeTypeParseException("null"); //$NON-NLS-1$
		String[] parts = text.split(";"); //$NON-NLS-1$
		String type = parts[0].trim();
		int slash = type.indexOf('/');
		// Rejects a missing slash (-1), "/html" (0), "text/" (slash last) and "a/b/c" (a second
		// slash).
		if (slash <= 0 || slash == type.length() - 1 || type.indexOf('/', slash + 1) >= 0)
			throw new MimeTypeParseException("Invalid MIME type: " + text); //$NON-NLS-1$
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 1; i < parts.length; i++) {
			String param = parts[i].trim();
			// Empty pieces from a trailing or doubled ';' are skipped, so "text/plain;" parses.
			if (param.isEmpty())
				continue;
			int eq = param.indexOf('=');
			// eq is -1 when there is no '=' and 0 when the name is empty; both are errors.
			if (eq <= 0)
				throw new MimeTypeParseException("Invalid parameter '" + param + "' in " + text); //$NON-NLS-1$ //$NON-NLS-2$
			String value = param.substring(eq + 1).trim();
			// Only a value quoted at both ends with length of at least 2 loses its quotes, so a
			// lone '"' stays as it is.
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
				value = value.substring(1, value.length() - 1);
			// Lowercasing the name lets getCharset find "Charset" or "CHARSET".
			params.put(param.substring(0, eq).trim().toLowerCase(Locale.ROOT), value);
		}
		return new MimeType(type.substring(0, slash).toLowerCase(Locale.ROOT),
				type.substring(slash + 1).toLowerCase(Locale.ROOT), params);
	}

	/**
	 * For constant, well-formed types.
	 * @throws IllegalArgumentException when the text does not parse
	 */
	public static MimeType of(String text) {
		try {
			return parse(text);
		}
		catch (MimeTypeParseException e) {
			// Keeps the parser's message and the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The <code>charset</code> parameter, or the default when there is none. */
	public String getCharset(String defaultCharset) {
		String charset = parameters.get("charset"); //$NON-NLS-1$
		// Only an absent parameter gives the default; "charset=" yields the empty string.
		return charset != null ? charset : defaultCharset;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(primaryType).append('/').append(subType);
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			b.append("; ").append(e.getKey()).append('=').append(e.getValue()); //$NON-NLS-1$
		}
		return b.toString();
	}

}
