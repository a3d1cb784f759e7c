package com.norvabex;

import com.norvabex.util.Checker;

import java.util.regex.Pattern;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * String manipulation utilities.
 */
public final class StringUtil {
    
    private final static Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    private final static String CUT_SUFFIX = "...";
    
    /**
     * Null-safe comparison of two strings.
     */
    public static final int compare(String str1, String str2, boolean caseInsensitive, boolean nullIsGreater) {

        // Reference equality also covers both being null.
        if (str1 == str2) {
            return 0;

        } else if (str1 == null) {
            // With nullIsGreater, nulls sort after all strings in ascending order.
            return nullIsGreater ? 1 : -1;

        } else if (str2 == null) {
            return nullIsGreater ? -1 : 1;

        } else if (caseInsensitive) {
            return str1.compareToIgnoreCase(str2);

        } else {
            return str1.compareTo(str2);
        }
    }

    /**
     * Shorten a string to a displayable length.
     * 
     * @param string The original string which is returned if it deemed short enough. 
     * @param control Reference to determine text sizes and maximum width
     * @param width Maximum number of pixels of the shortened string; -1 means automatic 
     * @return The returned ellipsized string, possibly the original {@code string}.
     */
    public static String ellipsize(String string, Control control, int width) {
        if (string == null) {
            return "";
        }
        // A GC holds a native resource; the finally block disposes it on every return path.
        GC gc = new GC(control);
        try {
        String ellipsized = string;
        // -1 means 90% of the inner width, e.g. size 200 with border 1 gives (200 - 2) * 0.9 = 178
        // px.
        width = width != -1 ? width : (int)((control.getSize().x - 2 * control.getBorderWidth()) * 0.90);
        int strLength = string.length();
        for (;;) {
            int ellipsizedWidth = gc.textExtent(ellipsized).x;
            int excessWidth = ellipsizedWidth - width;
            if (excessWidth <= 0) {
                return ellipsized;
            }
            int ellipsizedLength = ellipsized.length();
            // round up so that something gets cut off
            int excessLength = (int)Math.ceil(excessWidth * ellipsizedLength / (double)ellipsizedWidth);
            // The cut cannot remove more than the whole string, so the current text is returned as
            // the best available.
            if (strLength <= excessLength) {
                return ellipsized;
            }
            int length = ellipsizedLength - excessLength;
            // The kept length is split 30% head and 70% tail, e.g. 40 gives 12 + "..." + 28.
            String newEllipsized = ellipsize(string, (int)(length * 0.3), (int)(length * 0.7));
            // Stops when a round no longer shortens the text, because the added "..." could
            // otherwise keep the loop from ending.
            if (ellipsizedLength <= newEllipsized.length()) {
                return ellipsized;
            }
            ellipsized = newEllipsized;
        }
        } finally {
            gc.dispose();
        }
    }

    /**
     * The result may be 3 longer than prefixLength + suffixLength, e.g. ("abcdefghij", 2, 3) gives
     * "ab...hij".
     */
    public static String ellipsize(String string, int prefixLength, int suffixLength) {
        int maxLength = prefixLength + suffixLength;
        int strLength = string.length();
        if (strLength <= maxLength) {
            // no ellipsizing needed
            return string;
        }
        return string.substring(0, prefixLength) + CUT_SUFFIX + string.substring(strLength - suffixLength);
    }

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
    
    public static String join(Object[] chunks, int startIx, int endIx, String delimiter) {
        StringBuffer joined = new StringBuffer();
        // endIx is exclusive and the last chunk gets no trailing delimiter; for example,
        // {"a","b","c"} gives "a,b,c", and endIx <= startIx gives "".
        for (int i = startIx; i < endIx - 1; i++) {
            joined.append(chunks[i]);
            joined.append(delimiter);
        }
        if (endIx > startIx) {
            joined.append(chunks[endIx - 1]);
        }
        return joined.toString();
    }

    public static String join(Object[] chunks, String delimiter) {
        return join(chunks, 0, chunks.length, delimiter);
    }
    
    public static String replace(String templ, String target, String replacement) {
        if (templ == null || target == null || target.isEmpty()) {
            return templ;
        }
        int fromIx = 0;
        int matchStart;
        StringBuilder buffer = new StringBuilder(templ);
        int targetLength = target.length();
        int replacementLength = replacement == null ? 0 : replacement.length();
        // Searching resumes after the inserted text, so a replacement containing the target, e.g.
        // "a" to "aa", is not rescanned.
        while ((matchStart = buffer.indexOf(target, fromIx)) > -1) {
            buffer.replace(matchStart, matchStart + targetLength, replacement == null ? "" : replacement);
            fromIx = matchStart + replacementLength; 
        }
        return buffer.toString();
    }

    /**
     * Return an empty substitute if original string is {@code null}.
     */
    public static String makeSafe(String str) {
        return str != null ? str : "";
    }

    private static boolean startsWith(CharSequence str, CharSequence prefix, boolean ignoreCase) {
        if (str == null || prefix == null) {
            // Two nulls count as a match, while only one null does not.
            return str == null && prefix == null; 
        }
        if (prefix.length() > str.length()) {
            return false;
        }
        return CharSequenceUtil.regionMatches(str, ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean startsWithIgnoreCase(CharSequence str, CharSequence prefix) {
        return startsWith(str, prefix, true);
    }
    public static final String toBinStr(short aValue) {
        // %16s left-pads with spaces, which then become zeros, e.g. 5 gives "0b0000000000000101".
        String str = String.format("0b%16s", Integer.toBinaryString(aValue & 0xFFFF));
        return str.replace(' ', '0');
    }
    
    public static String truncateMiddleToWidth(String text, GC gc, int maxWidth) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        if (gc.textExtent(text).x <= maxWidth) {
            return text;
        }
        int indicatorWidth = gc.textExtent(CUT_SUFFIX).x;
        // When even "..." exceeds maxWidth, it is returned anyway and may be wider than the limit.
        if (maxWidth <= indicatorWidth) {
            return CUT_SUFFIX;
        }
        // find largest bottom + top count that does not exceed maxWidth
        int count = 0;
        // count is the number of characters kept at each end; at most half the length, so head and
        // tail never overlap.
        int countMax = text.length() / 2;
        // binary search, narrowing min-max after each probe
        for (int min = 0, max = countMax + 1; min < max;) {
            int sep = (min + max) / 2;
            String bottom = text.substring(0, sep);
            String top = text.substring(text.length() - sep);
            String test = bottom + CUT_SUFFIX + top;
            int width = gc.textExtent(test).x;
            if (width == maxWidth) {
                return test;
            } else if (width < maxWidth) {
                count = sep;
                min = sep + 1;
            } else {
                max = sep;
            }
        }
        count = Math.max(0, Math.min(count,  countMax));
        String bottom = text.substring(0, count);
        String top = text.substring(text.length() - count);
        return bottom + CUT_SUFFIX + top;
    }

    /**
     * @param str A non-null sequence of characters
     * @return Whether the string contains any whitespace
     */
    public static final boolean hasWhitespace(String str) {
        Checker.notNull(str, "string");
        return WHITESPACE_PATTERN.matcher(str).find();
    }

    /**
     * Clip {@code strIn} to a length of {@code limit}.
     *
     * <p>If {@code null} or shorter than or equal in length to {@code limit},
     * {@code strIn} is returned, unmodified.</p>
     *
     * <p>In case it is longer, returns a substring of length {@code limit},
     * terminated by "..." if {@code limit} leaves room for more than that.</p>
     *
     * @param strIn String to be subjected to length limitation; may be null.
     * @param limit Maximum characters to allow
     * @return Possibly clipped string or {@code null}
     */
    public static final String ensureLimit(String strIn, int limit) {
        Checker.inRange(limit, "str limit", 1, Integer.MAX_VALUE);

        String strOut;

        if (strIn != null && strIn.length() > limit) {
            int suffixLen = CUT_SUFFIX.length();

            // When the limit leaves no room beyond "...", the cut is plain, e.g. "abcdef" with
            // limit 3 gives "abc", and with limit 5 gives "ab...".
            if (limit <= suffixLen) {
                strOut = strIn.substring(0, limit); 
            } else {
                strOut = strIn.substring(0, limit - suffixLen) + CUT_SUFFIX;
            }
        } else {
            strOut = strIn;
        }

        return strOut;
    }

    private StringUtil() {}
}
