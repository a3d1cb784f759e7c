/*
 * Checks ZipCompressor on real files in a temp folder: folder compression with a name filter,
 * depth limit, level, comment, progress and logging, then strict versus lenient handling of
 * clashing names and missing inputs. write gives each file the same fixed modification time and
 * read returns each entry's text and time, so entry times can be compared exactly. STORED and the
 * default method must produce the same entries.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipCompressorTest {

	/**
	 * A fixed millisecond timestamp stamped on each written file; each entry must carry it back.
	 */
	private static final long TIME = 1_600_000_000_000L;

	@TempDir
	Path dir;

	private File write(String name, String text) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text, StandardCharsets.UTF_8);
		Files.setLastModifiedTime(file, FileTime.fromMillis(TIME));
		return file.toFile();
	}

	/** Entry name to "text@time", read from the local headers. */
	private static Map<String, String> read(File zip) throws IOException {
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// Each entry's time comes from its local header, read while the stream is positioned
			// on that entry.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8) + "@" + e.getTime());
		}
		return entries;
	}

	@Test
	void compressFolderWithFilterDepthAndComment() throws IOException {
		write("in/a.txt", "alpha");
		write("in/skip.log", "no");
		write("in/sub/b.txt", "beta");
		write("in/sub/deep/c.txt", "gamma");
		File zip = dir.resolve("out.zip").toFile();
		List<String> log = new ArrayList<>();
		// The compressor's java.util.logging logger is tapped with a handler that keeps each
		// message, removed in finally so later tests are not recorded.
		Logger jul = Logger.getLogger(ZipCompressor.class.getName());
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		jul.addHandler(handler);
		ZipCompressor zc = new ZipCompressor();
		zc.setFilter(f -> !f.getName().endsWith(".log"));
		// Max level 0 is expected to take files in the folder and its direct subfolders but leave
		// out sub/deep/c.txt; the filter drops skip.log.
		zc.setMaxLevel(0);
		zc.setLevel(9);
		zc.setComment("made by test");
		CountingMonitor monitor = new CountingMonitor();
		try {
			zc.compressFolder(dir.resolve("in").toFile(), zip, monitor);
		} finally {
			jul.removeHandler(handler);
		}
		assertEquals(Map.of("a.txt", "alpha@" + TIME, "sub/b.txt", "beta@" + TIME), read(zip));
		try (ZipFile zf = new ZipFile(zip)) {
			assertEquals("made by test", zf.getComment());
		}
		// Two files pass: "alpha" and "beta" are 5 + 4 = 9 bytes, with one worked unit and one
		// item each.
		assertEquals(2, monitor.worked);
		assertEquals(2, monitor.items);
		assertEquals(9, monitor.bytes);
		// The log is expected to name each added file by its leaf name, here b.txt from sub.
		assertTrue(log.contains("\t+ File: =b.txt"), log.toString());

		// With STORED, java.util.zip needs each entry's size and CRC before it is written; the
		// same entries and times are expected, and a null monitor must be accepted.
		zc.setMethod(ZipOutputStream.STORED);
		zc.compressFolder(dir.resolve("in").toFile(), zip, null);
		assertEquals(Map.of("a.txt", "alpha@" + TIME, "sub/b.txt", "beta@" + TIME), read(zip));
	}

	@Test
	void strictAndLenientErrors() throws IOException {
		// Two files with the same leaf name plus a missing path: strict mode is expected to throw,
		// while lenient mode keeps only the first same.txt.
		Set<File> clash = new LinkedHashSet<>(List.of(write("x/same.txt", "one"), write("y/same.txt", "two"),
				dir.resolve("missing").toFile()));
		File zip = dir.resolve("out.zip").toFile();
		ZipCompressor zc = new ZipCompressor();
		assertThrows(ZipException.class, () -> zc.compressPaths(clash, zip, null));
		zc.setStrict(false);
		CountingMonitor monitor = new CountingMonitor();
		zc.compressPaths(clash, zip, monitor);
		assertEquals(Map.of("same.txt", "one@" + TIME), read(zip));
		assertEquals(2, monitor.worked);
		// a failure while the archive is finished, here a full disk, is thrown even when not strict
		assertThrows(IOException.class, () -> zc.compressPaths(Set.of(write("z/small.txt", "s")), new File("/dev/full"), null));

		File none = dir.resolve("none.zip").toFile();
		// A missing source folder and an empty path set must both fail without leaving an archive
		// behind.
		assertThrows(IOException.class, () -> zc.compressFolder(dir.resolve("missing").toFile(), none, null));
		assertThrows(IllegalArgumentException.class, () -> zc.compressPaths(Set.of(), none, null));
		assertFalse(none.exists());
		// Level 9 is accepted above but 10 is not, and a comment may be at most MAX_COMMENT_LENGTH
		// characters.
		assertThrows(IllegalArgumentException.class, () -> zc.setLevel(10));
		assertThrows(IllegalArgumentException.class, () -> zc.setComment("c".repeat(ZipCompressor.MAX_COMMENT_LENGTH + 1)));
	}

}
