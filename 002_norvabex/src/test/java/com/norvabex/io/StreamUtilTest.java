/*
 * Checks StreamUtil's stream copy with progress and early stop, its character-limited text
 * readers, and closeSilently on failing and null closeables.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamUtilTest {

	@Test
	void copyStreamReportsBytesAndItem() throws IOException {
		byte[] data = new byte[40000];
		new Random(1).nextBytes(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CountingMonitor monitor = new CountingMonitor();
		// Block size 0 is expected to select the default; 40000 bytes then split into 16384 +
		// 16384 + 7232, the three calls counted below.
		assertEquals(40000, StreamUtil.copyStream(new ByteArrayInputStream(data), out, 0, monitor));
		assertArrayEquals(data, out.toByteArray());
		assertEquals(40000, monitor.bytes);
		assertEquals(3, monitor.calls); // default 16 KiB blocks
		assertEquals(1, monitor.items);
	}

	@Test
	void monitorStopsCopySilently() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CountingMonitor monitor = new CountingMonitor();
		monitor.stopAt = 150;
		// With 100-byte blocks and stopAt at 150, two blocks reach the output (200 bytes) while
		// 100 is returned and no item is reported, so a stop ends the copy without an exception.
		assertEquals(100, StreamUtil.copyStream(new ByteArrayInputStream(new byte[1000]), out, 100, monitor));
		assertEquals(200, out.size());
		assertEquals(0, monitor.items);
	}

	@Test
	void readFromFileCountsCharactersNotBytes(@TempDir Path dir) throws IOException {
		File file = dir.resolve("t.txt").toFile();
		// ü and ß take two UTF-8 bytes each and € takes three, so a limit counted in bytes would
		// cut this text short.
		Files.writeString(file.toPath(), "Grüße €", StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		assertTrue(StreamUtil.readFromFile(file, 100, sb));
		assertEquals("Grüße €", sb.toString());
		sb.setLength(0);
		assertTrue(StreamUtil.readFromFile(file, 8, sb)); // 7 chars in 11 bytes
		assertEquals("Grüße €", sb.toString());
		sb.setLength(0);
		// A limit of 4 keeps the first four characters and returns false because more remained;
		// limits of 8 and 100 return true since all seven fit.
		assertFalse(StreamUtil.readFromFile(file, 4, sb));
		assertEquals("Grüß", sb.toString());
		sb.setLength(0);
		// A zero limit is expected to read nothing yet still return true.
		assertTrue(StreamUtil.readFromFile(file, 0, sb));
		assertEquals("", sb.toString());
	}

	@Test
	void readFromStreamStopsAtLimit() throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] text = "€".repeat(70000).getBytes(StandardCharsets.UTF_8);
		// 70000 euro signs are 210000 bytes; with a limit of 69000 characters the reader is
		// expected to return the count read and stop exactly there, and a zero limit reads
		// nothing.
		assertEquals(69000, StreamUtil.readFromStream(new ByteArrayInputStream(text), 69000, sb));
		assertEquals("€".repeat(69000), sb.toString());
		assertEquals(0, StreamUtil.readFromStream(new ByteArrayInputStream(text), 0, sb));
	}

	@Test
	void closeSilentlySwallowsErrors() {
		// One flag per closeable proves close ran before its exception was swallowed; the checked
		// IOException and the unchecked IllegalStateException must both be absorbed, and null
		// ignored.
		boolean[] closed = new boolean[2];
		StreamUtil.closeSilently((Closeable)() -> {
			closed[0] = true;
			throw new IOException("closing");
		});
		StreamUtil.closeSilently((AutoCloseable)() -> {
			closed[1] = true;
			throw new IllegalStateException("closing");
		});
		StreamUtil.closeSilently((Closeable)null);
		assertArrayEquals(new boolean[] { true, true }, closed);
	}

}
