/*
 * Checks that UrlEx refuses both path and bookmark creation on this platform with the message "No
 * native FS", running under the Eclipse platform extension.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvabex.test.EclipsePlatform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EclipsePlatform.class)
class UrlExTest {

	@Test
	void noNativeFileSystemOnLinux() {
		assertEquals("No native FS", assertThrows(UnsupportedOperationException.class, () -> UrlEx.fromPath("/tmp")).getMessage());
		assertEquals("No native FS",
				assertThrows(UnsupportedOperationException.class, () -> UrlEx.fromBookmark(new byte[] { 1 })).getMessage());
	}

}
