package com.norvabex.io;

/** A caller's monitor: keeps the total it is told, counts bytes, items and work, and stops once {@code stopAt} bytes are reached. */
public class CountingMonitor extends NullSyncProgressMonitor {
	public long total = -1, bytes, calls, stopAt = Long.MAX_VALUE;
	public int items, worked;

	@Override
	public void beginTask(String name, long totalSize, int itemCount) {
		total = totalSize;
	}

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
