/*
 * Path helpers. canonize makes a path absolute against the working directory and then removes "."
 * and ".." lexically, without touching the file system; for example, "a/../b" in /home becomes
 * /home/b. toEclipsePaths keeps the set's iteration order and rejects null elements.
 */
package com.norvabex.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/** Helper methods related to {@link Path}. */
public final class PathUtil {

	private PathUtil() {
		// utility class
	}

	public static final Path canonize(Path path) {
		Checker.notNull(path, "path");

		Path out = path.toAbsolutePath();
		out = out.normalize();
		return out;
	}

	public static final Path getCanonical(String strPath) {
		Checker.notNull(strPath, "strPath");
		return canonize(Paths.get(strPath));
	}


	public static final IPath[] toEclipsePaths(Set<Path> paths) {
		Checker.notNull(paths, "paths");

		IPath[] eclipsePaths = new IPath[paths.size()];
		int i = 0;
		for (Path path : paths) {
			Checker.notNull(path, "path");
			eclipsePaths[i++] = org.eclipse.core.runtime.Path.fromOSString(path.toString());
		}

		return eclipsePaths;
	}


}
