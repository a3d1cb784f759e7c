/*
 * Reports JVM heap usage as a formatted string and finds the total physical memory of the machine.
 * getTotalPhysicalMemorySize tries three sources in turn: the platform MBean server's
 * "TotalMemorySize" attribute, then a reflective call on the operating system MXBean using the
 * method looked up once in the static initializer, then an estimate from the maximum heap. A
 * source's result is kept only if it exceeds 1 MiB. Failures are logged rather than thrown, so the
 * caller always gets a positive number.
 */
package com.norvabex.util;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MemoryUtil {

	private static final Logger LOG = LoggerFactory.getLogger(MemoryUtil.class);

	/**
	 * A float, so byte counts divide to fractional megabytes for the %.3f format; for example,
	 * 1572864 bytes becomes 1.500.
	 */
	private static final float MB = 1024 * 1024;

	private static final boolean DUMP = false;

	private static final Method memoryMethod;
	static {
		Method method = null;
		try {
			Class<?> clazz = Class.forName("com.sun.management.OperatingSystemMXBean");
			method = clazz.getMethod("getTotalMemorySize");
		} catch (Throwable e) {
			LOG.warn("Cannot get method for memory usage", e);
		}
		// This stays null if the com.sun.management interface or its method is absent, and
		// getTotalPhysicalMemorySizeWithOSBean then returns 0.
		memoryMethod = method;
	}

	public static final void dumpMemoryUsage(Logger logger, String description) {
		if (DUMP)
			logger.info(getMemoryUsage(description));
	}

	public static final String getMemoryUsage(String description) {
		if (description == null) {
			description = "Memory";
		}

		// Requests a collection first so that free memory excludes garbage that can be reclaimed;
		// the JVM may ignore the request.
		System.gc();
		Thread.yield();

		Runtime runtime = Runtime.getRuntime();
		long free = runtime.freeMemory();
		long total = runtime.totalMemory();

		// Used is measured against the heap committed so far (totalMemory), not against the
		// maximum heap.
		return String.format("%s: Total=%.3f, Free=%.3f, Used=%.3f", description, total / MB, free / MB, (total - free) / MB);
	}

	public static final long getTotalPhysicalMemorySize() {
		long memoryBytes;

		// Try it with MBeanServer first, then fall back to the MXBean and finally to an estimate
		memoryBytes = getTotalPhysicalMemorySizeWithMBeanServer();
		// The 1 MiB threshold rejects the 0 that each detection method returns on failure.
		if (memoryBytes > 1024 * 1024)
			return memoryBytes;

		memoryBytes = getTotalPhysicalMemorySizeWithOSBean();
		if (memoryBytes > 1024 * 1024)
			return memoryBytes;

		memoryBytes = getTotalPhysicalMemorySizeFallback();

		return memoryBytes;
	}

	private static long getTotalPhysicalMemorySizeFallback() {
		// Both detection mechanisms failed, so estimate the physical memory
		// from the maximum heap size or use a default of 16 GB.
		long maxHeap = Runtime.getRuntime().maxMemory();
		// maxMemory reports Long.MAX_VALUE when the heap has no limit. For example, a 512 MiB heap
		// gives 2 GiB, which is raised to the 4 GiB floor, while a 2 GiB heap gives 8 GiB.
		if (maxHeap > 0 && maxHeap != Long.MAX_VALUE) {
			// Estimate physical RAM as four times the maximum heap.
			long estimated = maxHeap * 4;
			// But use at least 4GB.
			if (estimated < 4L * 1024 * 1024 * 1024) {
				estimated = 4L * 1024 * 1024 * 1024;
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("Physical memory undetectable, using maxHeap*4 fallback: " + estimated);
			}
			return estimated;
		}
		// Absolute last resort: assume 16 GB.
		if (LOG.isInfoEnabled()) {
			LOG.info("Physical memory undetectable, using 16GB default");
		}
		return 16L * 1024 * 1024 * 1024;
	}

	private static final long getTotalPhysicalMemorySizeWithOSBean() {
		long memoryBytes = 0;
		if (memoryMethod != null) {
			OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
			Long memory;
			try {
				// If the platform bean does not implement the looked-up interface, invoke throws;
				// the exception is caught and 0 is returned.
				memory = (Long) memoryMethod.invoke(bean);
				memoryBytes = memory;
				if (LOG.isInfoEnabled()) {
					LOG.info("Get total physical memory with OSMXBean: " + memoryBytes);
				}
			} catch (Exception e) {
				LOG.warn("Cannot get physical memory: " + e);
			}
		}
		return memoryBytes;
	}

	@SuppressWarnings("boxing")
	private static final long getTotalPhysicalMemorySizeWithMBeanServer() {
		long memoryBytes = 0;
		try {
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName("java.lang", "type", "OperatingSystem");

			Object attribute = mBeanServer.getAttribute(objectName, "TotalMemorySize");
			if (attribute != null) {
				// The value is parsed from its toString form, so any numeric attribute type works.
				// Text that cannot be parsed throws and is caught below, which leaves 0.
				memoryBytes = Long.parseLong(attribute.toString());

				if (LOG.isInfoEnabled()) {
					LOG.info("Get total physical memory with MBeanServer: " + memoryBytes);
				}
			} else {
				LOG.warn("Failed to get memory: " + attribute);
			}
		} catch (Throwable e) {
			LOG.warn("Couldn't get total physical memory size from PlatformMBeanServer", e);
		}
		return memoryBytes;
	}

}
