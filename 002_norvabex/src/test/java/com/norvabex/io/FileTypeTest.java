/*
 * Checks that FileType.fromString matches exact names only, with UNKNOWN for other case, other
 * text or null, and that compare sorts FOLDER after FILE while UNKNOWN ties with FILE.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FileTypeTest {

	@Test
	void fileTypeNamesAndOrder() {
		assertEquals(FileType.FILE, FileType.fromString("File"));
		assertEquals(FileType.UNKNOWN, FileType.fromString("FILE"));
		assertEquals(FileType.UNKNOWN, FileType.fromString(null));
		assertEquals(1, FileType.compare(FileType.FOLDER, FileType.FILE));
		assertEquals(-1, FileType.compare(FileType.FILE, FileType.FOLDER));
		assertEquals(0, FileType.compare(FileType.UNKNOWN, FileType.FILE));
	}

}
