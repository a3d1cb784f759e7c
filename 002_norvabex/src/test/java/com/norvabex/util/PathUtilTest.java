/*
 * Checks PathUtil's normalising of paths, whether given as a Path or a String, and its conversion
 * of a set of paths to Eclipse IPaths.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;

class PathUtilTest {

	@Test
	void canonizeAndConvertToEclipsePaths() {
		Path cwd = Paths.get("").toAbsolutePath();
		// canonize resolves a relative path against the working directory and drops "..": a/../b
		// becomes cwd/b.
		assertEquals(cwd.resolve("b"), PathUtil.canonize(Paths.get("a/../b")));
		// The String form removes "." and "y/..": /x/./y/../z becomes /x/z.
		assertEquals(Paths.get("/x/z"), PathUtil.getCanonical("/x/./y/../z"));
		// A LinkedHashSet keeps insertion order, so paths[0] is /x/y; each path keeps whether it
		// was absolute.
		IPath[] paths = PathUtil.toEclipsePaths(new LinkedHashSet<>(List.of(Paths.get("/x/y"), Paths.get("c/d"))));
		assertEquals(List.of("/x/y", "c/d"), Arrays.stream(paths).map(IPath::toString).toList());
		assertTrue(paths[0].isAbsolute());
		assertFalse(paths[1].isAbsolute());
	}

}
