package com.norvabex.io;

import com.norvabex.StringUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Utility methods for working with the file system.
 * <p>
 */
public final class FileUtil
{

	// Image and name of the program associated with a file extension.
	public static class ProgramInfo
	{
		public final Image image;
		public final String name;

		public ProgramInfo(Image image, String name)
		{
			this.image = image;
			this.name = name;
		}
	}

	// Image cache that holds the program info associated with an extension as value and
	// the extension as key.
	private static Map<String, ProgramInfo> imgCache = new HashMap<String, ProgramInfo>();
	private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * Convenience method to check if file is absolute and exists on system
	 * 
	 * @param file
	 * @return true if the passed in file is absolute and exists on the system else false
	 */
	public static boolean absolutelyExists(final File file)
	{
		// Null returns false. A relative path is rejected even if it exists relative to the
		// current directory.
		return file != null && file.isAbsolute() && file.exists();
	}

	/**
	 * Convenience method to check if a given String pathname is absolute and exists on
	 * system.
	 * 
	 * @param pathname
	 * @return true if the passed in pathname is absolute and exists on the system else
	 *         false
	 */
	public static boolean absolutelyExists(final String pathname)
	{
		return!StringUtil.isEmpty(pathname) && absolutelyExists(new File(pathname));
	}

	/**
	 * Assign the correct slashes for the operating system
	 * @param pathname
	 *        path name
	 * @return The path name with OS specific slashes
	 */
	public static String defaultSlashes(String pathname)
	{
		if (StringUtil.isEmpty(pathname))
		{
			return "";
		}

		// Both separator kinds become File.separatorChar: on Windows "a/b" turns into "a\b", and
		// elsewhere "a\b" turns into "a/b". Null or empty input gives "".
		return pathname.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * Extracts the extension from passed in pathname.
	 * 
	 * @param pathname
	 * @return String with the extension if any. It returns an empty string if the pathname
	 *         doesn't end with a file extension.
	 */
	public static String getExtension(final String pathname)
	{
		if (StringUtil.isEmpty(pathname))
		{
			return "";
		}

		// Only the text after the last dot counts: "archive.tar.gz" gives "gz", and "file." gives
		// "".
		final int lastDotIx = pathname.lastIndexOf('.');

		if (lastDotIx > -1)
		{
			final String ext = pathname.substring(lastDotIx + 1);
			// A dot in a directory name is not an extension: "dir.d/file" gives "" when '/' is the
			// separator. Only File.separatorChar is checked here.
			if (ext.indexOf(File.separatorChar) == -1)
			{
				return ext;
			}
		}

		return "";
	}

	/**
	 * Extract the file name from a full path which may or may not have a file extension
	 * on the end.
	 * 
	 * @param pathname
	 * @return The file name (no path, with file extension)
	 */
	public static String getFileName(String pathname)
	{
		return getFileName(pathname, true);
	}

	/**
	 * Extract the file name from a full path whether or not to include the file extension
	 * 
	 * @param pathname
	 *        path
	 * @param extension
	 *        true if file extension to include
	 * @return The file name (no path; file extension only if requested)
	 */
	public static String getFileName(String pathname, boolean extension)
	{
		// A null pathname is returned as null.
		if (pathname != null)
		{
			// strip any trailing path separators (so dir/subdir/ returns subdir instead of "")
			pathname = FileUtil.stripTrailingPathSeparators(pathname);
			// Both '/' and '\' count as separators on every OS. Without either, the name is kept
			// whole.
			int lastSeparatorIx = Math.max(pathname.lastIndexOf('/'), pathname.lastIndexOf('\\'));
			if (0 <= lastSeparatorIx && lastSeparatorIx < pathname.length())
			{
				pathname = pathname.substring(lastSeparatorIx + 1);
			}
			if (!extension)
			{
				// strip extension
				int pos = pathname.lastIndexOf('.');
				if (-1 < pos)
				{
					pathname = pathname.substring(0, pos);
				}
			}
		}
		return pathname;
	}

	/**
	 * Get the image associated with an extension
	 * 
	 * @param extension
	 * @param imgSize
	 * @return The program info associated with the extension, or null if none. Results
	 *         are cached per extension.
	 */
	public static ProgramInfo getImageFromExtension(String extension, Point imgSize)
	{
		// Null or empty extensions are neither looked up nor cached.
		if (StringUtil.isEmpty(extension))
		{
			return null;
		}

		// Check if image for extension is already in the cache
		if (imgCache.containsKey(extension))
		{
			return imgCache.get(extension);
		}

		ProgramInfo progInfo = null;

		Program program = Program.findProgram(extension);

		if (program != null)
		{
			ImageData imageData = program.getImageData();

			if (imageData != null)
			{
				// Display.getCurrent() is non-null only on a UI thread. Cached Images are never
				// disposed by this class.
				progInfo = new ProgramInfo(new Image(Display.getCurrent(), imageData), program.getName());
			}
		}

		// Null results are cached too, so an extension without a program is only looked up once.
		imgCache.put(extension, progInfo);

		return progInfo;
	}

	/**
	 * Gets the path stem.
	 * 
	 * @param pathname
	 *        path
	 * @return The stem of pathname. All of the pathname up to (but not including) the file
	 *         name
	 * @see #getFileName(String)
	 */
	public static String getPathStem(final String pathname)
	{
		String path = pathname;
		if (path != null)
		{
			int lastSeparatorIx = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
			// The stem keeps its trailing separator: "a/b/c.txt" gives "a/b/". A path without a
			// separator, or one already ending in a separator, comes back unchanged.
			if (0 <= lastSeparatorIx && lastSeparatorIx + 1 < path.length())
			{
				path = path.substring(0, lastSeparatorIx + 1);
			}
		}
		return path;
	}

	/**
	 * Replaces the extension.
	 * 
	 * @param name
	 *        path
	 * @param extension
	 *        text extension without dot, for example: "txt"
	 * @return The path with the last file extension replaced by given extension. If no
	 *         extension has been found it just returns the input pathname
	 */
	public static String replaceExtension(final String name, final String extension)
	{
		final String oldExtension = getExtension(name);
		if (!StringUtil.isEmpty(oldExtension))
		{
			// The found extension sits at the end, so lastIndexOf locates it there. The dot is
			// kept: replaceExtension("a.txt", "md") gives "a.md". Null or extensionless names come
			// back as given.
			return name.substring(0, name.lastIndexOf(oldExtension)) + extension;
		}
		return name;
	}

	/**
	 * Resolves leading '~' or "~/" to the user.home directory, by virtue where possible of
	 * example/actual on this filesystem. This method is similar to
	 * {@link #resolvePath(String, String) resolvePath} but provided as a separate and
	 * sometimes more appropriate method.
	 *
	 * @param arg path name
	 * @return arg with leading '~' or "~/" replaced with user home
	 */
	public static String expandHome(String arg)
	{
		return expandHome(arg, null);
	}

	/**
	 * Like {@link #expandHome(String)}, but with a working directory that may be
	 * used to evaluate where the path "~/&lt;arg&gt;" is most likely to resolve.
	 * It expands arg only when it resolves neither on this filesystem
	 * nor against this directory.
	 *
	 * @param arg path name
	 * @param workingDir working directory, or null when not available
	 * @return arg with leading '~' or "~/" replaced with user home
	 */
	public static String expandHome(String arg, String workingDir)
	{
		if (!needsHomeExpansion(arg, isWindows()))
		{
			return arg;
		}
		// A path that exists literally, relative to the current directory or to workingDir, is
		// left alone, so a real directory named "~" wins over the home directory.
		if (new File(arg).exists()
				|| (!StringUtil.isEmpty(workingDir) && new File(workingDir, arg).exists()))
		{
			return arg;
		}
		return expandHome(arg, System.getProperty("user.home"), false);
	}

	/**
	 * Resolves leading '~' or "~/" to the given home directory.
	 *
	 * @param arg path name
	 * @param home home directory, or null to perform no expansion
	 * @param windows true if resolving for a Windows file system
	 * @return arg with leading '~' replaced with home
	 */
	public static String expandHome(final String arg, final String home, final boolean windows)
	{
		if (!needsHomeExpansion(arg, windows) || StringUtil.isEmpty(home))
		{
			return arg;
		}
		else if (arg.length() == 1)
		{
			return home;
		}
		// Skip the "~/" prefix: "~/" gives home, and "~/docs" gives home + separator + "docs".
		final String rest = arg.substring(2);
		if (rest.isEmpty())
		{
			return home;
		}
		else
		{
			return new File(home, rest).getPath();
		}
	}

	private static boolean needsHomeExpansion(final String arg, final boolean windows)
	{
		// Only "~" or "~/..." is expanded, and never for Windows. "~user/x" is left as is.
		return !windows && arg != null && !arg.isEmpty() && arg.charAt(0) == '~'
				&& (arg.length() == 1 || arg.charAt(1) == '/');
	}

	// convenience method
	private static boolean isWindows()
	{
		// The OS is detected as Windows by its separator character.
		return File.separatorChar == '\\';
	}

	/**
	 * Resolves abstract pathname (possible relative from current directory) to absolute
	 * path for this OS platform. Note that a given File abstract pathname will
	 * unlikely result in path that is same as original if given a full or partially
	 * relative path, so before the changing the path the caller should compare this
	 * result against what was input.
	 *
	 * @param arg abstract pathname
	 * @param workingDir working directory, or null
	 * @return absolute path string
	 * @throws NullPointerException if arg null
	 */
	public static String resolvePath(String arg, String workingDir)
	{
		if (arg == null)
		{
			throw new NullPointerException("arg");
		}
		if (arg.isEmpty())
		{
			return arg;
		}

		String oldArg = null;
		// oldArg is kept only when info logging is on, and the final log check needs that same
		// condition.
		if (LOG.isInfoEnabled())
		{
			oldArg = arg;
		}

		// Possible remote path scheme
		if (!VfsUtil.hasVfsScheme(arg))
		{
			// System path
			arg = expandHome(arg, workingDir);
			File file = new File(arg).getAbsoluteFile();
			// A path that doesn't exist is retried relative to a working directory before giving
			// up.
			if (!file.exists())
			{
				// use work dir if available
				if (StringUtil.isEmpty(workingDir) || !new File(workingDir).getAbsoluteFile().exists())
				{
					// If workingDir is empty or doesn't exist, fall back to the PWD environment
					// variable.
					workingDir = StringUtil.makeSafe(System.getenv().get("PWD"));
				}
				if (!StringUtil.isEmpty(workingDir))
				{
					file = new File(workingDir, arg);
				}
				if (file.exists())
				{
					arg = file.getPath();
				}
				else
				{
					// An unresolvable path is returned with home expansion applied but not made
					// absolute.
					String msg = NLS.bind("''{0}'' cannot be resolved.", arg);
					LOG.info(msg);
				}
			}
			else
			{
				// Resolve any possible "../" etc.
				String strFile = file.toString();
				// An existing path is replaced by its absolute form.
				if (!arg.equals(strFile))
				{
					arg = strFile;
				}
			}
		}

		if (LOG.isInfoEnabled() && !arg.equals(oldArg))
		{
			String msg = "RESOLVED: " + oldArg + "   AS: " + arg;
			LOG.info(msg);
		}

		return arg;
	}

	/**
	 * Convenience routine to strip trailing path separators.
	 * 
	 * @param path path to strip
	 * @return path without trailing path separators
	 */
	public static String stripTrailingPathSeparators(String path)
	{
		// Strips every trailing '/' and '\': "a/b//" gives "a/b", and "/" gives "". A null path
		// throws NullPointerException.
		int lastSeparatorIx = path.length();
		int endIx = lastSeparatorIx - 1;
		while (endIx >= 0)
		{
			char ch = path.charAt(endIx);
			if (ch == '/' || ch == '\\')
			{
				lastSeparatorIx = endIx;
				endIx--;
				continue;
			}
			break;
		}
		return path.substring(0, lastSeparatorIx);
	}

	/*
	 * Constructor to disable instantiation.
	 */
	private FileUtil()
	{
	}
}
