/*
 * Runs Win32FileSystem on a POSIX file system, as the permission calls require, and expects each
 * operation to give what DefaultFileSystem gives: listing, file info, copy, move, delete to trash
 * and watching. The timeout runs each test on a separate thread and stops it after 30 s.
 */
package com.norvabex.internal.io.win32;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.FileInfo;
import com.norvabex.io.LocalTestFile;
import com.norvabex.io.WatcherTest;
import com.norvabex.test.EclipsePlatform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(EclipsePlatform.class)
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class Win32FileSystemTest {

	@TempDir
	Path dir;

	@Test
	void withoutTheNativeLibraryEachFeatureFallsBack() throws Exception {
		Win32FileSystem fs = new Win32FileSystem();
		File a = Files.writeString(dir.resolve("a.txt"), "hello").toFile();
		// A fixed modification time lets the copy's time be checked with equals.
		Files.setLastModifiedTime(a.toPath(), FileTime.fromMillis(1_500_000_000_000L));

		// Owner-only permissions make it visible whether the copy keeps them.
		Files.setPosixFilePermissions(a.toPath(), PosixFilePermissions.fromString("rwx------"));

		// Arrays do not compare element by element with equals, so each one is wrapped in a List.
		assertEquals(List.of(DefaultFileSystem.getInstance().listFileInfos(dir.toFile(), FileInfo.FIELD_MASK_LIST, null, 0)),
				List.of(fs.listFileInfos(dir.toFile(), FileInfo.FIELD_MASK_LIST, null, 0)));
		assertEquals(DefaultFileSystem.getInstance().getFileInfo(a), fs.getFileInfo(a));
		// Asked twice, so the result must also hold once the first call has run.
		assertEquals(DefaultFileSystem.getInstance().getFileInfo(a), fs.getFileInfo(a));

		File b = dir.resolve("b.txt").toFile();
		// copyFile returns the number of bytes copied, 5 for "hello"; a second copy checks the
		// same result after the first has run.
		assertEquals(5, fs.copyFile(new LocalTestFile(a), new LocalTestFile(b), null));
		assertEquals("hello", Files.readString(b.toPath()));
		File c = dir.resolve("c.txt").toFile();
		assertEquals(5, fs.copyFile(new LocalTestFile(a), new LocalTestFile(c), null));
		assertEquals("hello", Files.readString(c.toPath()));
		// The copy keeps both the modification time and the permissions of the source.
		assertEquals(a.lastModified(), b.lastModified());
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(b.toPath())));

		File d = dir.resolve("d.txt").toFile();
		// The move also reports 5 bytes, and the source no longer exists.
		assertEquals(5, fs.moveFile(new LocalTestFile(b), new LocalTestFile(d), null));
		assertFalse(b.exists());
		assertEquals("hello", Files.readString(d.toPath()));

		// Trash is reported as supported before the first delete and as unsupported after it,
		// while the file is still removed.
		assertTrue(fs.isMoveToTrashSupported());
		assertTrue(fs.delete(d, true));
		assertFalse(d.exists());
		assertFalse(fs.isMoveToTrashSupported());

		// Runs the shared watcher checks from WatcherTest against this file system.
		WatcherTest.changesAndRemovalsArrive(fs, dir);
	}

	@Test
	void aPropertyRemovesANativeFeature() {
		// Reading symbolic links is on by default and stays on for "TRUE"; "false" turns off only
		// that feature, so trash support remains.
		assertTrue(new Win32FileSystem().isReadSymbolicLinkSupported());
		String key = "com.norvabex.io.native.read.sym.link";
		try {
			System.setProperty(key, "TRUE");
			assertTrue(new Win32FileSystem().isReadSymbolicLinkSupported());
			System.setProperty(key, "false");
			Win32FileSystem fs = new Win32FileSystem();
			assertFalse(fs.isReadSymbolicLinkSupported());
			assertTrue(fs.isMoveToTrashSupported());
		} finally {
			// Cleared so that later tests build file systems with all features.
			System.clearProperty(key);
		}
	}

}
