/*
 * Checks that ProgressMonitorProxy passes progress calls made on any thread to a wrapped monitor
 * on the SWT UI thread, drops them once its shell is disposed, and thins out sub-task updates. The
 * wrapped monitor records every call and tags any that arrive off the UI thread, so a single list
 * comparison checks both order and thread. The test thread owns the display and must keep
 * dispatching events while a worker thread makes the calls.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProgressMonitorProxyTest {

	/**
	 * Display.getDefault on the test thread makes this thread the UI thread that record compares
	 * against.
	 */
	private final Display display = Display.getDefault();
	private final Shell shell = new Shell(display);
	/**
	 * Synchronized because record may run on the worker as well as on the UI thread.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
	private final ProgressMonitorProxy proxy = new ProgressMonitorProxy(shell, new NullProgressMonitor() {
		@Override
		public void beginTask(String name, int totalWork) {
			record("begin " + name + " " + totalWork);
		}

		@Override
		public void subTask(String name) {
			record("sub " + name);
		}

		@Override
		public void worked(int work) {
			record("worked " + work);
		}

		@Override
		public void internalWorked(double work) {
			record("internal " + work);
		}

		@Override
		public void setCanceled(boolean canceled) {
			// Calling super keeps the canceled flag, which lets the proxy report isCanceled later.
			super.setCanceled(canceled);
			record("canceled " + canceled);
		}

		@Override
		public void done() {
			record("done");
		}
	});

	private void record(String call) {
		// A forwarded call that arrives on the wrong thread gets a prefix, so it can never match
		// the expected list.
		calls.add(Thread.currentThread() == display.getThread() ? call : "off UI: " + call);
	}

	/** Runs the calls on a worker thread while this UI thread dispatches. */
	private void fromWorker(Runnable work) throws InterruptedException {
		// An exception thrown on the worker would not fail the test by itself, so it is kept here
		// and checked afterwards.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread worker = new Thread(work);
		worker.setUncaughtExceptionHandler((t, e) -> failure.set(e));
		worker.start();
		// Dispatches UI events for up to 5 s while the worker runs; when no event is pending it
		// waits 10 ms on the worker instead of spinning.
		long end = System.currentTimeMillis() + 5000;
		while (worker.isAlive() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				worker.join(10);
		}
		// The worker must finish within the deadline and without throwing.
		assertFalse(worker.isAlive());
		assertNull(failure.get());
	}

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	@Test
	void workerCallsReachTheMonitorOnTheUiThreadUntilDisposed() throws Exception {
		fromWorker(() -> {
			proxy.beginTask("task", 10);
			proxy.subTask("sub");
			proxy.worked(3);
			proxy.internalWorked(0.5);
			proxy.setCanceled(true);
			proxy.done();
		});
		assertEquals(List.of("begin task 10", "sub sub", "worked 3", "internal 0.5", "canceled true", "done"),
				calls);
		// setCanceled reached the monitor, so the proxy now reports canceled.
		assertTrue(proxy.isCanceled());

		calls.clear();
		// Once the shell is disposed, every call, done included, is dropped, so nothing is
		// recorded.
		shell.dispose();
		fromWorker(() -> {
			proxy.beginTask("again", 1);
			proxy.worked(1);
			proxy.internalWorked(1);
			proxy.setCanceled(false);
			proxy.done();
		});
		assertEquals(List.of(), calls);
	}

	@Test
	void subTasksAreThrottledToOnePerTimerTick() {
		// Called on the UI thread: "a" shows at once, "b" in the same tick never shows even after
		// a second of dispatching, and "c" after the tick shows at once.
		proxy.beginTask("task", 1);
		proxy.subTask("a");
		proxy.subTask("b");
		// A full second of dispatching lets any timer the proxy set fire before "c" is sent.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.onSpinWait();
		}
		proxy.subTask("c");
		assertEquals(List.of("begin task 1", "sub a", "sub c"), calls);
	}

}
