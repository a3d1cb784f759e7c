/*
 * Pins StringHelper's null handling, joins and literal replacement, and its two kinds of
 * ellipsizing: keeping a count of leading and trailing characters, or fitting a pixel width
 * measured against a label.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class StringHelperTest {

	@Test
	void safeEmptyJoinReplaceAndEllipsize() {
		assertEquals("", StringHelper.getSafeString(null));
		assertTrue(StringHelper.isEmpty(null) && StringHelper.isEmpty(""));
		assertEquals("a,b,c", StringHelper.join(new Object[] { "a", "b", "c" }, ","));
		// A range whose end is before its start gives an empty string rather than an exception.
		assertEquals("", StringHelper.join(new Object[] { "a" }, 1, 0, ","));
		// Inserted text is not scanned again, so each of the three a's becomes aa, giving six.
		assertEquals("aaaaaa", StringHelper.replace("aaa", "a", "aa"));
		// A null replacement deletes each match, and an empty search string leaves the input
		// unchanged.
		assertEquals("bb", StringHelper.replace("abab", "a", null));
		assertEquals("abc", StringHelper.replace("abc", "", "z"));
		// "silly" keeping 2 in front and 2 at the back gives "si...ly"; "ham" with 1 + 2 = 3 kept
		// characters, equal to its length, is returned unchanged.
		assertEquals("si...ly", StringHelper.ellipsize("silly", 2, 2));
		assertEquals("m...", StringHelper.ellipsize("mice", 1, 0));
		assertEquals("ham", StringHelper.ellipsize("ham", 1, 2));
	}

	@Test
	void ellipsizeToPixelWidth() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Label label = new Label(shell, SWT.NONE);
			label.setSize(200, 30);
			// 300 digits are far wider than 100 px, so an ellipsis is needed.
			String text = "0123456789".repeat(30);
			String fit = StringHelper.ellipsize(text, label, 100);
			assertTrue(fit.startsWith("01") && fit.contains("...") && fit.endsWith("789"));
			// A negative width selects a default wider than 100 px here, so that result keeps more
			// characters.
			assertTrue(fit.length() < StringHelper.ellipsize(text, label, -1).length());
			assertEquals("", StringHelper.ellipsize(null, label, 100));
		}
		finally {
			shell.dispose();
		}
	}

}
