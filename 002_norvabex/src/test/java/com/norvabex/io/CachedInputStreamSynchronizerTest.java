/*
 * Checks CachedInputStreamSynchronizer, which lets several streams each read one source from their
 * own position while the source bytes are cached in a single temp file from
 * TempFileBossTest.boss(). One test runs several readers with different buffer sizes over a source
 * that gives only a few bytes a read, repeated 200 times. The other covers zero-length reads, mark
 * and reset, streams made after the source ended, use after close, and a failing source whose
 * exception reaches every stream.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CachedInputStreamSynchronizerTest {

	/**
	 * Seeding with the size makes the data the same on every run.
	 */
	private static byte[] data(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	/** A source that gives at most max bytes a read. */
	private static InputStream trickle(byte[] data, int max) {
		// Limiting each read forces many short reads, so readers often have to wait for more data.
		return new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, max));
			}
		};
	}

	private static byte[] readAll(InputStream in, int bufSize) throws IOException {
		// Closing each stream here is what brings the active stream count back to 0.
		try (in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[bufSize];
			for (int n; (n = in.read(buf, 0, bufSize)) >= 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** Each of the readers reads the whole source on its own thread; close removes the one cache file. */
	private static void readTogether(byte[] data, int trickle, int chunk, int readers) throws Exception {
		// One thread per reader lets all of them read at the same time.
		ExecutorService pool = Executors.newFixedThreadPool(readers);
		// Lists the temp directory first so the one new cache file can be told apart.
		List<String> before = Arrays.asList(TempFileBossTest.DIR.list());
		try (CachedInputStreamSynchronizer sync = new CachedInputStreamSynchronizer(trickle(data, trickle),
				TempFileBossTest.boss(), chunk)) {
			List<Future<byte[]>> results = new ArrayList<>();
			for (int i = 0; i < readers; i++) {
				InputStream stream = sync.createStream();
				// Buffer sizes 1, 998, 1995 and so on make the readers move at different paces.
				int bufSize = 1 + i * 997;
				results.add(pool.submit(() -> readAll(stream, bufSize)));
			}
			for (Future<byte[]> result : results)
				assertArrayEquals(data, result.get(20, TimeUnit.SECONDS));
			assertEquals(0, sync.getActiveStreamsCount());
			List<String> cache = new ArrayList<>(Arrays.asList(TempFileBossTest.DIR.list()));
			cache.removeAll(before);
			// Exactly one new file shows that all readers share one cache, and closing the
			// synchronizer deletes it.
			assertEquals(1, cache.size());
			sync.close();
			assertFalse(new File(TempFileBossTest.DIR, cache.get(0)).exists());
		} finally {
			pool.shutdownNow();
		}
	}

	@Test
	void everyReaderWakesUpUnderContention() throws Exception {
		// A reader left waiting would hit the 20 s timeout on its result, and 200 rounds raise the
		// chance of exposing it.
		for (int round = 0; round < 200; round++)
			readTogether(data(2000), 7, 16, 6);
	}

	@Test
	void zeroLengthMarkResetAndFailures() throws IOException {
		try (CachedInputStreamSynchronizer sync = new CachedInputStreamSynchronizer(
				new ByteArrayInputStream(new byte[] { 1, 2, 3 }), TempFileBossTest.boss(), 0)) {
			InputStream in = sync.createStream();
			assertEquals(3, in.read(new byte[3], 0, 3));
			// A zero-length read returns 0 rather than -1, even after all the data has been read.
			assertEquals(0, in.read(new byte[3], 0, 0));
			assertEquals(-1, in.read());
			// Reset without a mark leaves the stream at its end, so it still returns -1.
			in.reset();
			assertEquals(-1, in.read());
			// A stream made after the source is used up still reads from the start, out of the
			// cache.
			InputStream late = sync.createStream();
			// With a readlimit of 0, reset after one byte still returns to the mark.
			late.mark(0);
			assertEquals(1, late.read());
			late.reset();
			assertEquals(1, late.read());
			sync.close();
			// After close, creating a stream throws IOException.
			assertThrows(IOException.class, sync::createStream);
		}

		IOException failure = new IOException("source failed");
		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw failure;
			}
		};
		try (CachedInputStreamSynchronizer sync = new CachedInputStreamSynchronizer(failing, TempFileBossTest.boss(), 8)) {
			InputStream a = sync.createStream(), b = sync.createStream();
			// Every stream gets the very exception the source threw, and available rethrows it as
			// well.
			assertSame(failure, assertThrows(IOException.class, a::read));
			assertSame(failure, assertThrows(IOException.class, b::read));
			assertSame(failure, assertThrows(IOException.class, a::available));
		}
	}

}
