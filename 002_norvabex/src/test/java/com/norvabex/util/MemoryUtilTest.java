/*
 * Checks that the physical memory size equals the operating system MXBean value, and that the
 * usage text has a labelled Total, Free and Used, each with a separator before its last three
 * digits.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.Test;

class MemoryUtilTest {

	@Test
	void physicalMemoryAndHeapUsageText() {
		long total = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getTotalMemorySize();
		assertEquals(total, MemoryUtil.getTotalPhysicalMemorySize());
		String n = "\\d+[.,]\\d{3}";
		assertTrue(MemoryUtil.getMemoryUsage("Heap").matches("Heap: Total=" + n + ", Free=" + n + ", Used=" + n));
		// A null label falls back to "Memory".
		assertTrue(MemoryUtil.getMemoryUsage(null).startsWith("Memory: Total="));
	}

}
