/*
 * Checks IniFileUtil on real files: reading and setting name/value pairs inside [section] blocks,
 * copying one file over a longer one, and finding or creating the writable application ini under a
 * started EclipsePlatform. The separator passed when setting decides whether the value shares the
 * name's line or follows on the next line.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvabex.test.EclipsePlatform;
import com.norvabex.util.Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(EclipsePlatform.class)
class IniFileUtilTest {

	@Test
	void setsAndGetsValuesInSections(@TempDir Path dir) throws Exception {
		File file = dir.resolve("App.ini").toFile();
		Files.write(file.toPath(), List.of("Language=fr", "[General]", "Language=en", "Theme", "dark"));
		// Headers match regardless of case and inner spaces, and false returns the whole line
		// while true returns the next line; an empty section is the part before any header, and a
		// missing section or file gives an empty string.
		assertEquals("Language=en", IniFileUtil.getValueForName(file, "[ general ]", "Language", false));
		assertEquals("dark", IniFileUtil.getValueForName(file, "[General]", "Theme", true));
		assertEquals("Language=fr", IniFileUtil.getValueForName(file, "", "Language", false));
		assertEquals("", IniFileUtil.getValueForName(file, "[Other]", "Language", false));
		assertEquals("", IniFileUtil.getValueForName(dir.resolve("none.ini").toFile(), "", "Language", false));

		// The line-ending separator writes light on the line after Theme, = replaces Language in
		// place, and the unknown [Extra] section is inserted at the top with Mode=on.
		IniFileUtil.setNameValuePair(file, "[General]", "Theme", "light", Constants.LINE_ENDING);
		IniFileUtil.setNameValuePair(file, "[General]", "Language", "de", "=");
		IniFileUtil.setNameValuePair(file, "[Extra]", "Mode", "on", "=");
		assertEquals(List.of("[Extra]", "Mode=on", "Language=de", "[General]", "Language=de", "Theme", "light"),
				Files.readAllLines(file.toPath()));
		// An empty name is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> IniFileUtil.getValueForName(file, "", "", false));
	}

	@Test
	void copyFileOverwritesTheWholeTarget(@TempDir Path dir) throws Exception {
		Path src = Files.write(dir.resolve("src"), new byte[] {1, 2, 3});
		Path dst = Files.write(dir.resolve("dst"), new byte[] {9, 9, 9, 9, 9});
		// Copying over the 5-byte target cuts it to the source's 3 bytes, a missing target is
		// created, and a mismatch of -1 means identical content.
		IniFileUtil.copyFile(src.toFile(), dst.toFile());
		IniFileUtil.copyFile(src.toFile(), dir.resolve("new").toFile());
		assertEquals(List.of(3L, 3L), List.of(Files.size(dst), Files.size(dir.resolve("new"))));
		assertEquals(-1L, Files.mismatch(src, dst));
		assertThrows(NullPointerException.class, () -> IniFileUtil.copyFile(null, dst.toFile()));
	}

	@Test
	void writableAppIniComesFromTheProductAndLocations() throws Exception {
		// All paths here are resolved under the root returned by EclipsePlatform.start.
		Path root = EclipsePlatform.start();
		Path minimal = root.resolve("instance/garmedor.ini");
		Path installed = Files.createDirectories(root.resolve("install")).resolve("GarmeDor.ini");
		Path copied = root.resolve("instance/GarmeDor.ini");
		try {
			// With true and no installed ini, a minimal ini with the en_US locale and -Xmx1024m is
			// created in the instance location.
			assertEquals(minimal.toFile(), IniFileUtil.getWritableAppIniFile(true));
			assertEquals(List.of("-nl", "en_US", "-vmargs", "-Xmx1024m"), Files.readAllLines(minimal));

			// Once an installed ini exists, false copies it into the instance location; changing
			// the installed file later leaves the existing copy untouched.
			Files.write(installed, List.of("-vmargs", "-Xmx2g"));
			assertEquals(copied.toFile(), IniFileUtil.getWritableAppIniFile(false));
			assertEquals(List.of("-vmargs", "-Xmx2g"), Files.readAllLines(copied));
			Files.write(installed, List.of("-vmargs"));
			IniFileUtil.getWritableAppIniFile(false);
			assertEquals(List.of("-vmargs", "-Xmx2g"), Files.readAllLines(copied));
		} finally {
			for (Path p : List.of(minimal, installed, copied))
				Files.deleteIfExists(p);
		}
	}

}
