/*
 * Checks that StorageEvent.isForPath matches a path equal to one of its causes, treats an
 * empty-path cause as matching any path, and hands out a fresh causes array on each call.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class StorageEventTest {

	@Test
	void isForPathMatchesEqualOrEmptyPathsOnly() {
		IPath a = new Path("/x/a");
		StorageEvent event = new StorageEvent(this, StorageEvent.CHANGED, new Object[] { "/x/b", a });
		assertTrue(event.isForPath(new Path("/x/a")));
		// /x/b is a cause only as a String, not an IPath, and is expected not to match.
		assertFalse(event.isForPath(new Path("/x/b")));
		assertTrue(new StorageEvent(this, StorageEvent.REMOVED, new Object[] { Path.EMPTY }).isForPath(new Path("/y")));
		assertNotSame(event.getCauses(), event.getCauses());
	}

}
