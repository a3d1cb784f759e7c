package com.norvabex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;

/**
 * Utility methods to work with {@link String} instances.
 */
public final class StringHelper {

	/**
	 * Produces an abbreviated version of a string that fits a given width.
	 * 
	 * If <code>string</code> is <code>null</code>, the result is an empty
	 * string. Otherwise, the result is <code>string</code> or a prefix and
	 * suffix of <code>string</code>, separated by an ellipsis (
	 * <code>...</code>), shortened until its rendered width no longer
	 * exceeds the maximum width or no further shortening is possible.
	 * <p>
	 * <i>Note:</i> The number of characters removed is estimated from the
	 * rendered width, so the outcome is more like a best guess than an
	 * iron-clad formula.
	 * </p>
	 * 
	 * @param string
	 *            A <code>String</code> to be abbreviated.
	 * @param relatedControl
	 *            The Control whose {@link GC graphics context} is used to
	 *            measure the rendered width of the text.
	 * @param maxWidthGuess
	 *            The maximum width or <code>-1</code> to use 90% of the
	 *            control's width less its {@link Control#getBorderWidth()
	 *            border width}.
	 * @return A string modified to fit in the specified <i>relatedControl</i>.
	 */
	public static String ellipsize(final String string,
			final Control relatedControl, final int maxWidthGuess) {
		// This is checked before the GC is created, so a null string allocates no graphics
		// resources.
		if (null == string) {
			return "";
		}

		int maxWidth = maxWidthGuess;
		// The GC holds a native resource; the finally block disposes of it on every exit,
		// including a thrown exception.
		final GC gc = new GC(relatedControl);
		try {
			String ellipsized = string;
			/*
			 * Default the maximum width to 90% of the control's inner width.
			 */
			if (-1 == maxWidth) {
				// For example, a 200-pixel control with a 2-pixel border gives 196, and 90% of
				// that truncates to 176.
				int innerWidth = relatedControl.getSize().x - 2 * relatedControl
						.getBorderWidth();
				maxWidth = (int) (innerWidth * 0.90);
			}
			final int strLen = string.length();
			int width;
			while ((width = gc.textExtent(ellipsized).x) - maxWidth > 0) {
				final int ellipsizedLen = ellipsized.length();
				// This is the number of characters to drop, assuming width is proportional to
				// length: 100 chars at 500 px against a 400 px limit cost ceil(100*100/500) = 20.
				final int costInChars = (int) (Math
						.ceil((double) (ellipsizedLen * (width - maxWidth))
								/ width));
				// The loop stops when the cost would consume the whole original string, and the
				// last candidate is returned even though it is still too wide.
				if (strLen <= costInChars) {
					break;
				}

				final int targetLen = ellipsizedLen - costInChars;
				// The cut is always made from the original string, keeping 30% of the target as
				// head and 70% as tail: a target of 80 keeps 24 + 56 characters plus "...", 83 in
				// all.
				final String newEllipsized = StringHelper.ellipsize(string,
						(int) (targetLen * 0.3), (int) (targetLen * 0.7));
				// The three-character ellipsis can leave the result no shorter than the current
				// candidate, and stopping here keeps the loop from repeating forever.
				if (ellipsizedLen <= newEllipsized.length()) {
					break;
				}
				ellipsized = newEllipsized;
			}
			return ellipsized;
		} finally {
			gc.dispose();
		}
	}

	/**
	 * Ellipsizes a string.
	 * 
	 * The result of this method is the front and tail of <code>string</code>
	 * joined by an ellipsis token (<code>...</code>) when <code>string</code>
	 * is longer than the front and tail lengths combined; otherwise, it is
	 * <code>string</code>. Below are examples:
	 * <table>
	 * <tr>
	 * <td>string</td>
	 * <td>headLen</td>
	 * <td>tailLen</td>
	 * <td>result</td>
	 * </tr>
	 * <tr>
	 * <td><code>"silly"</code></td>
	 * <td>2</td>
	 * <td>2</td>
	 * <td><code>"si...ly"</code></td>
	 * </tr>
	 * <tr>
	 * <td><code>"silly"</code></td>
	 * <td>1</td>
	 * <td>2</td>
	 * <td><code>"s...ly"</code></td>
	 * </tr>
	 * <tr>
	 * <td><code>"mice"</code></td>
	 * <td>1</td>
	 * <td>0</td>
	 * <td><code>"m..."</code></td>
	 * </tr>
	 * <tr>
	 * <td><code>"ham"</code></td>
	 * <td>0</td>
	 * <td>0</td>
	 * <td><code>"..."</code></td>
	 * </tr>
	 * <tr>
	 * <td><code>"ham"</code></td>
	 * <td>1</td>
	 * <td>2</td>
	 * <td><code>"ham"</code></td>
	 * </tr>
	 * </table>
	 * 
	 * @param string
	 *            An arbitrary string to truncate.
	 * @param headLen
	 *            The number of characters to include at the front of the result.
	 * @param tailLen
	 *            The number of characters to include at the back of the result.
	 * @return A modified version of <code>string</code>.
	 */
	public static String ellipsize(final String string, final int headLen,
			final int tailLen) {
		final int totalLen = headLen + tailLen;
		final int strLen = string.length();
		// Only a string longer than head plus tail is cut, yet the "..." can make the result
		// longer than the input: "silly" with 2 and 2 grows from 5 to 7 characters.
		if (strLen <= totalLen) {
			return string;
		}
		final String head = string.substring(0, headLen);
		final String middle = "...";
		final String tail = string.substring(strLen - tailLen);
		return head + middle + tail;
	}

	/**
	 * Produces a string guaranteed to be non-<code>null</code>.
	 * 
	 * @param string
	 *            Any string.
	 * @return If <code>string</code> is <code>null</code>, an
	 *         {@link String#isEmpty() empty} string; otherwise,
	 *         <code>string</code>.
	 */
	public static String getSafeString(final String string) {
		return (null == string) ? "" : string;
	}

	/**
	 * Indicates whether the specified string is <code>null</code> or
	 * {@link String#isEmpty() empty}.
	 * 
	 * @param string
	 *            An arbitrary string.
	 * @return <code>true</code> if <code>string</code> is <code>null</code> or
	 *         {@link String#isEmpty() empty}; otherwise, false.
	 */
	public static boolean isEmpty(final String string) {
		return null == string || string.length() == 0;
	}

	/**
	 * Concatenates a range of elements in any {@link Object array},
	 * separating each pair of consecutive elements with the specified
	 * <code>delimiter</code>.
	 * 
	 * @param objects
	 *            The non-<code>null</code> <code>Object</code> array whose
	 *            elements are joined.
	 * @param from
	 *            The zero-based index within the array of the first element
	 *            used when joining <code>objects</code>.
	 * @param to
	 *            The zero-based index within the array of an element used when
	 *            joining <code>objects</code> where the last position to be
	 *            considered is <code>to-1</code>, and <code>to</code> itself is
	 *            excluded.
	 * @param delimiter
	 *            A {@link String} object to place between consecutive
	 *            elements of <i>objects</i>.
	 * @return A non-<code>null</code> String that results from concatenated
	 *         <i>String</i> representations of objects within the specified
	 *         range and has the specified <i>delimiter</i>
	 *         <i>String object</i> between elements.
	 */
	public static String join(final Object[] objects, final int from,
			final int to, final String delimiter) {
		final StringBuffer buffer = new StringBuffer();
		// The delimiter follows every element but the last, which is appended alone below. If to
		// <= from the result is an empty string, and from 0 to 3 over {a, b, c} with "," gives
		// "a,b,c".
		for (int i = from; i < to - 1; ++i) {
			buffer.append(objects[i]).append(delimiter);
		}
		if (to > from) {
			buffer.append(objects[to - 1]);
		}
		return buffer.toString();
	}

	/**
	 * Concatenates the text of each element in the specified
	 * <code>objects</code> array into a single string, separating each pair of
	 * consecutive elements with the specified <code>delimiter</code> string.
	 * 
	 * @param objects
	 *            The <code>Object</code> array whose elements are joined.
	 * @param delimiter
	 *            A {@link String} object to place between consecutive
	 *            elements of <i>objects</i>.
	 * @return A non-<code>null</code> string that results from concatenated
	 *         String representations of the specified <code>objects</code> array and has the specified
	 *         <code>delimiter</code> string between elements.
	 */
	public static String join(final Object[] objects, final String delimiter) {
		return StringHelper.join(objects, 0, objects.length, delimiter);
	}

	/**
	 * Replaces instances of one string with another string contained in the
	 * specified source string.
	 * 
	 * @param sourceStr
	 *            The {@link String} that contains instances of
	 *            <code>findStr</code> or <code>null</code>.
	 * @param findStr
	 *            The {@link String} to search for instances of in the source
	 *            <code>String</code> or <code>null</code>.
	 * @param replaceStr
	 *            The {@link String} to replace <code>findStr</code> with or
	 *            <code>null</code> to remove it.
	 * @return If <code>sourceStr</code> or <code>findStr</code> is
	 *         <code>null</code> or has an empty string for a length, the value
	 *         of <code>sourceStr</code> is returned. Otherwise, the value of
	 *         <code>sourceStr</code> with all (possibly zero) instances of
	 *         <code>findStr</code> replaced with <code>replaceStr</code> is
	 *         returned.
	 */
	public static String replace(final String sourceStr, final String findStr,
			final String replaceStr) {
		if (sourceStr == null || findStr == null || findStr.length() == 0) {
			return sourceStr;
		}
		final StringBuffer sb = new StringBuffer(sourceStr);
		final int findLen = findStr.length();
		final int replaceLen = (replaceStr == null) ? 0 : replaceStr.length();
		// Searching resumes after the inserted text, so a replacement that contains findStr is not
		// replaced again: "aaa" with "a" to "aa" gives "aaaaaa" and ends. With null, replaceLen is
		// 0 and the search restarts where the removed text was.
		for (int findPos = 0; -1 < (findPos = sb.indexOf(findStr, findPos)); findPos += replaceLen) {
			sb.replace(findPos, findPos + findLen,
					(replaceStr == null) ? "" : replaceStr);
		}
		return sb.toString();
	}

	/**
	 * Non-instantiable.
	 */
	private StringHelper() {
	}

}
