package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.util.logging.Logger;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MemoryUtilTest {

	@Test
	void physicalMemoryAndHeapUsageText() {
		long total = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
				.getTotalMemorySize();
		assertEquals(total, MemoryUtil.getTotalPhysicalMemorySize());
		String n = "\\d+[.,]\\d{3}";
		assertTrue(MemoryUtil.getMemoryUsage("Heap").matches("Heap: Total=" + n + ", Free=" + n + ", Used=" + n));
		assertTrue(MemoryUtil.getMemoryUsage(null).startsWith("Memory: Total="));
	}

	@Test
	void dumpStaysSilentWhileTheSwitchIsOff() {
		List<String> calls = new ArrayList<>();
		Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
				(proxy, method, args) -> calls.add(method.getName()) && method.getReturnType() == boolean.class ? true : null);
		MemoryUtil.dumpMemoryUsage(logger, "Start");
		assertEquals(List.of(), calls);
	}

}
