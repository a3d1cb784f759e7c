package com.norvabex.io;

/** A caller's monitor: counts bytes, items and work, and stops once {@code stopAt} bytes are reached. */
class CountingMonitor extends NullSyncProgressMonitor {
	long bytes, calls, stopAt = Long.MAX_VALUE;
	int items, worked;

	@Override
	public boolean bytesTransferred(long n) {
		bytes += n;
		calls++;
		return bytes < stopAt;
	}

	@Override
	public void itemTransferred() {
		items++;
	}

	@Override
	public void worked(int work) {
		worked += work;
	}
}
