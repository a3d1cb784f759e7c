/*
 * Static facade that picks one platform file-system implementation on first use and forwards each
 * operation to it. getFileSystem chooses fixed classes for Mac OS X and Windows, or else builds a
 * class name from the bundle name and the OS string and loads it by reflection, caching the
 * instance in a static field. Each public method calls getFileSystem first; most throw
 * UnsupportedOperationException when no implementation could be loaded, while the two query
 * methods answer false instead.
 */
package com.norvabex.io;

import com.norvabex.internal.io.IFileSystem;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * The OS-specific implementations of static operations which are not provided
 * by the <code>File</code> class.
 */
public final class FileExt
{
	/**
	 * The symbolic name of this OSGi bundle.
	 */
	private static final String BUNDLE_SYMBOLIC_NAME = "com.norvabex";

	/**
	 * The <code>IFileSystem</code> implementation specific to the platform on
	 * which this JVM is running.
	 */
	private static IFileSystem fileSystem;

	public static void addStorageListener(File file, IStorageListener listener)
	{
		IFileSystem fileSystem = getFileSystem();

		if (fileSystem == null)
			throw new UnsupportedOperationException("addStorageListener");
		else
			fileSystem.addStorageListener(file, listener);
	}

	private static IFileSystem getFileSystem()
	{
		// A failed lookup leaves the field null, so each later call repeats the class search and
		// reflection.
		if (fileSystem == null) {
			String os = Platform.getOS();
			Class clazz;

			if (Platform.OS_MACOSX.equals(os))
				clazz = com.norvabex.internal.io.macosx.FileSystem.class;
			else if (Platform.OS_WIN32.equals(os))
				clazz = com.norvabex.internal.io.win32.FileSystem.class;
			else {
				// For an OS string such as "linux" this builds
				// "com.norvabex.internal.io.linux.FileSystem".
				StringBuffer className = new StringBuffer();
				className.append(BUNDLE_SYMBOLIC_NAME);
				className.append(".internal.io.");
				className.append(os);
				className.append(".FileSystem");
				try {
					clazz = Class.forName(className.toString());
				} catch (ClassNotFoundException t) {
					// A missing class is read as no support for this OS, not as an error.
					clazz = null;
				}
			}
			if (clazz != null)
				try {
					// Needs an accessible no-argument constructor; access or instantiation
					// failures are swallowed and leave the field null.
					fileSystem = (IFileSystem)clazz.newInstance();
				} catch (IllegalAccessException t) {
				} catch (InstantiationException t) {
				}
		}
		return fileSystem;
	}

	/**
	 * Passes false for resolveSymbolicLink, so callers cannot ask for link resolution through this
	 * method.
	 */
	public static int getUnixMode(File file)
	{
		IFileSystem fileSystem = getFileSystem();

		if (fileSystem == null)
			throw new UnsupportedOperationException("getUnixMode");
		else
			return fileSystem.getUnixMode(file, false);
	}

	/**
	 * Judged only by whether an implementation loaded, not by whether it can really trash files.
	 */
	public static boolean isMoveToTrashSupported()
	{
		return getFileSystem() != null;
	}

	public static boolean isSymbolicLink(File file)
	{
		IFileSystem fileSystem = getFileSystem();

		if (fileSystem == null)
			throw new UnsupportedOperationException("isSymbolicLink");
		else
			return fileSystem.isSymbolicLink(file);
	}

	public static boolean moveToTrash(File file, boolean ifUnsupportedThenDelete)
	{
		IFileSystem fileSystem = getFileSystem();
		// The result ends up true only if the implementation moved the file, or if there is no
		// implementation, the flag is set and File.delete succeeds; a false delete result is
		// returned, other failures throw.
		boolean moveToTrash = false;

		if (fileSystem != null)
			moveToTrash = fileSystem.moveToTrash(file);
		// Only a missing trash leads to a delete; a failed move to the trash keeps the file.
		if (!moveToTrash)
			if (ifUnsupportedThenDelete && fileSystem == null)
				moveToTrash = file.delete();
			else
				throw new UnsupportedOperationException("moveToTrash");
		return moveToTrash;
	}

	public static byte[] readSymbolicLink(String symbolicLink)
	{
		IFileSystem fileSystem = getFileSystem();

		if (fileSystem == null)
			throw new UnsupportedOperationException("readSymbolicLink");
		else
			return fileSystem.readSymbolicLink(symbolicLink);
	}

	public static void removeStorageListener(File file, IStorageListener listener)
	{
		IFileSystem fileSystem = getFileSystem();

		if (fileSystem == null)
			throw new UnsupportedOperationException("removeStorageListener");
		else
			fileSystem.removeStorageListener(file, listener);
	}

	public static void setUnixMode(File file, int unixMode)
	{
		IFileSystem fileSystem = getFileSystem();

		if (fileSystem == null)
			throw new UnsupportedOperationException("setUnixMode");
		else
			fileSystem.setUnixMode(file, unixMode);
	}

	public static boolean unixModeIsSupported()
	{
		IFileSystem fileSystem = getFileSystem();

		// Short-circuit keeps a missing implementation from being called and reports false instead
		// of throwing.
		return (fileSystem != null) && fileSystem.unixModeIsSupported();
	}

	/**
	 * Prevents the creation of <code>FileExt</code> instances.
	 */
	private FileExt()
	{
	}
}
