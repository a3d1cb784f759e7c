/*
 * Checks StructFileInfo's parent links and child list: a parent is kept only when it is a
 * directory, addChild lists children in order, and setChildren copies the list it is given.
 */
package com.norvabex.io;

import static com.norvabex.io.FileInfo.A_DIRECTORY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StructFileInfoTest {

	@Test
	void structFileInfoTree() {
		StructFileInfo dir = new StructFileInfo(new FileInfo("d", A_DIRECTORY, 0, 0), null);
		StructFileInfo file = new StructFileInfo(new FileInfo("f", 0, 1, 0), dir);
		// Given a non-directory parent, this one is expected to report no parent.
		StructFileInfo orphan = new StructFileInfo(new FileInfo("g", 0, 1, 0), file);
		assertEquals(dir, file.getParent());
		assertNull(orphan.getParent());
		assertTrue(file.getChildren().isEmpty());
		dir.addChild(file);
		dir.addChild(orphan);
		assertTrue(dir.toString().endsWith(" [f, g]"));
		assertTrue(file.toString().contains(" parent=d"));
		// Clearing the caller's list afterwards must leave the children unchanged.
		List<StructFileInfo> list = new ArrayList<>(List.of(orphan));
		dir.setChildren(list);
		list.clear();
		assertEquals(List.of(orphan), dir.getChildren());
	}

}
