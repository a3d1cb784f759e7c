/*
 * Checks that, in this environment, file promises report unavailable and
 * PromisedFileTransfer.getInstance() returns null.
 */
package com.norvabex.ui.dnd;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FilePromisesTest {

	@Test
	void unavailableOnGtk() {
		assertFalse(FilePromises.isAvailable());
		assertNull(PromisedFileTransfer.getInstance());
	}

}
