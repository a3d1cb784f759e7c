/*
 * Checks that ProgressMonitorInputStream reports each byte read to its monitor, counts the bytes
 * it has delivered, and ends a read with CancelTransferException once the monitor asks to stop;
 * also checks ProgressUtil.checkCancel on a platform monitor.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class ProgressMonitorInputStreamTest {

	@Test
	void readsReportToMonitor() throws IOException {
		CountingMonitor monitor = new CountingMonitor();
		ProgressMonitorInputStream in = new ProgressMonitorInputStream("data", new ByteArrayInputStream(new byte[5000]), monitor);
		// A single-byte read first, then a copy in 1 KiB blocks of the remaining 4999, so both
		// read paths must report: 1 + 4999 = 5000 bytes reach the monitor.
		assertEquals(0, in.read());
		assertEquals(4999, StreamUtil.copyStream(in, new ByteArrayOutputStream(), 1024, null));
		assertEquals(-1, in.read());
		assertEquals(5000, in.getTotalBytes());
		assertEquals(5000, monitor.bytes);
	}

	@Test
	void cancelledMonitorEndsRead() throws IOException {
		CountingMonitor monitor = new CountingMonitor();
		monitor.stopAt = 150;
		ProgressMonitorInputStream in = new ProgressMonitorInputStream("", new ByteArrayInputStream(new byte[1000]), monitor);
		// With stopAt at 150, the first 100-byte read is expected to pass and the second to be
		// refused; the total stays at 100, so refused bytes are not counted.
		assertEquals(100, in.read(new byte[100]));
		IOException e = assertThrows(CancelTransferException.class, () -> in.read(new byte[100]));
		assertEquals("Cancel operation of " + in, e.getMessage());
		assertEquals(100, in.getTotalBytes());

		NullProgressMonitor pm = new NullProgressMonitor();
		// A null monitor and an uncancelled one must both pass; only a cancelled monitor throws
		// InterruptedIOException.
		ProgressUtil.checkCancel(pm);
		ProgressUtil.checkCancel(null);
		pm.setCanceled(true);
		assertThrows(InterruptedIOException.class, () -> ProgressUtil.checkCancel(pm));
	}

}
