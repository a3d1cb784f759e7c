/*
 * Checks how DownloadFile instances sort, compare equal and hash, and where constructDownloadPath
 * places a file under the user home. The file helper fixes every field except id, OS, version,
 * minimum OS version and URL, so each case varies only those.
 */
package com.norvabex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvabex.util.Architecture;
import com.norvabex.util.OsFamily;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

class DownloadFileTest {

	/**
	 * The second constructor argument reappears below as the fallback file name when the URL has
	 * none.
	 */
	private static DownloadFile file(String id, OsFamily os, String version, String minOs, String url) throws Exception {
		return new DownloadFile(id, "GarmeDor", Version.parseVersion(version), os, Architecture.X64,
				Version.parseVersion(minOs), new Date(0), new Date(0), new URL(url), new URL("http://127.0.0.1/notes"), null, null, false);
	}

	@Test
	void orderAndEquality() throws Exception {
		DownloadFile a1 = file("a", OsFamily.Linux, "1.0.0", "1.0", "http://127.0.0.1/a1.zip");
		DownloadFile a2 = file("a", OsFamily.Linux, "2.0.0", "1.0", "http://127.0.0.1/a2.zip");
		DownloadFile a1NewOs = file("a", OsFamily.Linux, "1.0.0", "5.0", "http://127.0.0.1/a3.zip");
		DownloadFile aWin = file("a", OsFamily.Windows, "1.0.0", "1.0", "http://127.0.0.1/a4.zip");
		DownloadFile b = file("b", OsFamily.Linux, "9.0.0", "1.0", "http://127.0.0.1/b.zip");
		// The TreeSet order puts id first; within one id the Windows entry comes before the Linux
		// ones, a higher minimum OS version before a lower one, and a higher version before a
		// lower one.
		assertEquals(List.of(aWin, a1NewOs, a2, a1, b), new ArrayList<>(new TreeSet<>(List.of(b, a1, a2, a1NewOs, aWin))));
		DownloadFile a1Elsewhere = file("a", OsFamily.Linux, "1.0.0", "1.0", "http://127.0.0.1/other.zip");
		// Only the URL differs here, so the URL plays no part in equals or hashCode.
		assertEquals(a1, a1Elsewhere);
		assertEquals(a1.hashCode(), a1Elsewhere.hashCode());
		assertNotEquals(a1, a2);
	}

	@Test
	void downloadPathUnderUserHome(@TempDir Path home) throws Exception {
		String userHome = System.getProperty("user.home");
		// user.home is global to the JVM, so it is put back in finally even when an assertion
		// fails.
		try {
			System.setProperty("user.home", home.toString());
			DownloadFile f = file("a", OsFamily.Linux, "1.0.0", "1.0", "http://127.0.0.1/files/app-2.zip?x=1");
			// With no Downloads folder the file goes straight into the home folder, named after
			// the last path segment with the query dropped.
			assertEquals(home.resolve("app-2.zip"), f.constructDownloadPath());
			Files.createDirectory(home.resolve("Downloads"));
			assertEquals(home.resolve("Downloads/app-2.zip"), f.constructDownloadPath());
			// A URL path ending in a slash has no file name, so the second constructor argument is
			// used instead.
			assertEquals(home.resolve("Downloads/GarmeDor"),
					file("a", OsFamily.Linux, "1.0.0", "1.0", "http://127.0.0.1/files/").constructDownloadPath());
			System.setProperty("user.home", home.resolve("missing").toString());
			// A home folder that does not exist is rejected rather than created.
			assertThrows(NotDirectoryException.class, f::constructDownloadPath);
		}
		finally {
			System.setProperty("user.home", userHome);
		}
	}
}
