/*
 * Checks the memory text of SystemResourcesInfo, both from a live heap snapshot and from fixed
 * values, and its handling of missing values.
 */
package com.norvabex.util.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.MemoryUsage;

import org.junit.jupiter.api.Test;

class SystemResourcesInfoTest {

	@Test
	void heapSnapshotText() {
		MemoryUsage heap = new MXBeanMemoryExtractor().getHeapMemoryUsage();
		String n = "-?\\d+[.,]\\d{3}";
		assertTrue(new SystemResourcesInfo(heap).toString()
				.matches("HeapMemory: used=" + n + " MB, committed=" + n + ", max=" + n + " MB"));
	}

	@Test
	void decimalMegabytesAndMissingValues() {
		// 2,500,000 bytes divided by 1,000,000 gives 2.500 MB; the replace makes the check
		// independent of the locale's separator.
		assertEquals("2.500 MB", SystemResourcesInfo.toStrMB(2_500_000).replace(',', '.'));
		// A max of -1 (undefined) prints as -0.000; used 1,000,000 gives 1.000.
		assertEquals("used=1.000 MB, committed=2.000, max=-0.000 MB",
				SystemResourcesInfo.toStr(new MemoryUsage(-1, 1_000_000, 2_000_000, -1)).replaceAll("(\\d),(\\d)", "$1.$2"));
		// A null usage prints "<null>".
		assertEquals("<null>", SystemResourcesInfo.toStr(null));
	}

}
