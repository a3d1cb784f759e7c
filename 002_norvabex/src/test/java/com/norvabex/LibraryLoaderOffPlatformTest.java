package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

/** Off the platform, libraries come from the JVM's library paths. */
class LibraryLoaderOffPlatformTest {

	@Test
	void loadsThroughSystemLoadLibrary() {
		AtomicInteger failures = new AtomicInteger();
		LibraryLoader.setLoadFailureHandler(failures::incrementAndGet);
		try {
			assertFalse(Platform.isRunning());
			assertEquals(LibLoadResult.SUCCESS, LibraryLoader.loadLibrary("jsound"));
			assertEquals(0, failures.get());
			assertEquals(LibLoadResult.FAILURE, LibraryLoader.loadLibrary("nvxmissing"));
			assertEquals(1, failures.get());
		}
		finally {
			LibraryLoader.setLoadFailureHandler(null);
		}
	}

}
