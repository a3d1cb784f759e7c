/*
 * Checks how VfsUtil classifies URIs, extracts the scheme and the archive root, and picks default
 * ports per scheme.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VfsUtilTest {

	@Test
	void classifiesUris() {
		// Archive extensions on plain paths match case-insensitively (".TAR"), but "a.zipx" is not
		// an archive and a plain file: URI is not a VFS URI.
		assertTrue(VfsUtil.isVfsUri("/home/me/docs.TAR"));
		assertTrue(VfsUtil.isVfsUri("zip:file:///a.zip!/b.txt"));
		assertTrue(VfsUtil.isVfsUri("SFTP://host/a.txt"));
		assertFalse(VfsUtil.isVfsUri("/home/me/a.zipx"));
		assertFalse(VfsUtil.isVfsUri("file:///a.txt"));
		// An archive scheme counts only at the start; a composite scheme is a scheme followed by
		// another scheme, not any colon in the path.
		assertFalse(VfsUtil.hasArchiveScheme("file:zip:/a"));
		assertTrue(VfsUtil.hasCompositeScheme("tgz:ftp://host/a.tgz"));
		assertFalse(VfsUtil.hasCompositeScheme("ftp://host/a:b"));
		assertTrue(VfsUtil.isCloudScheme("dropbox"));
		// Cloud scheme matching is case-sensitive, and an empty scheme is rejected with
		// IllegalArgumentException rather than answered.
		assertFalse(VfsUtil.isCloudScheme("Dropbox"));
		assertThrows(IllegalArgumentException.class, () -> VfsUtil.isCloudScheme(""));
	}

	@Test
	void schemeRootAndPort() {
		assertEquals("zip", VfsUtil.getScheme("ZIP:http://host/a.zip"));
		assertEquals("", VfsUtil.getScheme("/a/b"));
		StringBuilder uri = new StringBuilder("zip:/a.zip!/b!/c");
		// The root ends at the last "!", and the rest stays in the builder; with no "!", the whole
		// URI is the root and the builder is emptied.
		assertEquals("zip:/a.zip!/b", VfsUtil.getRootName(uri));
		assertEquals("/c", uri.toString());
		uri = new StringBuilder("/a/b");
		assertEquals("/a/b", VfsUtil.getRootName(uri));
		assertEquals("", uri.toString());
		// ftps gives 21 when the flag is true and 990 when false; a trailing "://" is accepted,
		// and an unknown scheme yields -1.
		assertEquals(21, VfsUtil.getDefaultPort("ftps", true));
		assertEquals(990, VfsUtil.getDefaultPort("FTPS://", false));
		assertEquals(443, VfsUtil.getDefaultPort("webdavs", false));
		assertEquals(445, VfsUtil.getDefaultPort("smb", false));
		assertEquals(443, VfsUtil.getDefaultPort("dropbox", false));
		assertEquals(-1, VfsUtil.getDefaultPort("gopher", false));
	}

}
