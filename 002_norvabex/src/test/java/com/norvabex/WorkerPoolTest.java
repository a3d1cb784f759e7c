/*
 * Drives WorkerPool, which runs queued Runnables on a bounded set of worker threads. The tests
 * check the concurrency cap, retirement of idle workers, queue ordering with force-first, taking
 * over queued work, exception handling, and shutdown followed by restart. The helpers share a gate
 * latch and the blocked thread, so a test can hold the only worker busy while it rearranges the
 * queue and then release it.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.ISafeRunnable;
import org.junit.jupiter.api.Test;

class WorkerPoolTest {

	/**
	 * One anonymous class can then be both a queueable Runnable and an ISafeRunnable whose
	 * handleException receives the failure.
	 */
	private interface SafeRunnable extends Runnable, ISafeRunnable {
	}

	/**
	 * Synchronized because worker threads append to it.
	 */
	private final List<String> ran = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Opened once by a test to release the assignment queued by block.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private final AtomicReference<Thread> blocked = new AtomicReference<>();

	private Runnable named(String name) {
		return () -> ran.add(name);
	}

	/** Queues an assignment that holds the worker until the gate opens. */
	private void block(WorkerPool pool) throws InterruptedException {
		// Waiting for started ensures the worker has taken the blocking task before block returns,
		// so everything queued after it stays in the queue.
		CountDownLatch started = new CountDownLatch(1);
		pool.queueAssignment(() -> {
			blocked.set(Thread.currentThread());
			started.countDown();
			await(gate);
		});
		await(started);
	}

	/**
	 * Bounds each wait at 5 s; InterruptedException becomes an AssertionError because this also
	 * runs inside Runnable lambdas, which cannot throw checked exceptions.
	 */
	private static void await(CountDownLatch latch) {
		try {
			assertTrue(latch.await(5, TimeUnit.SECONDS));
		}
		catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void runsQueuedWorkUpToCapacityThenRetires() throws Exception {
		// At most two workers run at once; the second argument sets how soon an idle worker ends,
		// which this test waits for.
		WorkerPool pool = new WorkerPool(2, 200);
		CountDownLatch done = new CountDownLatch(6);
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
		for (int i = 0; i < 6; i++) {
			pool.queueAssignment(() -> {
				threads.add(Thread.currentThread());
				// Keeps the highest running count any assignment saw, which must not exceed the
				// capacity of 2.
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				running.decrementAndGet();
				done.countDown();
			});
		}
		await(done);
		assertTrue(most.get() <= 2 && !threads.contains(Thread.currentThread()));
		// Each worker used must end by itself once the queue is empty.
		for (Thread thread : threads) {
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
		CountDownLatch again = new CountDownLatch(1);
		// Work queued after every worker has retired must start a fresh thread.
		pool.queueAssignment(() -> {
			assertFalse(threads.contains(Thread.currentThread()));
			again.countDown();
		});
		await(again);
	}

	@Test
	void workQueuedWhileTheIdleWorkerExitsStillRuns() throws Exception {
		// With an idle time of 1, the worker ends almost at once, so 300 rounds with a 1 ms pause
		// keep hitting the moment it exits, and the second task must still run within 2 s.
		WorkerPool pool = new WorkerPool(1, 1);
		for (int i = 0; i < 300; i++) {
			CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
			pool.queueAssignment(first::countDown);
			await(first);
			Thread.sleep(1);
			pool.queueAssignment(second::countDown);
			assertTrue(second.await(2, TimeUnit.SECONDS), "run " + i);
		}
	}

	@Test
	void forceFirstAndTakeOver() throws Exception {
		WorkerPool pool = new WorkerPool(1, 200);
		block(pool);
		Runnable a = named("a"), b = named("b"), c = named("c");
		pool.queueAssignment(a);
		pool.queueAssignment(b);
		// Force-first moves an assignment to the front, and re-queuing one that is already queued
		// does not add it twice: [a,b], then [c,a,b], still [c,a,b], then [b,c,a].
		pool.queueAssignment(c, true);
		pool.queueAssignment(a);
		pool.queueAssignment(b, true);
		assertArrayEquals(new Runnable[] { b, c, a }, pool.getAssignments());
		// Passing true returns the queue and empties it, which leaves the count at 0.
		assertArrayEquals(new Runnable[] { b, c, a }, pool.getAssignments(true));
		assertEquals(0, pool.getAssignmentCount());
		// This yields [c, a, done]; once the gate opens they run in that order, so ran holds c
		// then a.
		pool.queueAssignment(a);
		pool.queueAssignment(c, true);
		CountDownLatch done = new CountDownLatch(1);
		pool.queueAssignment(done::countDown);
		gate.countDown();
		await(done);
		assertEquals(List.of("c", "a"), ran);
	}

	@Test
	void safeRunnableGetsItsException() throws Exception {
		WorkerPool pool = new WorkerPool(1, 200);
		RuntimeException thrown = new IllegalStateException();
		AtomicReference<Throwable> handled = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// A plain exception must not end the worker, or the later assignments would never run.
		pool.queueAssignment(() -> {
			throw new RuntimeException();
		});
		pool.queueAssignment(new SafeRunnable() {
			@Override
			public void run() {
				throw thrown;
			}

			@Override
			public void handleException(Throwable exception) {
				handled.set(exception);
			}
		});
		// With one worker and queue order kept, this countdown means both earlier assignments have
		// finished.
		pool.queueAssignment(done::countDown);
		await(done);
		// handleException receives the very instance that run threw.
		assertSame(thrown, handled.get());
	}

	@Test
	void shutdownDropsWorkAndEndsWorkersUntilRestart() throws Exception {
		// The long idle time means the worker cannot end by itself, so only shutdown can end it.
		WorkerPool pool = new WorkerPool(1, 10_000);
		block(pool);
		pool.queueAssignment(named("a"));
		// Shutdown drops the queued "a" right away, and the busy worker ends once its current task
		// returns.
		pool.beginShutdown();
		assertEquals(0, pool.getAssignmentCount());
		gate.countDown();
		blocked.get().join(5000);
		assertFalse(blocked.get().isAlive());

		// After restart, work runs again on a new thread, and a second shutdown ends that idle
		// worker well inside its idle time.
		pool.restart();
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Thread> idle = new AtomicReference<>();
		pool.queueAssignment(() -> {
			idle.set(Thread.currentThread());
			done.countDown();
		});
		await(done);
		assertNotSame(blocked.get(), idle.get());
		pool.beginShutdown();
		idle.get().join(5000);
		assertFalse(idle.get().isAlive());
		// The dropped "a" never ran.
		assertTrue(ran.isEmpty());
	}

}
