/*
 * Checks the VfsService enum: its count, display names and full schemes, that each scheme is its
 * lower-case constant name, and that its cloud scheme set agrees with VfsUtil.isCloudScheme for
 * each service.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class VfsServiceTest {

	@Test
	void schemesAndDisplayNames() {
		assertEquals(9, VfsService.count());
		assertEquals("Google Drive", VfsService.GOOGLE.displayName());
		assertEquals("WebDAV (HTTPS)", VfsService.WEBDAVS.displayName());
		assertEquals("dropbox://", VfsService.DROPBOX.fullScheme());
		// Read from FTP, whose own scheme is not in the set.
		assertEquals(Set.of("google", "dropbox"), VfsService.FTP.cloudSchemes());
		for (VfsService service : VfsService.values()) {
			assertEquals(service.name().toLowerCase(), service.scheme());
			assertEquals(VfsUtil.isCloudScheme(service.scheme()), service.cloudSchemes().contains(service.scheme()));
		}
	}

}
