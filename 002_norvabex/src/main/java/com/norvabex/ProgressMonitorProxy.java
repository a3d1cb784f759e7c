/*
 * Wraps an IProgressMonitor so that calls from any thread reach it on the SWT display thread of a
 * given control, and does nothing once that control is disposed. Most methods call the wrapped
 * monitor directly when already on the display thread. Otherwise they go through syncExec and
 * check for disposal again inside. beginTask also starts a repeating 200 ms display timer that
 * sets the shared canReport flag. canReport() clears that flag when it reads it, so subTask calls
 * are thinned to about one per timer tick.
 */
package com.norvabex;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ProgressMonitorProxy implements IProgressMonitor {
	/**
	 * Not read in this class; the subclass multiplies progress fractions by it before calling
	 * worked.
	 */
	protected int REPORT_COUNT = 100;
	/**
	 * Volatile because the timer sets it on the display thread while worker threads read it; it
	 * starts true so the first report passes before the timer first fires.
	 */
	private volatile boolean canReport = true;

	protected final Control control;
	protected final Display display;
	protected final IProgressMonitor pm;
	
	public static interface ITimeIndicator {
		void showTime(String timeString);
	}



	public ProgressMonitorProxy(Control control, IProgressMonitor pm) {
		super();
		// Checked before the display is fetched from control, so a null fails with a named
		// exception.
		if (control == null) {
			throw new NullPointerException("control");
		}
		if (pm == null) {
			throw new NullPointerException("pm");
		}
		this.control = control;
		this.display = control.getDisplay();
		this.pm = pm;
	}


	public void beginTask(final String name, final int totalWork)  {
		if (name == null) {
			throw new IllegalArgumentException("name");
		}
		// Always uses syncExec, which SWT runs at once when the caller is already the display
		// thread; the timer is started only if the control is still alive.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				if (!control.isDisposed()) {
					pm.beginTask(name, totalWork);
					startReportTimer();
				}
			}
		});
	}
	
	/**
	 * Test-and-clear under the lock, so among concurrent callers only one gets true per timer
	 * reset.
	 */
	protected synchronized boolean canReport() {
		if (canReport) {
			canReport = false;
			return true;
		} else {
			return false;
		}
	}

	public void done() {
		if (control.isDisposed()) {
			return;
		}
		// Calling directly on the display thread avoids the syncExec round trip.
		if (Thread.currentThread().equals(display.getThread())) {
			pm.done();
		} else {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (!control.isDisposed()) {
						pm.done();
					}
				}
			});
		}
	}

	public void internalWorked(final double work) {
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				if (!control.isDisposed()) {
					pm.internalWorked(work);
				}
			}
		});
	}

	public boolean isCanceled() {
		// Does not need to be executed in the UI thread
		return pm.isCanceled();
	}

	public void setCanceled(final boolean canceled)
	{
		if (control.isDisposed()) {
			return;
		}
		if (Thread.currentThread().equals(display.getThread())) {
			pm.setCanceled(canceled);
		} else {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (!control.isDisposed()) {
						pm.setCanceled(canceled);
					}
				}
			});
		}
	}

	public void setTaskName(final String name)
	{
		if (control.isDisposed()) {
			return;
		}
		if (Thread.currentThread().equals(display.getThread())) {
			pm.setTaskName(name);
		} else {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (!control.isDisposed()) {
						pm.setTaskName(name);
					}
				}
			});
		}
	}

	/**
	 * The runnable re-arms itself every 200 ms until the control is disposed; each beginTask
	 * starts a further chain.
	 */
	private void startReportTimer() {
		final Runnable timerTask = new Runnable() {
			@Override
			public void run() {
				if (control.isDisposed()) {
					return;
				}
				canReport = true;
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, timerTask);
	}

	public void subTask(final String name)
	{
		// The flag is consumed before the disposal check, so a throttled call is dropped rather
		// than queued.
		if (!canReport()) {
			return;
		}
		if (control.isDisposed()) {
			return;
		}
		if (Thread.currentThread().equals(display.getThread())) {
			pm.subTask(name);
		} else {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (!control.isDisposed()) {
						pm.subTask(name);
					}
				}
			});
		}
	}


	public void worked(final int worked)
	{
		if (control.isDisposed()) {
			return;
		}

		if (Thread.currentThread().equals(display.getThread())) {
			pm.worked(worked);
		} else {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					if (!control.isDisposed()) {
						pm.worked(worked);
					}
				}
			});
		}
	}

}
