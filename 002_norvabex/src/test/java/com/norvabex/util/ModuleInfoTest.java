/*
 * With the platform started, checks that ModuleInfo.getCurrent() reports the product id, version
 * 2.5.1 (the Bundle-Version of the product bundle EclipsePlatform writes), and Linux with the
 * JVM's architecture and OS version.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvabex.Distribution;
import com.norvabex.test.EclipsePlatform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.osgi.framework.Version;

@ExtendWith(EclipsePlatform.class)
class ModuleInfoTest {

	@Test
	void currentDescribesProductAndMachine() {
		ModuleInfo info = ModuleInfo.getCurrent();
		assertEquals(Distribution.updateProductId(), info.getModuleId());
		assertEquals(new Version(2, 5, 1), info.getModuleVersion());
		assertEquals(OsFamily.Linux, info.getOsFamily());
		// An os.arch of aarch64 expects ARM64; any other value expects X64.
		assertEquals("aarch64".equals(System.getProperty("os.arch")) ? Architecture.ARM64 : Architecture.X64, info.getOsArch());
		Version os;
		// When os.version does not parse as an OSGi version, the expected value is
		// Version.emptyVersion.
		try {
			os = Version.parseVersion(System.getProperty("os.version"));
		} catch (IllegalArgumentException e) {
			os = Version.emptyVersion;
		}
		assertEquals(os, info.getOsVersion());
	}

}
