package com.norvabex.ui.dnd;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class FilePromisesTest {

	@Test
	void unavailableOnGtk() {
		assertEquals("gtk", SWT.getPlatform());
		assertFalse(FilePromises.isAvailable());
		assertNull(PromisedFileTransfer.getInstance());
	}

}
