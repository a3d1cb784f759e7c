/*
 * Checks FileUtil's string helpers for names, extensions and separators, its existence,
 * home-expansion and path-resolution rules on a temporary folder, and the lookup of a program by
 * file extension on a live SWT display. The last test writes its own XDG applications entry, with
 * an icon and a text/plain default, so the lookup has a known answer.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	@Test
	void namesExtensionsAndSeparators() {
		// Only the last dot in the final name counts: tar.gz yields gz, a dot in a folder name or
		// a trailing dot yields empty, and null yields empty too.
		assertEquals("gz", FileUtil.getExtension("/a/archive.tar.gz"));
		assertEquals("", FileUtil.getExtension("/a/dir.d/file"));
		assertEquals("", FileUtil.getExtension("file."));
		assertEquals("", FileUtil.getExtension(null));
		// Both slash kinds separate names, trailing slashes are skipped, and the false form drops
		// the last extension, leaving archive.tar.
		assertEquals("c.txt", FileUtil.getFileName("a/b\\c.txt"));
		assertEquals("sub", FileUtil.getFileName("dir/sub//"));
		assertEquals("archive.tar", FileUtil.getFileName("/x/archive.tar.gz", false));
		assertNull(FileUtil.getFileName(null));
		// getPathStem keeps the folder part with its trailing slash, or the whole text when there
		// is none; stripping every separator from "/" leaves an empty string.
		assertEquals("a/b/", FileUtil.getPathStem("a/b/c.txt"));
		assertEquals("name", FileUtil.getPathStem("name"));
		assertEquals("a/b", FileUtil.stripTrailingPathSeparators("a/b/\\/"));
		assertEquals("", FileUtil.stripTrailingPathSeparators("/"));
		assertEquals("a/b/c", FileUtil.defaultSlashes("a\\b/c"));
		assertEquals("", FileUtil.defaultSlashes(null));
		// replaceExtension swaps only the last extension and leaves a name without one unchanged.
		assertEquals("a.b.md", FileUtil.replaceExtension("a.b.txt", "md"));
		assertEquals("noext", FileUtil.replaceExtension("noext", "md"));
	}

	@Test
	void existsHomeAndResolve(@TempDir Path dir) throws Exception {
		// The path must be absolute and exist: the relative ".", a missing file, null and empty
		// text all give false.
		assertTrue(FileUtil.absolutelyExists(dir.toString()));
		assertFalse(FileUtil.absolutelyExists(new File(".")));
		assertFalse(FileUtil.absolutelyExists(dir.resolve("missing").toFile()));
		assertFalse(FileUtil.absolutelyExists((File) null));
		assertFalse(FileUtil.absolutelyExists(""));

		String home = System.getProperty("user.home");
		// Only ~ alone or followed by / expands to user.home; ~user stays as written.
		assertEquals(home, FileUtil.expandHome("~"));
		assertEquals(home + File.separator + "docs", FileUtil.expandHome("~/docs"));
		assertEquals("~user/x", FileUtil.expandHome("~user/x"));
		// The three-argument form with /h and true, or with null and false, returns ~/x
		// unexpanded.
		assertEquals("~/x", FileUtil.expandHome("~/x", "/h", true));
		assertEquals("~/x", FileUtil.expandHome("~/x", null, false));
		// When a literal ~/docs folder exists under the directory passed in, the text is kept
		// rather than expanded.
		Files.createDirectories(dir.resolve("~/docs"));
		assertEquals("~/docs", FileUtil.expandHome("~/docs", dir.toString()));

		Files.createFile(dir.resolve("f.txt"));
		// A relative name is joined to the base when that file exists, absolute paths stay, a null
		// base uses the working directory, unknown relatives, URLs and empty text come back
		// unchanged, and null throws.
		assertEquals(dir.resolve("f.txt").toString(), FileUtil.resolvePath("f.txt", dir.toString()));
		assertEquals(dir.resolve("f.txt").toString(), FileUtil.resolvePath(dir.resolve("f.txt").toString(), null));
		assertEquals(new File("pom.xml").getAbsolutePath(), FileUtil.resolvePath("pom.xml", null));
		assertEquals("nowhere/x", FileUtil.resolvePath("nowhere/x", dir.toString()));
		assertEquals("sftp://host/x", FileUtil.resolvePath("sftp://host/x", null));
		assertEquals("", FileUtil.resolvePath("", null));
		assertThrows(NullPointerException.class, () -> FileUtil.resolvePath(null, null));
	}

	/** The desktop knows a program for text files: the surefire run points XDG_DATA_HOME at target/xdg. */
	@Test
	void imageFromExtensionOnARealDisplay() throws IOException {
		Display display = Display.getDefault();
		// The desktop entry points its Icon at a 16x16 PNG written here, and mimeapps.list makes
		// it the default for text/plain.
		Path apps = Files.createDirectories(Path.of(System.getenv("XDG_DATA_HOME"), "applications"));
		Path icon = apps.resolve("viewer.png");
		ImageLoader loader = new ImageLoader();
		// A 24-bit direct palette with red, green and blue masks lets the blank image be saved as
		// PNG.
		loader.data = new ImageData[] { new ImageData(16, 16, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF)) };
		loader.save(icon.toString(), SWT.IMAGE_PNG);
		Files.writeString(apps.resolve("garmedor-viewer.desktop"), "[Desktop Entry]\nType=Application\nName=GarmeDor Viewer\n"
				+ "Exec=true %f\nIcon=" + icon + "\nMimeType=text/plain;\n");
		Files.writeString(apps.resolve("mimeapps.list"), "[Default Applications]\ntext/plain=garmedor-viewer.desktop\n");
		Point size = new Point(16, 16);
		// Empty and unknown extensions give null; txt yields the entry's Name and an image on the
		// default display, and a second call returns the very same object.
		assertNull(FileUtil.getImageFromExtension("", size));
		assertNull(FileUtil.getImageFromExtension("zz-no-such-ext", size));
		FileUtil.ProgramInfo info = FileUtil.getImageFromExtension("txt", size);
		assertEquals("GarmeDor Viewer", info.name);
		assertSame(display, info.image.getDevice());
		assertSame(info, FileUtil.getImageFromExtension("txt", size));
	}

}
