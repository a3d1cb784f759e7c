package com.norvabex.util.logging;

import java.io.File;
import java.io.IOException;

/**
 * Log handler which extends from FileHandler to ensure UTF-8 encoding of the logged messages.
 */
final class FileHandler extends java.util.logging.FileHandler {

   /**
    * Create appending handler with specified limit in bytes and file count.
    * @param f target file
    * @param limit new file when exceeds certain size
    * @param fileCount rolling "...0...N"
    * @throws IOException IO failure
    * @throws SecurityException
    */
   public FileHandler(File f, int limit, int fileCount) throws IOException, SecurityException {
      // true appends to an existing file. With fileCount 2 and no "%g" in the path,
      // java.util.logging names the files "dw.log.0" and "dw.log.1".
      super(f.getPath(), limit, fileCount, true);
   }

   @Override
   public String getEncoding() {
      // The reported encoding is fixed, whatever the logging configuration says.
      return "UTF-8";
   }

}
