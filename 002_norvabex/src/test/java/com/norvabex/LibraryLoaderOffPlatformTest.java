package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

/** Off the platform, libraries come from the JVM's library paths. */
class LibraryLoaderOffPlatformTest {

	@Test
	void loadsThroughSystemLoadLibrary() {
		assertFalse(Platform.isRunning());
		assertEquals(LibLoadResult.SUCCESS, LibraryLoader.loadLibrary("jsound"));
	}

}
