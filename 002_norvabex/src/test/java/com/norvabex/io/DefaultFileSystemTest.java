/*
 * Exercises the default IFileSystem on real files in a JUnit temporary folder with POSIX
 * attributes: reading and listing file info, applying masked info fields, then copying, moving,
 * renaming, comparing, linking and deleting. The file helper gives each fixture chosen permissions
 * and the fixed time T, so later assertions can show that copies and moves carry both over.
 * CountingMonitor and the nested DeleteMonitor act as callers' progress monitors, letting tests
 * stop a copy early or steer deletePath through its failure answers. The class runs under the
 * EclipsePlatform extension, and one test calls a method found by reflection.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.norvabex.io.IDeleteProgressMonitor.Action;
import com.norvabex.test.EclipsePlatform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(EclipsePlatform.class)
class DefaultFileSystemTest {

	/**
	 * Fixed last-modified time in milliseconds stamped on every fixture the file helper makes;
	 * copies and moves are checked against it.
	 */
	private static final long T = 1_500_000_000_000L;

	/**
	 * JUnit injects a fresh folder for each test and removes it afterwards, so names such as a.txt
	 * can be reused from test to test.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes the content, then sets permissions from an rwx string such as rw-r----- and the time
	 * T; setting POSIX permissions needs a POSIX file system, so every test using this helper
	 * depends on one.
	 */
	private File file(String name, String content, String perms) throws IOException {
		Path p = Files.writeString(dir.resolve(name), content);
		Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perms));
		Files.setLastModifiedTime(p, FileTime.fromMillis(T));
		return p.toFile();
	}

	/**
	 * Returns the nine-character rwx form, e.g. rw-r----- for owner read and write plus group
	 * read.
	 */
	private static String perms(File f) throws IOException {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	@Test
	void getAndListFileInfos() throws IOException {
		IFileSystem fs = IO.fileSystem();
		assertInstanceOf(DefaultFileSystem.class, fs);
		File a = file("a.txt", "abc", "rw-r-----");
		Files.createDirectory(dir.resolve("sub"));
		Files.createSymbolicLink(dir.resolve("link"), a.toPath());

		// A regular file yields a FileInfoEx: rw-r----- maps to P_READ_USER | P_WRITE_USER |
		// P_READ_GROUP, and owner and group equal the principals NIO reports.
		FileInfoEx info = (FileInfoEx) fs.getFileInfo(a);
		PosixFileAttributes posix = Files.readAttributes(a.toPath(), PosixFileAttributes.class);
		assertEquals("a.txt", info.name());
		assertEquals(3, info.size());
		assertEquals(T, info.lastModifiedTime());
		assertEquals(FileInfo.P_READ_USER | FileInfo.P_WRITE_USER | FileInfo.P_READ_GROUP, info.attributes());
		assertEquals(posix.owner(), info.getUid());
		assertEquals(posix.group(), info.getGid());

		// A directory reports size 0, a symbolic link is flagged as a link rather than followed,
		// and the root keeps "/" as its name.
		FileInfo sub = fs.getFileInfo(dir.resolve("sub").toFile());
		assertTrue(sub.isDirectory());
		assertEquals(0, sub.size());
		assertTrue(fs.getFileInfo(dir.resolve("link").toFile()).isSymbolicLink());
		FileInfo root = fs.getFileInfo(new File("/"));
		assertEquals("/", root.name());
		assertTrue(root.isDirectory());
		// A missing path throws IOException instead of returning an empty info.
		assertThrows(IOException.class, () -> fs.getFileInfo(dir.resolve("missing").toFile()));

		// Listing gives no fixed order, hence the sort; the link appears under its own name.
		// Listing a plain file throws IOException.
		String[] names = Arrays.stream(fs.listFileInfos(dir.toFile(), FileInfo.FIELD_MASK_LIST, null, 0))
				.map(FileInfo::name).sorted().toArray(String[]::new);
		assertArrayEquals(new String[] { "a.txt", "link", "sub" }, names);
		assertThrows(IOException.class, () -> fs.listFileInfos(a, FileInfo.FIELD_MASK_LIST, null, 0));
	}

	@Test
	void setFileInfoAppliesMaskedFields() throws IOException {
		IFileSystem fs = IO.fileSystem();
		File a = file("a.txt", "abc", "rw-------");
		// The info holds permissions r-x---r--, modified time T+5000 and access time T+7000; each
		// setFileInfo call applies only the fields its mask names.
		FileInfoEx info = new FileInfoEx("a.txt", FileInfo.P_READ_USER | FileInfo.P_EXEC_USER | FileInfo.P_READ_OTHERS,
				3, T + 5000, T + 7000, 0, null, null);

		// LAST_MODIFIED_TIME alone moves the time to T+5000 while the permissions stay rw-------.
		fs.setFileInfo(a, info, FileInfo.LAST_MODIFIED_TIME);
		assertEquals(T + 5000, a.lastModified());
		assertEquals("rw-------", perms(a));
		// PERMISSIONS | LAST_ACCESS_TIME rewrites the mode and the access time but leaves the
		// modified time at T+5000.
		fs.setFileInfo(a, info, FileInfo.PERMISSIONS | FileInfo.LAST_ACCESS_TIME);
		assertEquals("r-x---r--", perms(a));
		assertEquals(T + 7000, Files.readAttributes(a.toPath(), PosixFileAttributes.class).lastAccessTime().toMillis());
		assertEquals(T + 5000, a.lastModified());
		// A zero mask changes nothing even though the clone's time is T, and mask 0x80 is refused
		// with IllegalArgumentException.
		fs.setFileInfo(a, info.cloneUsingNewLastModifiedTime(T), 0);
		assertEquals(T + 5000, a.lastModified());
		assertThrows(IllegalArgumentException.class, () -> fs.setFileInfo(a, info, 0x80));
	}

	@Test
	void ownerAndGroupFollowTheirMaskBits() throws IOException {
		// Changing a file's owner needs root, so the test is skipped for any other user; the
		// lookups throw if the nobody user or nogroup group does not exist.
		assumeTrue("root".equals(System.getProperty("user.name")));
		File a = file("a.txt", "abc", "rw-------");
		UserPrincipalLookupService lookup = dir.getFileSystem().getUserPrincipalLookupService();
		PosixFileAttributes before = Files.readAttributes(a.toPath(), PosixFileAttributes.class);
		FileInfoEx info = new FileInfoEx("a.txt", FileInfo.P_READ_USER, 3, T, 0, 0,
				lookup.lookupPrincipalByName("nobody"), lookup.lookupPrincipalByGroupName("nogroup"));

		// UID alone changes the owner and keeps the group; the GID call then changes the group.
		IO.fileSystem().setFileInfo(a, info, FileInfo.UID);
		PosixFileAttributes after = Files.readAttributes(a.toPath(), PosixFileAttributes.class);
		assertEquals("nobody", after.owner().getName());
		assertEquals(before.group(), after.group());
		IO.fileSystem().setFileInfo(a, info, FileInfo.GID);
		assertEquals("nogroup", Files.readAttributes(a.toPath(), PosixFileAttributes.class).group().getName());
	}

	@Test
	void jdk6PermissionsAreForAllWhenOthersHaveThem() throws Exception {
		// The method is found with getDeclaredMethod and made accessible so it can be invoked
		// directly on the singleton.
		Method jdk6 = DefaultFileSystem.class.getDeclaredMethod("setFileInfoJDK6", File.class, FileInfo.class, int.class);
		jdk6.setAccessible(true);
		// Starting from no permissions, P_READ with P_WRITE_USER ends as rw-r--r--: read goes to
		// user, group and others, write only to the user.
		File a = file("a.txt", "abc", "---------");
		jdk6.invoke(DefaultFileSystem.getInstance(), a,
				new FileInfo("a.txt", FileInfo.P_READ | FileInfo.P_WRITE_USER, 3, T), FileInfo.PERMISSIONS);
		assertEquals("rw-r--r--", perms(a));
	}

	@Test
	void copyMoveCompareLinkAndDelete() throws IOException {
		IFileSystem fs = IO.fileSystem();
		File a = file("a.txt", "hello", "rw-r-----");
		File b = dir.resolve("b.txt").toFile();
		CountingMonitor spm = new CountingMonitor();

		// copyFile returns the byte count; the monitor sees 5 bytes and one finished item, and the
		// copy keeps the source's time T and rw-r----- permissions.
		assertEquals(5, fs.copyFile(new LocalTestFile(a), new LocalTestFile(b), spm));
		assertEquals(5, spm.bytes);
		assertEquals(1, spm.items);
		assertEquals("hello", Files.readString(b.toPath()));
		assertEquals(T, b.lastModified());
		assertEquals("rw-r-----", perms(b));
		// Identical content compares true; a one-letter change or a directory operand gives false,
		// while a missing operand throws FileNotFoundException.
		assertTrue(fs.compareByteByByte(a, b, null));

		File c = dir.resolve("c.txt").toFile();
		// The overload taking path strings also works with a null monitor.
		assertEquals(5, fs.copyFile(a.getPath(), c.getPath(), null));
		Files.writeString(c.toPath(), "hellO");
		assertFalse(fs.compareByteByByte(a, c, null));
		assertFalse(fs.compareByteByByte(a, dir.toFile(), null));
		assertThrows(FileNotFoundException.class, () -> fs.compareByteByByte(a, new File(dir.toFile(), "x"), null));

		File d = dir.resolve("d.txt").toFile();
		spm = new CountingMonitor();
		// moveFile removes the source, keeps its time T and reports one item.
		assertEquals(5, fs.moveFile(new LocalTestFile(a), new LocalTestFile(d), spm));
		assertFalse(a.exists());
		assertEquals("hello", Files.readString(d.toPath()));
		assertEquals(T, d.lastModified());
		assertEquals(1, spm.items);
		// renameFile moves d onto the existing c, whose content had been changed to hellO, so c
		// ends up holding hello.
		DefaultFileSystem.renameFile(new LocalTestFile(d), new LocalTestFile(c), null);
		assertFalse(d.exists());
		assertEquals("hello", Files.readString(c.toPath()));
		// Moving onto an existing file in a subfolder replaces its old content and still returns 5
		// bytes.
		File e = Files.createDirectories(dir.resolve("sub")).resolve("e.txt").toFile();
		Files.writeString(e.toPath(), "old");
		assertEquals(5, fs.moveFile(new LocalTestFile(c), new LocalTestFile(e), null));
		assertFalse(c.exists());
		assertEquals("hello", Files.readString(e.toPath()));

		File link = dir.resolve("link").toFile();
		// The target is stored as the relative text sub/e.txt and reading through the link reaches
		// e.txt; the check after delete uses NOFOLLOW_LINKS so a dangling link would still count
		// as present.
		fs.createSymbolicLink(link, "sub/e.txt", false);
		assertEquals("sub/e.txt", Files.readSymbolicLink(link.toPath()).toString());
		assertEquals("hello", Files.readString(link.toPath()));
		assertTrue(fs.delete(link, true));
		assertFalse(Files.exists(link.toPath(), LinkOption.NOFOLLOW_LINKS));
	}

	@Test
	void copyStopsWhenTheMonitorSaysSo() throws IOException {
		// setLength gives a 5 MiB file of zero bytes without writing them, enough for the copy to
		// call the monitor more than once.
		File big = dir.resolve("big").toFile();
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			raf.setLength(5L * 1024 * 1024);
		}
		CountingMonitor spm = new CountingMonitor();
		// With stopAt 1, bytesTransferred returns false after the first chunk, so the copy stops
		// partway: the result equals the bytes reported, stays below the file size, and no item
		// counts as done.
		spm.stopAt = 1;
		long copied = IO.fileSystem().copyFile(big.getPath(), dir.resolve("out").toString(), spm);
		assertEquals(spm.bytes, copied);
		assertTrue(copied > 0 && copied < big.length());
		assertEquals(0, spm.items);
		// a source that shrank after its size was taken ends the copy at its end
		File small = file("small", "abc", "rw-r--r--");
		// copyUsingFileChannel is told the size is 10 for a 3-byte file and must return 3; the
		// preemptive timeout turns a hang into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertEquals(3, DefaultFileSystem.copyUsingFileChannel(small.getPath(), 10, dir.resolve("out2").toString(), null)));
	}

	@Test
	void moveAcrossFileClassesCopiesInfoThenDeletes() throws IOException {
		File a = file("a.txt", "hello", "rwxr-----");
		File b = dir.resolve("b.txt").toFile();
		// The anonymous subclass gives the source a different class from the target, the case the
		// test name describes, yet the target still gets time T and rwxr-----.
		IFile src = new LocalTestFile(a) { };
		assertEquals(5, IO.fileSystem().moveFile(src, new LocalTestFile(b), new CountingMonitor()));
		assertFalse(a.exists());
		assertEquals(T, b.lastModified());
		assertEquals("rwxr-----", perms(b));

		// Moving a file onto a folder that has contents fails with IOException and leaves both the
		// file and the folder's child in place.
		File c = file("c.txt", "keep", "rw-------");
		Files.createDirectories(dir.resolve("full/x"));
		IFile full = new LocalTestFile(dir.resolve("full").toFile());
		assertThrows(IOException.class, () -> IO.fileSystem().moveFile(new LocalTestFile(c), full, null));
		assertEquals("keep", Files.readString(c.toPath()));
		assertTrue(Files.isDirectory(dir.resolve("full/x")));
	}

	/** Puts a late file into the folder once its last child is gone, so the folder's delete fails. */
	static class DeleteMonitor implements IDeleteProgressMonitor {
		/**
		 * Answers handed out in order, one for each itemDeleteFailed call; each test expects the
		 * list to be empty at the end.
		 */
		final List<Action> answers;
		final List<String> deleted = new ArrayList<>();
		/**
		 * Returned from itemDeleted; false asks deletePath to stop after the current item.
		 */
		boolean keepGoing = true;
		/**
		 * Created right after f1 is deleted so the folder is not empty when its own delete runs;
		 * removed again before a RETRY.
		 */
		File late;

		DeleteMonitor(Action... answers) {
			this.answers = new ArrayList<>(Arrays.asList(answers));
		}

		@Override
		public Action itemListFailed(File d, int attempt) {
			return Action.CANCEL;
		}

		@Override
		public Action itemDeleteFailed(File path, int attempt) {
			// Takes the next queued answer; an unexpected extra failure empties the list and makes
			// remove(0) throw. For RETRY the late file goes first so the retried folder delete can
			// succeed.
			Action answer = answers.remove(0);
			if (answer == Action.RETRY)
				late.delete();
			return answer;
		}

		@Override
		public boolean itemDeleted(File path) {
			// Records each deleted name and, after f1, creates the late file so the following
			// folder delete fails.
			deleted.add(path.getName());
			if (late != null && path.getName().equals("f1"))
				try {
					Files.createFile(late.toPath());
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			return keepGoing;
		}
	}

	@Test
	void deletePathFollowsTheMonitor() throws IOException {
		// For every Action the folder delete fails once because of the late file; the test expects
		// only RETRY to return true and remove the tree, and each answer to use up its single
		// queued entry.
		for (Action answer : Action.values()) {
			File tree = Files.createDirectories(dir.resolve(answer.name())).toFile();
			Files.createFile(tree.toPath().resolve("f1"));
			DeleteMonitor pm = new DeleteMonitor(answer);
			pm.late = new File(tree, "late");
			assertEquals(answer == Action.RETRY, DefaultFileSystem.deletePath(tree, pm));
			assertEquals(answer == Action.RETRY, !tree.exists(), answer.name());
			assertTrue(pm.answers.isEmpty());
		}

		// With keepGoing false, deletePath stops after the first child: it returns false, one name
		// is recorded and one of f1 or f2 remains; a second call with a null monitor deletes the
		// rest.
		File tree = Files.createDirectories(dir.resolve("stop")).toFile();
		Files.createFile(tree.toPath().resolve("f1"));
		Files.createFile(tree.toPath().resolve("f2"));
		DeleteMonitor pm = new DeleteMonitor();
		pm.keepGoing = false;
		assertFalse(DefaultFileSystem.deletePath(tree, pm));
		assertEquals(1, pm.deleted.size());
		assertEquals(1, tree.list().length);
		assertTrue(DefaultFileSystem.deletePath(tree, null));
		assertFalse(tree.exists());
	}

}
