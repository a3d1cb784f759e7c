/*
 * Checks that PathSegmentPool interns equal strings to one shared instance, also through FileInfo
 * names, passes null and the empty string through, and keeps its size, request and hit counters in
 * step.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PathSegmentPoolTest {

	@Test
	void internsEqualSegmentsOnceAndCounts() {
		String segment = "seg-" + UUID.randomUUID();
		// The pool is static and shared with other tests, so counts are read first and checked as
		// deltas.
		int size = PathSegmentPool.size();
		long requests = PathSegmentPool.requestCount(), hits = PathSegmentPool.hitCount();

		String first = PathSegmentPool.intern(segment);
		assertSame(segment, first);
		assertSame(first, PathSegmentPool.intern(new String(segment)));
		assertSame(first, new FileInfo(new String(segment), 0, 0, 0).name());
		assertNull(PathSegmentPool.intern(null));
		assertEquals("", PathSegmentPool.intern(""));

		// Five calls but three requests (first intern, copy, FileInfo name) and two hits, so null
		// and "" are expected to count as neither.
		assertEquals(size + 1, PathSegmentPool.size());
		assertEquals(requests + 3, PathSegmentPool.requestCount());
		assertEquals(hits + 2, PathSegmentPool.hitCount());
		assertTrue(PathSegmentPool.stats().contains("internRequests=" + PathSegmentPool.requestCount()));
	}

}
