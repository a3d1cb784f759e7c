/*
 * Checks how Distribution picks the product flavor and which features follow from it. The flavor
 * comes from a system property when one is set, or else from a marker file in the install
 * location, with LICENSED when neither gives a known value. The per-flavor rules are also checked
 * directly, as pure functions of flavor and channel. The tests share the JVM-wide property and a
 * static override of the V3 gate, so both are cleared after each test.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.Distribution.Channel;
import com.norvabex.Distribution.Flavor;
import com.norvabex.test.EclipsePlatform;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The extension keeps the platform running, and markerInInstallLocation writes its marker under
 * the path the platform was started with.
 */
@ExtendWith(EclipsePlatform.class)
class DistributionTest {

	@AfterEach
	void reset() {
		// Both the property and the gate override outlive a test, so leaving either set would
		// change the results of later tests.
		System.clearProperty(Distribution.FLAVOR_PROPERTY);
		Distribution.setV3GatedForTesting(null);
	}

	@Test
	void flavorFromPropertyDrivesTheRules() {
		// Surrounding spaces and upper case are expected to be tolerated: " FREE " still selects
		// FREE.
		System.setProperty(Distribution.FLAVOR_PROPERTY, " FREE ");
		assertEquals(Flavor.FREE, Distribution.flavor());
		// FREE turns off both licensing and the V3 gate, uses the free update product, may
		// self-update and may mention paid editions.
		assertFalse(Distribution.isLicensingEnabled() || Distribution.isV3GateActive());
		assertEquals(Distribution.UPDATE_PRODUCT_FREE, Distribution.updateProductId());
		assertEquals("flavor=free, channel=direct", Distribution.describe());
		assertTrue(Distribution.isSelfUpdateEnabled() && Distribution.mayReferToPaidEditions());

		// A new property value is expected to count on the very next call, so the flavor must not
		// be cached between calls.
		System.setProperty(Distribution.FLAVOR_PROPERTY, "licensed");
		assertTrue(Distribution.isLicensingEnabled());
		assertEquals(Distribution.UPDATE_PRODUCT_LICENSED, Distribution.updateProductId());
		assertTrue(Distribution.isV3Gated() && Distribution.isV3GateActive());
		// The override wins over the flavor's default, and null hands control back to the flavor,
		// so the gate becomes active again.
		Distribution.setV3GatedForTesting(false);
		assertFalse(Distribution.isV3Gated() || Distribution.isV3GateActive());
		Distribution.setV3GatedForTesting(null);
		assertTrue(Distribution.isV3GateActive());
	}

	@Test
	void truthTables() {
		// Licensing needs both LICENSED and the DIRECT channel, the MAS channel keeps the gate off
		// even when gated is true, and MAS may never refer to paid editions.
		assertTrue(Distribution.isLicensingEnabled(Flavor.LICENSED, Channel.DIRECT));
		assertFalse(Distribution.isLicensingEnabled(Flavor.LICENSED, Channel.MAS));
		assertFalse(Distribution.isLicensingEnabled(Flavor.FREE, Channel.DIRECT));
		assertFalse(Distribution.isV3GateActive(Flavor.LICENSED, Channel.DIRECT, false));
		assertFalse(Distribution.isV3GateActive(Flavor.LICENSED, Channel.MAS, true));
		assertFalse(Distribution.mayReferToPaidEditions(Channel.MAS));
	}

	@Test
	void markerInInstallLocation() throws Exception {
		// The install directory may already exist from an earlier run, and no marker is present
		// when the test begins.
		Path install = Files.createDirectories(EclipsePlatform.start().resolve("install"));
		Path marker = install.resolve(Distribution.MARKER_FILE);
		try {
			// With no marker and no property, both lookups fall back to LICENSED.
			assertEquals(Flavor.LICENSED, Distribution.readInstalledFlavor());
			assertEquals(Flavor.LICENSED, Distribution.flavor());
			Files.writeString(marker, "flavor=free\n");
			assertEquals(Flavor.FREE, Distribution.readInstalledFlavor());
			// The marker says free here, yet an unknown property value yields LICENSED rather than
			// falling through to the marker.
			System.setProperty(Distribution.FLAVOR_PROPERTY, "bogus");
			assertEquals(Flavor.LICENSED, Distribution.flavor());
			// An unknown flavor, a malformed backslash-u escape and a marker that is a directory
			// all give LICENSED and raise no exception.
			Files.writeString(marker, "flavor=other\n");
			assertEquals(Flavor.LICENSED, Distribution.readInstalledFlavor());
			Files.writeString(marker, "flavor=\\u00zz\n");
			assertEquals(Flavor.LICENSED, Distribution.readInstalledFlavor());
			Files.delete(marker);
			Files.createDirectory(marker);
			assertEquals(Flavor.LICENSED, Distribution.readInstalledFlavor());
		}
		finally {
			// Removes the marker even after a failed assertion, so no later test picks up a stale
			// flavor.
			Files.deleteIfExists(marker);
		}
	}

}
