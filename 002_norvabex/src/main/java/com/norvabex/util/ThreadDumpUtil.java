/*
 * Builds a diagnostic text dump of every live thread's stack. The dump has begin and end markers,
 * an optional reason and a millisecond timestamp. Threads are sorted by threadSortKey so that
 * likely important ones come first.
 */
package com.norvabex.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/** Helper for creating thread dumps for diagnostic logs. */
public final class ThreadDumpUtil {

	private ThreadDumpUtil() {
		// utility class
	}

	/** Returns a formatted thread dump including all live threads. */
	public static String dumpAllThreads(String reason) {
		StringBuilder sb = new StringBuilder(16384);
		sb.append("=== THREAD DUMP BEGIN ===\n");
		if (reason != null && !reason.isBlank()) {
			sb.append("Reason: ").append(reason).append('\n');
		}
		sb.append("Timestamp: ").append(System.currentTimeMillis()).append('\n');

		Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
		Thread[] threads = all.keySet().toArray(new Thread[0]);
		// Keys have the form "rank:name", for example "0:main" or "2:Worker-3". Each rank is a
		// single digit, so comparing the strings orders by rank and then by name.
		Arrays.sort(threads, Comparator.comparing(ThreadDumpUtil::threadSortKey));

		for (Thread t : threads) {
			sb.append("\n--- Thread: ").append(t.getName()).append(" (id=")
				.append(t.getId()).append(", state=")
				.append(t.getState()).append(", daemon=")
				.append(t.isDaemon()).append(", prio=")
				.append(t.getPriority()).append(") ---\n");

			StackTraceElement[] st = all.get(t);
			// A thread may have no stack entry in the snapshot map; only its header line is
			// written then.
			if (st != null) {
				for (StackTraceElement e : st) {
					sb.append("    at ").append(e).append('\n');
				}
			}
		}

		sb.append("\n=== THREAD DUMP END ===\n");
		return sb.toString();
	}

	private static String threadSortKey(Thread t) {
		String n = t.getName();
		if (n == null) n = "";
		String lower = n.toLowerCase();
		int rank = 5;
		// The first keyword found decides the rank. The current thread gets rank 4 only when its
		// name matches none of the keywords, and all other threads get 5.
		if (lower.contains("main")) rank = 0;
		else if (lower.contains("swt") || lower.contains("ui")) rank = 1;
		else if (lower.contains("job") || lower.contains("worker")) rank = 2;
		else if (lower.contains("clipboard")) rank = 3;
		else if (t == Thread.currentThread()) rank = 4;
		return rank + ":" + n;
	}

}
