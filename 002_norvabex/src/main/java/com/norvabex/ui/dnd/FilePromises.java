package com.norvabex.ui.dnd;

import com.norvabex.LibraryLoader;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;

import org.eclipse.swt.SWT;

/**
 * Receives promised files through the native library on the Cocoa platform. The native bridge
 * lists the pasteboard types that mark a promise and saves the promised files into a destination
 * folder, reporting each outcome to a {@link Sink}.
 *
 * <p>Everything degrades: on other platforms, or on a library without the file-promise
 * exports, {@link #isAvailable()} stays false.
 */
public final class FilePromises {

   /** Fallback reading list for probes that list no types. */
   private static final String[] FALLBACK_TYPES = {
      "com.apple.NSFilePromiseItemMetaData",
      "dyn.ah62d4rv4gu8yc6durvwwa3xmrvw1gkdusm1044pxqyuha2pxsvw0e55bsmwca7d3sbwu",
      "com.apple.pasteboard.promised-file-content-type" };

   private static final Logger LOG = LoggerFactory.getLogger(FilePromises.class);

   /** Receives one promised file's outcome. */
   public interface Sink {

      /**
       * @param result native result code
       * @param savedPath path of the saved file
       * @param platformError the platform's description of a failure
       */
      void delivered(int result, String savedPath, String platformError);

   }

   /**
    * Written before available is published, and read only after isAvailable() returned true, so it
    * is never null where it is read.
    */
   private static volatile String[] readableTypes;
   private static volatile Boolean available;

   private FilePromises() {
   }

   /** Whether the platform delivers file promises at all (only on Cocoa). */
   public static boolean isAvailable() {
      // The outcome of the first probe is cached, including false, so a failed probe is never
      // retried. Concurrent first calls may each probe, and each writes both fields.
      Boolean avail = available;
      if (avail == null) {
         avail = Boolean.FALSE;
         if ("cocoa".equals(SWT.getPlatform())) {
            String[] types = probe();
            if (types != null) {
               // An empty list from the bridge falls back to FALLBACK_TYPES. The clone keeps the
               // constant array from being handed out.
               readableTypes = types.length > 0 ? types : FALLBACK_TYPES.clone();
               avail = Boolean.TRUE;
            }
         }
         available = avail;
      }
      return avail;
   }

   /** The promise types to read the drag for, or empty when unavailable. */
   public static String[] readableTypes() {
      return isAvailable() ? readableTypes.clone() : new String[0];
   }

   /** Receives the promised files of the current drag into the given folder. */
   public static int receive(File destDir, Sink sink) {
      if (!isAvailable()) {
         // -1 means unavailable, whether known beforehand or found when the export is missing.
         return -1;
      }
      try {
         return nReceive(destDir.getAbsolutePath(), sink);
      } catch (UnsatisfiedLinkError ex) {
         // Library without the export: don't try again
         LOG.warn("File promises unavailable: " + ex);
         // Later isAvailable() calls return false without probing, so readableTypes() then returns
         // an empty array.
         available = Boolean.FALSE;
         return -1;
      }
   }

   /**
    * The first attempt does not load the library, in case it is already loaded. On a link failure
    * the library is loaded and the call retried once. A null result means unavailable, which is
    * distinct from an empty list.
    */
   private static String[] probe() {
      try {
         return readTypes();
      } catch (UnsatisfiedLinkError e) {
         LibraryLoader.loadLibrary("norvabex");
         try {
            return readTypes();
         } catch (UnsatisfiedLinkError ex) {
            LOG.warn("Native library has no file-promise receiver: " + ex);
            return null;
         }
      }
   }

   /** @return the reading list (empty lists resolved to defaults by the caller) */
   private static String[] readTypes() {
      String[] types = nReadableTypes();
      return types != null ? types : new String[0];
   }

   private static native String[] nReadableTypes();

   private static native int nReceive(String destination, Sink sink);

}
