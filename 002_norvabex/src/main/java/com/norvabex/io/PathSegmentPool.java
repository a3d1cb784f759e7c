package com.norvabex.io;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Global pool for deduplicating path segment strings. Uses ConcurrentHashMap for thread-safe lock-free reads.
 */
public final class PathSegmentPool {

  /**
   * Entries are never removed, so the pool only grows. 16384 is just the starting capacity.
   */
  private static final ConcurrentHashMap<String, String> POOL = new ConcurrentHashMap<>(16384);

  private static final AtomicLong REQUESTS = new AtomicLong();
  private static final AtomicLong HITS = new AtomicLong();

  private PathSegmentPool() {
    // utility
  }

  /**
   * Get or intern a segment.
   *
   * @param segment The segment to intern. May be null or empty.
   * @return Interned segment (same instance).
   */
  public static String intern(final String segment) {
    // Null and empty are returned as given and are not counted.
    if (segment == null || segment.isEmpty()) {
      return segment;
    }

    REQUESTS.incrementAndGet();
    // A plain get comes first, so a hit needs no write.
    String existing = POOL.get(segment);
    if (existing != null) {
      HITS.incrementAndGet();
      return existing;
    }

    // putIfAbsent settles a race. Two threads interning equal strings both get one instance, and
    // the one that loses counts as a hit.
    String prior = POOL.putIfAbsent(segment, segment);
    if (prior != null) {
      HITS.incrementAndGet();
      return prior;
    }
    return segment;
  }

  /**
   * Returns the current size of the pool (unique segments).
   */
  public static int size() {
    return POOL.size();
  }

  /**
   * Returns the total number of intern requests.
   */
  public static long requestCount() { return REQUESTS.get(); }

  /**
   * Returns the number of pool hits (segments already present).
   */
  public static long hitCount() { return HITS.get(); }

  public static String stats() {
    final long requests = REQUESTS.get();
    final long hits = HITS.get();
    // 30 hits out of 40 requests gives 75.0, and zero requests gives 0.0 instead of dividing by
    // zero. The two counters are read separately, so the ratio is not an atomic snapshot.
    final double ratio = requests > 0 ? (hits * 100.0 / requests) : 0.0;
    return String.format("PathSegmentPool[uniqueSegments=%d, internRequests=%d, dedupHits=%d, hitRatio=%.1f%%]",
        size(), requests, hits, ratio);
  }
}
