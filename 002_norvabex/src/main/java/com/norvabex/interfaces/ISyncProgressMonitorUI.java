package com.norvabex.interfaces;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The UI side of a transfer's progress; the program's UI implements it.
 */
public interface ISyncProgressMonitorUI extends IProgressMonitor {

  void totalItems(int count);

  void totalSize(long size);

  void remainingTime(long time);

  void remainingSize(long size);

  void remainingItems(int count);

  void speed(long speed);

}
