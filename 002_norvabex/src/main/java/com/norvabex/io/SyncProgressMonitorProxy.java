/*
 * Turns file-transfer events into throttled progress updates for an ISyncProgressMonitorUI,
 * counting either bytes or items. beginTask(name, size, count) must come first: it picks the mode,
 * resets the counters and sends the totals. bytesTransferred and itemTransferred then update the
 * counters and call worked. worked turns them into remaining time, size, items and speed.
 */
package com.norvabex.io;

import com.norvabex.ProgressMonitorProxy;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.interfaces.ISyncProgressMonitorUI;

import org.eclipse.swt.widgets.Control;

public class SyncProgressMonitorProxy extends ProgressMonitorProxy implements ISyncProgressMonitor { 
	private long speed;
	private long startTime;
	private double elapsedTime;

	private int totalCount;
	private long totalSize;

	private int itemsDone;
	private long bytesDone;
	
	private AdvanceBy advanceBy = AdvanceBy.SIZE;

	private int counter;

	public SyncProgressMonitorProxy(Control control, ISyncProgressMonitorUI pm) {
		super(control, pm);
	}


	public void beginTask(final String name, int totalWork)  {
		// The int overload only asserts; callers must use the three-argument form.
		assert false; // use beginTask(name, size, count);
	}

	public void beginTask(final String name, final long totalSize, final int count)  {
		int totalWork = 0;
		// More than 100 items advances by count, e.g. 150 items gives totalWork 150; 10 items of
		// 5000 bytes advances by size with totalWork 5000.
		if (count > 100) {
			advanceBy = AdvanceBy.COUNT;
			totalWork = count;
		} else {
			advanceBy = AdvanceBy.SIZE;
			totalWork = (int)totalSize;
		}
		if (totalWork == 0)
			totalWork = 1;
		super.beginTask(name, totalWork);
		bytesDone = 0;
		itemsDone = 0;
		startTime = System.currentTimeMillis();
		elapsedTime = 1.0f;
		speed = 0;
		totalCount = count;
		// Kept at least 1 because bytesTransferred divides by it.
		this.totalSize = totalSize == 0 ? 1 : totalSize;
		final ISyncProgressMonitorUI pmUI = (ISyncProgressMonitorUI) pm;
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				if (!control.isDisposed()) {
					pmUI.totalItems(count);
					pmUI.totalSize(totalSize);
				}
			}
		});
		counter = 0;
	}


	@Override
	public boolean bytesTransferred(long bytes) {
		assert bytes >= 0;
		bytesDone += bytes;
		// Rounded up to whole seconds, at least one, so 1500 ms gives 2 and 4000 bytes give a speed
		// of 2000.
		elapsedTime = Math.max(1.0, Math.ceil((System.currentTimeMillis() - startTime) / 1000.0));
		speed = (long) (bytesDone / elapsedTime);
		if (this.advanceBy == AdvanceBy.SIZE) {
			// With REPORT_COUNT 100, 2500 of 10000 bytes passes 25.
			this.worked((int) (bytesDone * REPORT_COUNT / totalSize));
		}
		// Returns false once canceled so the caller can stop the transfer.
		return !isCanceled();
	}


	@Override
	public AdvanceBy getAdvanceBy() {
		return advanceBy;
	}


	@Override
	public void itemFailed(Throwable e) {
	}


	@Override
	public void itemTransferred() {
		itemsDone++;
		assert itemsDone >= 0 && itemsDone <= totalCount;
		if (this.advanceBy == AdvanceBy.COUNT) {
			// E.g. 3 of 12 items gives 25; count mode implies totalCount above 100, so it is never
			// zero.
			this.worked(itemsDone * REPORT_COUNT / totalCount);
		}
	}

	private long totalWork() {
		return this.advanceBy == AdvanceBy.SIZE ? this.totalSize : this.totalCount;
	}


	@Override
	public void worked(final int worked)
	{
		assert worked >= 0;
		final long done = this.advanceBy == AdvanceBy.SIZE ? bytesDone : itemsDone;
		final long totalWork = totalWork();
		// Shares the base-class throttle, so most calls return here without any UI update.
		if (!canReport() || control.isDisposed()) {
			return;
		}
		final ISyncProgressMonitorUI pmUI = (ISyncProgressMonitorUI)pm;

		// Milliseconds here, unlike the whole seconds set by bytesTransferred.
		elapsedTime = System.currentTimeMillis() - startTime;

		// Projects total time from the rate so far: 4000 ms for 2500 of 10000 gives 16000 ms,
		// minus 4000 is 12000 ms, i.e. 12 seconds.
		final long remainingTime = (long) (((long)(elapsedTime * totalWork / Math.max(done, 1)) - elapsedTime) / 1000.0);
		if (Thread.currentThread().equals(display.getThread())) {
			// On the display thread only remaining time and worked are sent; the other path also
			// sends size, items and speed.
			pmUI.remainingTime(remainingTime);
			pmUI.worked(worked);
		} else {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (!control.isDisposed()) {
						assert remainingTime >= 0;
						pmUI.remainingTime(Math.abs(remainingTime));
						pmUI.remainingSize(Math.abs(totalSize - bytesDone));
						assert itemsDone >= 0 && itemsDone <= totalCount;
						pmUI.remainingItems(Math.abs(totalCount - itemsDone));
						assert speed >= 0;
						// Speed is shown only every fifth update, to steady the displayed value.
						if (counter % 5 == 0) {
							pmUI.speed(Math.abs(speed));
						}
						counter++;
						pmUI.worked(worked);
					}
				}
			});
		}
	}

}
