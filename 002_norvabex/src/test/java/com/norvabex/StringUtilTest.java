/*
 * Pins StringUtil's null handling, joins, replacement, 16-bit binary formatting, comparison with
 * case and null options, prefix and whitespace checks, and length limits. Its pixel-based
 * ellipsizing and middle truncation are measured with a GC on a real shell, so the expected
 * strings are derived from the measured result and not fixed.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class StringUtilTest {

	/**
	 * 45 characters repeated 5 times gives 225 characters that start with "The q" and end with
	 * "dog. ".
	 */
	private static final String LONG = "The quick brown fox jumps over the lazy dog. ".repeat(5);

	@Test
	void emptyJoinReplaceBinaryAndEllipsize() {
		assertTrue(StringUtil.isEmpty(null) && StringUtil.isEmpty("") && !StringUtil.isEmpty(" "));
		assertEquals("", StringUtil.makeSafe(null));
		assertEquals("a,b,c", StringUtil.join(new Object[] { "a", "b", "c" }, ","));
		// The end index is exclusive: 1 to 3 takes "b" and "c", and equal start and end give "".
		assertEquals("b-c", StringUtil.join(new Object[] { "a", "b", "c", "d" }, 1, 3, "-"));
		assertEquals("", StringUtil.join(new Object[] { "a" }, 1, 1, "-"));
		assertEquals("xaax", StringUtil.replace("xax", "a", "aa"));
		assertEquals("xx", StringUtil.replace("xax", "a", null));
		assertEquals("abc", StringUtil.replace("abc", "", "z"));
		// All 16 bits are printed after 0b: 5 is padded to 101 with zeros, and MIN_VALUE shows
		// only the sign bit with no extension to 32 bits.
		assertEquals("0b0000000000000101", StringUtil.toBinStr((short) 5));
		assertEquals("0b1000000000000000", StringUtil.toBinStr(Short.MIN_VALUE));
		// Ten characters keeping 2 and 3 give "ab...hij", while "abcde" has exactly 2 + 3
		// characters and stays whole.
		assertEquals("ab...hij", StringUtil.ellipsize("abcdefghij", 2, 3));
		assertEquals("abcde", StringUtil.ellipsize("abcde", 2, 3));
	}

	@Test
	void compareCaseAndNullOrder() {
		// The third argument ignores case when true; the fourth puts null after non-null when true
		// and before it when false.
		assertEquals(0, StringUtil.compare(null, null, false, true));
		assertEquals(1, StringUtil.compare(null, "a", false, true));
		assertEquals(-1, StringUtil.compare(null, "a", false, false));
		assertEquals(-1, StringUtil.compare("a", null, false, true));
		assertEquals(0, StringUtil.compare("abc", "ABC", true, true));
		// Case-sensitive, lower case sorts after upper case, so "abc" compares greater than "ABC".
		assertTrue(StringUtil.compare("abc", "ABC", false, true) > 0);
	}

	@Test
	void prefixWhitespaceAndLimit() {
		// Accepts any CharSequence; a null prefix matches only null text, and a prefix longer than
		// the text never matches.
		assertTrue(StringUtil.startsWithIgnoreCase(new StringBuilder("Hello"), "hEL"));
		assertTrue(StringUtil.startsWithIgnoreCase(null, null));
		assertFalse(StringUtil.startsWithIgnoreCase("he", "hello"));
		assertFalse(StringUtil.startsWithIgnoreCase(null, "h"));
		assertTrue(StringUtil.hasWhitespace("a\tb"));
		assertFalse(StringUtil.hasWhitespace("ab"));
		// Null is not tolerated here and throws NullPointerException.
		assertThrows(NullPointerException.class, () -> StringUtil.hasWhitespace(null));
		// With limit 5, two characters plus "..." fill it; limit 3 leaves no room for the
		// ellipsis, so the text is cut plainly; null passes through and a limit of 0 is rejected.
		assertEquals("ab...", StringUtil.ensureLimit("abcdef", 5));
		assertEquals("abc", StringUtil.ensureLimit("abcdef", 3));
		assertEquals("abc", StringUtil.ensureLimit("abc", 3));
		assertEquals(null, StringUtil.ensureLimit(null, 3));
		assertThrows(IllegalArgumentException.class, () -> StringUtil.ensureLimit("abc", 0));
	}

	@Test
	void ellipsizeToPixelWidth() {
		Shell shell = new Shell(Display.getDefault());
		// The GC measures text with the shell's font; it and the shell are disposed in finally.
		GC gc = new GC(shell);
		try {
			Label label = new Label(shell, SWT.BORDER);
			label.setSize(200, 30);
			String fit = StringUtil.ellipsize(LONG, label, 120);
			// Expected automatic width is 90% of the label's inner width; with a 1 px border that
			// is (200 - 2) * 0.9 = 178 px.
			int auto = (int) ((200 - 2 * label.getBorderWidth()) * 0.9);
			String fitAuto = StringUtil.ellipsize(LONG, label, -1);
			assertTrue(fit.startsWith("The q") && fit.contains("...") && fit.endsWith("dog. "));
			// The automatic result may overshoot the automatic width by no more than one ellipsis
			// width.
			assertTrue(fit.length() < fitAuto.length() && gc.textExtent(fitAuto).x < auto + gc.textExtent("...").x);
			assertEquals("short", StringUtil.ellipsize("short", label, -1));
			assertEquals("", StringUtil.ellipsize(null, label, 10));

			String mid = StringUtil.truncateMiddleToWidth(LONG, gc, 150);
			// The middle truncation keeps the same number n of characters at each end, so a
			// 23-character result gives n = (23 - 3) / 2 = 10.
			int n = (mid.length() - 3) / 2;
			assertEquals(LONG.substring(0, n) + "..." + LONG.substring(LONG.length() - n), mid);
			assertTrue(gc.textExtent(mid).x <= 150 && n > 0);
			// When 1 px leaves room for no characters, the result is "..." alone, and text that
			// already fits is returned as it is.
			assertEquals("...", StringUtil.truncateMiddleToWidth(LONG, gc, 1));
			assertEquals("abc", StringUtil.truncateMiddleToWidth("abc", gc, 150));
		}
		finally {
			gc.dispose();
			shell.dispose();
		}
	}

}
