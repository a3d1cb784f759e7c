/*
 * Starts two threads that block on a latch, so they are alive while ThreadDumpUtil dumps every
 * thread. It then checks the header and footer, the lines for the current thread and the workers,
 * and their order. The latch is released in finally.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class ThreadDumpUtilTest {

	@Test
	void dumpsAllThreadsRankedByName() throws InterruptedException {
		CountDownLatch release = new CountDownLatch(1);
		Thread plain = new Thread(() -> await(release), "aa-plain");
		Thread worker = new Thread(() -> await(release), "zz-worker");
		plain.start();
		worker.start();
		try {
			String dump = ThreadDumpUtil.dumpAllThreads("test");
			assertTrue(dump.startsWith("=== THREAD DUMP BEGIN ===\nReason: test\nTimestamp: "));
			assertTrue(dump.endsWith("\n=== THREAD DUMP END ===\n"));
			String current = "--- Thread: " + Thread.currentThread().getName() + " (id=" + Thread.currentThread().getId();
			// The dump must list zz-worker before aa-plain, so its order is not plain
			// alphabetical.
			int workerAt = dump.indexOf("--- Thread: zz-worker (id=" + worker.getId() + ", state=");
			assertTrue(dump.contains(current));
			assertTrue(workerAt > 0 && workerAt < dump.indexOf("--- Thread: aa-plain (id="));
			// A reason of only whitespace leaves out the Reason line.
			assertFalse(ThreadDumpUtil.dumpAllThreads(" ").contains("Reason:"));
		} finally {
			// Releasing in finally lets both threads end even when an assertion fails; each join
			// waits at most 5 seconds.
			release.countDown();
			plain.join(5000);
			worker.join(5000);
		}
	}

	/**
	 * Restores the interrupt flag instead of dropping an interrupt.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
