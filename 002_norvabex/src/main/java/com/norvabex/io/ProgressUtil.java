package com.norvabex.io;

import java.io.InterruptedIOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility class for <code>IProgressMonitor</code>.
 * <p>
 */
public final class ProgressUtil
{
	/*
	 * Disables constructor for utility class.
	 */
	private ProgressUtil()
	{
	}

	/**
	 * Convenient routine to cancel an operation with a monitor.
	 * 
	 * @param pm
	 *        monitor to check for cancelation
	 * @throws InterruptedIOException
	 *         when the operation associated with the monitor has been canceled
	 */
	public static final void checkCancel(IProgressMonitor pm) throws InterruptedIOException
	{
		// A null monitor never cancels. InterruptedIOException lets a cancel travel through
		// existing IOException handling.
		if (pm != null && pm.isCanceled())
		{
			throw new InterruptedIOException();
		}
	}

}
