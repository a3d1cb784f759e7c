/*
 * Picks one IFileSystem when the class is first initialized and hands it out through fileSystem().
 * The OS name comes from the running Platform, or else from the "os.name" property. That name is
 * used to load a matching FileSystem class by reflection. If the class is missing or cannot be
 * built, DefaultFileSystem is used instead.
 */
package com.norvabex.io;

import org.eclipse.core.runtime.Platform;

/**
 * Provides the IO services.
 *
 */
public final class IO {

    private static final IFileSystem fileSystem;

    /**
     * False only when the detected OS is win32; it is package-private, for use by code in the same
     * package.
     */
    static final boolean SUPPORT_EX_PERMISSION;

    static {
        final String os;

        if (Platform.isRunning()) {
            os = Platform.getOS();
        } else {
            // Matching is by lowercase prefix; for example, "Mac OS X" becomes "mac os x", starts
            // with "mac" and maps to OS_MACOSX.
            final String prop = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
            if (prop.startsWith("win")) { //$NON-NLS-1$
                os = Platform.OS_WIN32;
            } else if (prop.startsWith("lin")) { //$NON-NLS-1$
                os = Platform.OS_LINUX;
            } else if (prop.startsWith("mac")) { //$NON-NLS-1$
                os = Platform.OS_MACOSX;
            } else {
                System.err.println("Unknown OS: " + prop);
                os = Platform.OS_UNKNOWN;
            }
        }

        SUPPORT_EX_PERMISSION = !os.equals(Platform.OS_WIN32);

        IFileSystem fs = null;

        // "linux", for example, loads com.norvabex.internal.io.linux.FileSystem. Windows uses the
        // package without an OS segment.
        String className = "com.norvabex.internal.io." + os + ".FileSystem"; //$NON-NLS-1$ //$NON-NLS-2$
        if (Platform.OS_WIN32.equals(os)) {
        	className = "com.norvabex.internal.io.FileSystem"; //$NON-NLS-1$
        }

        Class<?>	clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (final ClassNotFoundException x) {
        	System.err.println("No " + className + ", using DefaultFileSystem."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (clazz != null) {
            try {
                // This needs an accessible no-argument constructor. Any Throwable, including a
                // ClassCastException for a class that is not an IFileSystem, is printed, and the
                // code falls back to the default.
                fs = (IFileSystem) clazz.newInstance();
            } catch (final Throwable ex) {
            	System.err.println(ex);
            }
        }

        // Use default container if we could not load a native provider
        if (fs == null) {
            fs = DefaultFileSystem.getInstance();
        }

        fileSystem = fs;
    }

    public static IFileSystem fileSystem() {
        return fileSystem;
    }

    /**
     * Constructor.
     */
    private IO() {
        super();
    }
}
