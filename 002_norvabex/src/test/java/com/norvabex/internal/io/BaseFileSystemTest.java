/*
 * Checks that BaseFileSystem gates user and group lookups each on its own feature, and that a
 * failed user lookup turns its feature off.
 */
package com.norvabex.internal.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvabex.internal.io.AbstractFileSystem.Feature;
import com.norvabex.test.EclipsePlatform;

import java.io.IOException;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EclipsePlatform.class)
class BaseFileSystemTest {

	@Test
	void userAndGroupLookupsAskTheirOwnFeature() {
		// Only GET_USER is enabled in this anonymous subclass.
		BaseFileSystem fs = new BaseFileSystem(EnumSet.of(Feature.GET_USER), 0) { };
		// Group lookup is not enabled, so it throws UnsupportedOperationException without trying.
		assertThrows(UnsupportedOperationException.class, () -> fs.getGroup(1));
		// The user lookup is tried and fails with IOException; after that the feature counts as
		// unsupported, and the next call is refused outright.
		assertThrows(IOException.class, () -> fs.getUser(1));
		assertFalse(fs.isSupported(Feature.GET_USER));
		assertThrows(UnsupportedOperationException.class, () -> fs.getUser(2));
	}

}
