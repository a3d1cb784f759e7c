package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.test.EclipsePlatform;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EclipsePlatform.class)
class OSTest {

	@Test
	void flagsComeFromTheRunningPlatform() {
		assertTrue(Platform.isRunning());
		assertEquals("linux", Platform.getOS());
		assertTrue(OS.LINUX);
		assertEquals("gtk", OS.resourceSuffix());
		assertEquals("GarmeDor", Platform.getProduct().getName());
	}

}
