/*
 * Checks that BomDetector finds byte-order marks, preferring the longer of two that share a
 * prefix, and that TextEncoding gives the same instance from a detected mark, a charset name or a
 * UI label.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TextEncodingTest {

	@Test
	void encodingFromDetectedBom() {
		byte[] text = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'};
		BomHeader bom = BomDetector.getBomHeader(text);
		TextEncoding encoding = TextEncoding.fromBomHeader(bom);
		// The encoding found from the mark must be the very instance named by the UI label, and
		// findMatchingBOM must return only the mark's bytes, without the text.
		assertSame(encoding, TextEncoding.fromUiCharset("UTF-8 BOM"));
		assertArrayEquals(bom.getBytes(), BomDetector.findMatchingBOM(text));
	}

	@Test
	void detectionPrefersTheLongerMark() {
		assertSame(BomHeader.UTF_32LE, BomDetector.getBomHeader(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, 0}));
		assertSame(BomHeader.UTF_16LE, BomDetector.getBomHeader(new byte[] {(byte) 0xFF, (byte) 0xFE, 'a', 0}));
		// Two bytes that only begin a three-byte mark are expected to give no header.
		assertNull(BomDetector.getBomHeader(new byte[] {(byte) 0xEF, (byte) 0xBB}));
	}

	@Test
	void encodingFromCharsetOrLabel() {
		assertSame(TextEncoding.getDefault(), TextEncoding.fromCharset("utf8"));
		assertEquals(TextEncoding.fromCharset("ISO-8859-1"), TextEncoding.fromUiCharset("latin1"));
		// The default, matched by the name "utf8", is expected to differ from the encoding chosen
		// by the UTF_8 header, so the marked variant is a separate encoding.
		assertNotEquals(TextEncoding.getDefault(), TextEncoding.fromBomHeader(BomHeader.UTF_8));
	}

}
