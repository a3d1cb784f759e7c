package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FileTypeTest {

	@Test
	void fileTypeNamesAndOrder() {
		assertEquals(FileType.FILE, FileType.fromString("File"));
		assertEquals(FileType.FOLDER, FileType.fromString("Folder"));
		assertEquals(FileType.UNKNOWN, FileType.fromString("FILE"));
		assertEquals(FileType.UNKNOWN, FileType.fromString(null));
		assertEquals("Folder", FileType.FOLDER.toString());
		assertEquals(1, FileType.compare(FileType.FOLDER, FileType.FILE));
		assertEquals(-1, FileType.compare(FileType.FILE, FileType.FOLDER));
		assertEquals(0, FileType.compare(FileType.UNKNOWN, FileType.FILE));
		assertTrue(FileType.FILE.isFile() && FileType.FOLDER.isFolder() && FileType.UNKNOWN.isUnknown());
	}

}
