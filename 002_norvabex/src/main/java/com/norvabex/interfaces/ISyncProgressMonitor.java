package com.norvabex.interfaces;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Progress of a transfer of bytes and items, e.g. a file copy.
 */
public interface ISyncProgressMonitor extends IProgressMonitor {

  /** Whether the progress advances per byte or per item. */
  enum AdvanceBy {
    SIZE, COUNT
  }

  void beginTask(String name, long totalSize, int itemCount);

  /**
   * @return false when the transfer is to stop
   */
  boolean bytesTransferred(long bytes);

  void itemTransferred();

  void itemFailed(Throwable ex);

  AdvanceBy getAdvanceBy();

}
