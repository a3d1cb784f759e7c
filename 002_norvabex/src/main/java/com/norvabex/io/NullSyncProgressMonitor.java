/*
 * A do-nothing ISyncProgressMonitor built on Eclipse's NullProgressMonitor, for running a transfer
 * with no one watching.
 */
package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A monitor that reports nothing and never stops the transfer.
 */
public class NullSyncProgressMonitor extends NullProgressMonitor implements ISyncProgressMonitor {

	@Override
	public void beginTask(String name, long totalSize, int itemCount) {
	}

	@Override
	public boolean bytesTransferred(long bytes) {
		// Always true, since false would tell the transfer to stop.
		return true;
	}

	@Override
	public void itemTransferred() {
	}

	@Override
	public void itemFailed(Throwable ex) {
	}

	@Override
	public AdvanceBy getAdvanceBy() {
		// Claims per-byte progress, though no progress is reported anyway.
		return AdvanceBy.SIZE;
	}

}
