package com.norvabex.interfaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * A destination file that takes its content from a stream.
 */
public interface ICopyFrom {

  /**
   * @return the number of bytes copied
   */
  long copyFrom(InputStream in, String name, String mimeType, long lastModifiedTime, ISyncProgressMonitor spm)
      throws IOException;

}
