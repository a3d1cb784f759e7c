/*
 * Checks OsFamily's two decoders. The lenient one matches free text to a family or Unknown; the
 * strict one accepts only the protocol strings from toProto().
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.net.DecodeException;

import org.junit.jupiter.api.Test;

class OsFamilyTest {

	@Test
	void lenientDecodingTakesTheFirstDeclaredMatch() {
		assertEquals(OsFamily.Windows, OsFamily.decodeNotStrict("Windows 10"));
		assertEquals(OsFamily.Mac, OsFamily.decodeNotStrict("Mac OS X"));
		assertEquals(OsFamily.Linux, OsFamily.decodeNotStrict("linux"));
		// Text that mentions both Windows and Linux gives Windows, the first declared family that
		// matches.
		assertEquals(OsFamily.Windows, OsFamily.decodeNotStrict("Windows Subsystem for Linux"));
		assertEquals(OsFamily.Unknown, OsFamily.decodeNotStrict("SunOS"));
		// The empty string is rejected with an exception instead of mapping to Unknown.
		assertThrows(IllegalArgumentException.class, () -> OsFamily.decodeNotStrict(""));
	}

	@Test
	void strictDecodingAcceptsOnlyProtocolValues() throws DecodeException {
		// Every constant must survive a round trip through toProto and decodeStrict.
		for (OsFamily f : OsFamily.values())
			assertSame(f, OsFamily.decodeStrict(f.toProto()));
		assertEquals("mac", OsFamily.Mac.toProto());
		// The display name "Windows" is not a protocol value, so strict decoding throws
		// DecodeException.
		assertThrows(DecodeException.class, () -> OsFamily.decodeStrict("Windows"));
		assertThrows(NullPointerException.class, () -> OsFamily.decodeStrict(null));
		assertFalse(OsFamily.Windows.hasPosixPerm());
		// Unknown counts as having POSIX permissions; Windows does not.
		assertTrue(OsFamily.Unknown.hasPosixPerm());
	}

}
