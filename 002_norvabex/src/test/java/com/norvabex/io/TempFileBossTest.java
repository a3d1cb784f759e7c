/*
 * Checks TempFileBoss, the singleton that hands out temp files in a set folder, deletes them,
 * retries failed deletions later and caps how many it keeps. The static block must run before the
 * singleton is first built, so it creates the folder and a stray file and sets the three system
 * properties first. undeletable turns a managed file into a non-empty folder so a delete fails,
 * and the tests then empty it to let a retry or cleanup succeed.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TempFileBossTest {

	static final File DIR;
	private static final File STRAY;

	static {
		try {
			DIR = Files.createTempDirectory("tfb").toFile();
			DIR.deleteOnExit();
			// A leftover .dat file present before the boss starts; the first test expects it gone
			// once the boss exists.
			STRAY = Files.createFile(DIR.toPath().resolve("stray.dat")).toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty(TempFileBoss.PROP_TEMP_DIR, DIR.getPath());
		System.setProperty(TempFileBoss.PROP_DELAY_FAIL, "500");
		System.setProperty(TempFileBoss.PROP_LIMIT, "10");
	}

	/** The singleton, made on first use in DIR with a 500 ms retry delay and a limit of 10 files. */
	static ITempFileBoss boss() {
		return TempFileBoss.getInstance();
	}

	/** A managed temp file made undeletable: a folder with a child in it. */
	private static File undeletable() throws IOException {
		File file = boss().createTempFile();
		// A file cannot become a folder in place, so it is deleted, recreated as a directory and
		// given a child; File.delete then fails on it.
		assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
		assertFalse(boss().deleteTempFile(file));
		assertTrue(file.exists());
		return file;
	}

	@Test
	void createDeleteAndLimit() throws IOException {
		File file = boss().createTempFile();
		assertFalse(STRAY.exists());
		assertEquals(DIR, file.getParentFile());
		assertTrue(file.getName().startsWith("DW_") && file.getName().endsWith(".dat") && file.isFile());
		assertTrue(boss().deleteTempFile(file));
		assertFalse(file.exists());
		// Deleting the already-removed file again is still expected to report success.
		assertTrue(boss().deleteTempFile(file));

		List<File> files = new ArrayList<>();
		// Eleven files against a limit of 10: the oldest is expected to be deleted to make room,
		// and the other ten are removed by hand so later tests start below the limit.
		for (int i = 0; i < 11; i++)
			files.add(boss().createTempFile());
		assertFalse(files.get(0).exists());
		for (File f : files.subList(1, 11))
			assertTrue(boss().deleteTempFile(f));
	}

	@Test
	void failedDeleteIsRetriedLater() throws Exception {
		File file = undeletable();
		// Removing the child makes the folder deletable; the loop then waits up to 10 seconds for
		// the retry after the 500 ms delay.
		new File(file, "x").delete();
		for (int i = 0; i < 100 && file.exists(); i++)
			Thread.sleep(100);
		assertFalse(file.exists());
	}

	@Test
	void cleanupAndRevalidate() throws IOException {
		File marked = undeletable();
		File live = boss().createTempFile();
		new File(marked, "x").delete();
		// cleanup(0) is expected to remove files whose deletion failed but keep live ones;
		// revalidate(0) below is expected to remove live files and an unmanaged .dat file too,
		// while leaving a plain folder alone.
		boss().cleanup(0);
		assertFalse(marked.exists());
		assertTrue(live.exists());

		File stray = Files.createFile(DIR.toPath().resolve("stray2.dat")).toFile();
		File folder = new File(DIR, "folder");
		assertTrue(folder.mkdir());
		boss().revalidate(0);
		assertFalse(stray.exists());
		assertFalse(live.exists());
		assertTrue(folder.delete());
	}

}
