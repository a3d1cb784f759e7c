package com.norvabex;

import com.norvabex.internal.util.NativeLibraries;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.Platform;

public class LibraryLoader {
    private static final Logger LOG = LoggerFactory.getLogger(LibraryLoader.class);
    
    // Invoked when a native load fails
    private static volatile Runnable loadFailureHandler;
    
    /**
     * A later call replaces the handler; null disables the callback.
     */
    public static void setLoadFailureHandler(Runnable handler) {
        loadFailureHandler = handler;
    }

    /**
     * @return Status information from loading a native library. 
     */
    public static final LibLoadResult loadLibrary(String library) {
        // Inside the platform the library is resolved through host bundles; otherwise
        // System.loadLibrary searches java.library.path.
        try {
            if (Platform.isRunning()) {
                loadFromHosts(library);
            } else {
                System.loadLibrary(library);
            }
            
            return LibLoadResult.SUCCESS;

        } catch (UnsatisfiedLinkError | RuntimeException ex) {
            // mapLibraryName shows the platform file name, e.g. "norvabex" becomes "norvabex.dll"
            // on Windows or "libnorvabex.so" on Linux.
            LOG.error("Couldn't load " + System.mapLibraryName(library) + " : " + ex);

            // Read once so a concurrent reset cannot null the field between the check and the
            // call.
            Runnable handler = loadFailureHandler; 
            if (handler != null) {
                try {
                    handler.run();
                } catch (Throwable t) {
                    // Handler failures are only logged, so the caller still receives FAILURE.
                    LOG.error("Load failure handler threw", t);
                }
            }

            return LibLoadResult.FAILURE;
        }
    }

    private static void loadFromHosts(String library) {
        switch (library) {
            case "norvabex":
                // platform-layer core, loaded from the core host
                NativeLibraries.loadFromHosts("norvabex", "com.norvabex");
                break;
            case "deltopiaui":
                // platform-layer UI, loaded from the UI host or the core host
                NativeLibraries.loadFromHosts("deltopiaui", "com.norvabex.ui", "com.norvabex");
                break;
            default:
                // any other library is taken via the core host
                NativeLibraries.loadFromHosts(library, "com.norvabex");
                break;
        }
    }
}
