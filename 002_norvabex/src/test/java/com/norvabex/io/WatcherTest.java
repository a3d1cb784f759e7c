/*
 * Checks storage listeners registered through the file system: a real write brings a CHANGED event
 * and a real delete a REMOVED event for that file, and after removal no further events arrive.
 * changesAndRemovalsArrive is public, static and takes any IFileSystem, and await filters a shared
 * queue by type and path within a deadline.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.norvabex.test.EclipsePlatform;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(EclipsePlatform.class)
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class WatcherTest {

	/** The next event of the type for the path within the time, or null. */
	public static StorageEvent await(BlockingQueue<StorageEvent> events, int type, File file, long ms) throws InterruptedException {
		// Events are matched by IPath, so the file's absolute OS path is converted once.
		IPath path = org.eclipse.core.runtime.Path.fromOSString(file.getAbsolutePath());
		long end = System.currentTimeMillis() + ms;
		// The time left is recomputed after each poll, so skipping events of another type or path
		// never extends the overall deadline.
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			StorageEvent event = events.poll(left, TimeUnit.MILLISECONDS);
			if (event != null && event.type == type && event.isForPath(path))
				return event;
		}
		return null;
	}

	/** Registers through the file system, then sees a real change and a real removal arrive. */
	public static void changesAndRemovalsArrive(IFileSystem fs, Path dir) throws Exception {
		File file = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		BlockingQueue<StorageEvent> events = new LinkedBlockingQueue<>();
		// The listener only queues each event, so events delivered on any thread reach the test
		// thread through the queue.
		IStorageListener listener = events::add;
		fs.addStorageListener(file, listener);

		Files.writeString(file.toPath(), "changed");
		StorageEvent changed = await(events, StorageEvent.CHANGED, file, 10_000);
		if (changed == null)
			fail("no change seen");
		// The event names the file, not its folder, so the folder path must not match.
		assertFalse(changed.isForPath(org.eclipse.core.runtime.Path.fromOSString(dir.toString())));
		Files.delete(file.toPath());
		if (await(events, StorageEvent.REMOVED, file, 10_000) == null)
			fail("no removal seen");

		fs.removeStorageListener(file, listener);
		// Events queued before removal are dropped, so only a change after removal could count;
		// one second with no CHANGED event is taken as none.
		events.clear();
		Files.writeString(file.toPath(), "again");
		assertNull(await(events, StorageEvent.CHANGED, file, 1000));
	}

	@Test
	void storageListenersThroughTheFileSystem(@TempDir Path dir) throws Exception {
		assertTrue(IO.fileSystem().isStorageListenerSupported());
		changesAndRemovalsArrive(IO.fileSystem(), dir);
		// Registering for a file that does not exist is expected not to throw.
		assertDoesNotThrow(() -> IO.fileSystem().addStorageListener(dir.resolve("missing").toFile(), e -> { }));
	}

}
