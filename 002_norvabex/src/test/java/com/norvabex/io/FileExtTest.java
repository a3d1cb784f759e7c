/*
 * Checks that FileExt reports no native support on Linux under the EclipsePlatform extension: both
 * support queries return false and each native call throws UnsupportedOperationException.
 * moveToTrash differs by its flag: with false it throws and the file stays, with true it deletes
 * the file and returns true.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.test.EclipsePlatform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(EclipsePlatform.class)
class FileExtTest {

	@Test
	void unsupportedOnLinux(@TempDir Path dir) throws Exception {
		File file = Files.createFile(dir.resolve("f")).toFile();
		assertFalse(FileExt.isMoveToTrashSupported());
		assertFalse(FileExt.unixModeIsSupported());
		assertThrows(UnsupportedOperationException.class, () -> FileExt.getUnixMode(file));
		// 0644 is an octal mode, owner read and write plus read for group and others; the call
		// throws before the mode matters.
		assertThrows(UnsupportedOperationException.class, () -> FileExt.setUnixMode(file, 0644));
		assertThrows(UnsupportedOperationException.class, () -> FileExt.isSymbolicLink(file));
		assertThrows(UnsupportedOperationException.class, () -> FileExt.readSymbolicLink(file.getPath()));
		assertThrows(UnsupportedOperationException.class, () -> FileExt.addStorageListener(file, e -> { }));
		assertThrows(UnsupportedOperationException.class, () -> FileExt.removeStorageListener(file, e -> { }));
		// The existence check between the two calls shows the throwing call left the file in
		// place.
		assertThrows(UnsupportedOperationException.class, () -> FileExt.moveToTrash(file, false));
		assertTrue(file.exists());
		assertTrue(FileExt.moveToTrash(file, true));
		assertFalse(file.exists());
	}

}
