/*
 * Checks FileInfo's flag helpers, toStringAttributes, equality between FileInfo and FileInfoEx,
 * and createFromPath on a real file and on the root. Attributes are one int that mixes type flags
 * (A_*) with permission bits (P_*), so the same helpers are checked on both kinds.
 */
package com.norvabex.io;

import static com.norvabex.io.FileInfo.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileInfoTest {

	@Test
	void flagsAndPermissions() {
		// hasPermission needs every requested bit, so user and group read fall short of P_READ,
		// while an empty request is granted; isSet needs some overlap with the mask, and a zero
		// mask never overlaps.
		FileInfo info = new FileInfo("a", A_HIDDEN | A_SYM_LINK | P_READ_USER | P_READ_GROUP | P_WRITE_USER, -1, 7);
		assertFalse(info.hasPermission(P_READ));
		assertTrue(info.hasPermission(P_READ_USER | P_READ_GROUP));
		assertTrue(FileInfo.isSet(A_HIDDEN | P_EXEC_USER, A_ALL));
		assertFalse(FileInfo.isSet(A_HIDDEN, 0));
		assertTrue(FileInfo.hasPermission(0, 0));
	}

	@Test
	void toStringAttributesShowsEveryFlag() {
		// Four groups: type letter, user rwx and set-user-id; group rwx and set-group-id; others
		// rwx; then the b h s a flags, a dash for each unset bit; with every flag set the type
		// shows as l.
		assertEquals("----- ---- --- ----", toStringAttributes(0));
		assertEquals("d---- ---- r-x ----", toStringAttributes(A_DIRECTORY | P_READ_OTHERS | P_EXEC_OTHERS));
		assertEquals("----s ---- --- ---a", toStringAttributes(P_SET_USER_ID | A_ARCHIVE));
		assertEquals("-rw-- r--s --- --s-", toStringAttributes(P_READ_USER | P_WRITE_USER | P_READ_GROUP | P_SET_GROUP_ID | A_SYSTEM));
		assertEquals("lrwxs rwxs rwx bhsa", toStringAttributes(A_ALL | P_ALL));
	}

	@Test
	void clonesAndEquality() {
		// Equality and hashCode ignore access time, owner and group, so the FileInfoEx equals a
		// plain FileInfo with the same name, attributes, size and modified time; the clone swaps
		// attributes and time and keeps name and size.
		FileInfoEx ex = new FileInfoEx("a", P_READ_USER, 10, 100, 200, 300, "uid", "gid");
		assertEquals(new FileInfo("a", P_WRITE_USER, 10, 5), ex.cloneUsingNewAttributesAndLastModifiedTime(P_WRITE_USER, 5));
		assertEquals(new FileInfo("a", P_READ_USER, 10, 100), ex);
		assertEquals(new FileInfo("a", P_READ_USER, 10, 100).hashCode(), ex.hashCode());
		assertNotEquals(new FileInfo("a", P_READ_USER, 11, 100), ex);

		// equalsSettable ignores name and size here but not permissions, and null is never equal.
		assertTrue(ex.equalsSettable(new FileInfo("other", P_READ_USER, 99, 100)));
		assertFalse(ex.equalsSettable(new FileInfo("a", P_WRITE_USER, 10, 100)));
		assertFalse(ex.equalsSettable(null));
	}

	@Test
	void createFromPath(@TempDir Path dir) throws Exception {
		File file = Files.writeString(dir.resolve("f"), "abc").toFile();
		FileInfo info = FileInfo.createFromPath(file);
		assertEquals("f", info.name());
		assertEquals(3, info.size());
		assertTrue(info.hasPermission(P_READ | P_WRITE));
		// The root keeps "/" as its name and reports size 0 as a directory.
		FileInfo root = FileInfo.createFromPath(new File("/"));
		assertEquals("/", root.name());
		assertTrue(root.isDirectory());
		assertEquals(0, root.size());
	}

}
