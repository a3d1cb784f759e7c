/*
 * Runs under the started platform and checks the OS and OSHelper flags, keys and suffixes against
 * the running JVM. It expects a Linux GTK machine.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.Msg;
import com.norvabex.test.EclipsePlatform;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EclipsePlatform.class)
class OSTest {

	@Test
	void flagsComeFromTheRunningPlatform() {
		assertTrue(OS.LINUX);
		assertEquals("gtk", OS.resourceSuffix());
	}

	@Test
	void versionsKeysAndTheOSHelperFlags() {
		assertEquals(Runtime.version().feature(), OS.JRE_VERSION);
		assertTrue(OS.OS_VERSION > 0);
		// OS_VERSION is a double whose decimal text begins os.version; for example, 6.1 gives
		// "6.1".
		assertTrue(System.getProperty("os.version").startsWith(Double.toString(OS.OS_VERSION)));
		// The comparison includes equality: OS_VERSION itself passes, and one more fails.
		assertTrue(OS.isVersionEqualOrNewerThan(OS.OS_VERSION));
		assertFalse(OS.isVersionEqualOrNewerThan(OS.OS_VERSION + 1));
		assertEquals("Ctrl", OS.mod1Key());
		assertEquals(Msg.OSHelper_mod1Key, OSHelper.getMod1Key());
		assertEquals("Gnome", OSHelper.getResourceSuffix());
		assertTrue(OSHelper.IS_LINUX && OSHelper.IS_GTK && OS.GTK);
		assertFalse(OSHelper.IS_WIN32 || OSHelper.IS_MACOSX || OSHelper.IS_VISTA || OS.WIN || OS.OSX);
		// Both x86-64 flags must be true exactly when Platform.getOSArch() is "x86_64", and false
		// together otherwise.
		assertEquals("x86_64".equals(Platform.getOSArch()), OSHelper.IS_X86_64 && OS.X86_64);
	}

}
