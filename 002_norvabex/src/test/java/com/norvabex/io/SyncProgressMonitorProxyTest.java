/*
 * Drives SyncProgressMonitorProxy from a worker thread while the test thread runs the SWT event
 * loop, and checks that each progress call reaches the UI monitor on the SWT thread with values
 * derived from bytes and items. RecordingUI keeps the last value per call name and flags any call
 * made on another thread. transfer starts the worker and pumps events until it ends, and each test
 * then reads the recorded values. Few items make the proxy advance by size; many items make it
 * advance by count.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.interfaces.ISyncProgressMonitor.AdvanceBy;
import com.norvabex.interfaces.ISyncProgressMonitorUI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SyncProgressMonitorProxyTest {

	/** The program's UI side: keeps the last value of each call and notes calls off the SWT thread. */
	static class RecordingUI extends NullProgressMonitor implements ISyncProgressMonitorUI {
		/**
		 * A concurrent map, as calls may come from either thread; a later call of the same name
		 * overwrites the earlier value.
		 */
		final Map<String, Object> last = new ConcurrentHashMap<>();
		/**
		 * Sticky: once any call lands off the display thread it stays true; volatile so the test
		 * thread sees a flag set on another thread.
		 */
		volatile boolean offThread;

		private void record(String call, Object value) {
			offThread |= Thread.currentThread() != Display.getDefault().getThread();
			last.put(call, value);
		}

		@Override
		public void beginTask(String name, int totalWork) {
			record("beginTask", name + "/" + totalWork);
		}

		@Override
		public void worked(int work) {
			record("worked", work);
		}

		@Override
		public void totalItems(int count) {
			record("totalItems", count);
		}

		@Override
		public void totalSize(long size) {
			record("totalSize", size);
		}

		@Override
		public void remainingTime(long time) {
			record("remainingTime", time);
		}

		@Override
		public void remainingSize(long size) {
			record("remainingSize", size);
		}

		@Override
		public void remainingItems(int count) {
			record("remainingItems", count);
		}

		@Override
		public void speed(long speed) {
			record("speed", speed);
		}
	}

	/**
	 * Display.getDefault() on the test thread makes this thread the SWT UI thread that RecordingUI
	 * compares against.
	 */
	private final Display display = Display.getDefault();
	/**
	 * Passed to the proxy and disposed after each test, so shells do not pile up across tests.
	 */
	private final Shell shell = new Shell(display);
	private final RecordingUI ui = new RecordingUI();
	private final SyncProgressMonitorProxy proxy = new SyncProgressMonitorProxy(shell, ui);

	@AfterEach
	void dispose() {
		shell.dispose();
	}

	/** Runs the transfer on a worker thread while this (SWT) thread dispatches its calls. */
	private void transfer(Runnable work) throws InterruptedException {
		Thread worker = new Thread(() -> {
			try {
				work.run();
			} finally {
				// Wakes a sleeping display so the loop below re-checks isAlive at once, even when
				// the work throws.
				display.wake();
			}
		});
		worker.start();
		// The event loop must run here so the calls the proxy sends to the display thread are
		// executed; ten seconds bounds a hung transfer.
		long end = System.currentTimeMillis() + 10_000;
		while (worker.isAlive() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.sleep();
		// The short join confirms the worker really ended rather than the deadline expiring.
		worker.join(1000);
		assertFalse(worker.isAlive());
	}

	@Test
	void reportsBySizeOnUiThread() throws InterruptedException {
		boolean[] go = new boolean[1];
		transfer(() -> {
			proxy.beginTask("copy", 200, 2);
			go[0] = proxy.bytesTransferred(50);
		});
		// Two items against 200 bytes selects size mode; 50 of 200 bytes gives worked 25, a
		// quarter of 100 units, leaving 150 bytes and both items remaining.
		assertEquals(AdvanceBy.SIZE, proxy.getAdvanceBy());
		assertTrue(go[0]);
		assertEquals("copy/200", ui.last.get("beginTask"));
		assertEquals(2, ui.last.get("totalItems"));
		assertEquals(200L, ui.last.get("totalSize"));
		assertEquals(25, ui.last.get("worked"));
		assertEquals(150L, ui.last.get("remainingSize"));
		assertEquals(2, ui.last.get("remainingItems"));
		long speed = (Long)ui.last.get("speed");
		// Speed depends on elapsed time, so it is only bounded, not fixed.
		assertTrue(speed > 0 && speed <= 50, "speed " + speed);
		assertTrue((Long)ui.last.get("remainingTime") >= 0);
		assertFalse(ui.offThread);
		// Once the UI monitor is cancelled, bytesTransferred is expected to return false even for
		// zero bytes.
		ui.setCanceled(true);
		assertFalse(proxy.bytesTransferred(0));
	}

	@Test
	void manyItemsAdvanceByCount() throws InterruptedException {
		// Called on the SWT thread itself; 150 items for 4000 bytes selects count mode, and
		// beginTask receives the item count as total work.
		proxy.beginTask("many", 4000, 150);
		assertEquals(AdvanceBy.COUNT, proxy.getAdvanceBy());
		assertEquals("many/150", ui.last.get("beginTask"));
		transfer(() -> {
			proxy.bytesTransferred(1000);
			proxy.itemTransferred();
		});
		// the first report comes from the item, not the bytes
		assertEquals(149, ui.last.get("remainingItems"));
		// 1000 of 4000 bytes sent leaves 3000, and worked is expected to stay 0 even after one of
		// the 150 items is done.
		assertEquals(3000L, ui.last.get("remainingSize"));
		assertEquals(0, ui.last.get("worked"));
		assertFalse(ui.offThread);
	}

}
