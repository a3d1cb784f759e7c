package com.norvabex.io;

import com.norvabex.StringUtil;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <code>FilterInputStream</code> that can keep track of IO progress and allow actions to
 * be taken as it proceeds.
 * <p>
 */
public class ProgressMonitorInputStream extends FilterInputStream
{
	private final String name;
	private final ISyncProgressMonitor spm;
	private long total = 0;

	/**
	 * Constucts a progress monitored input stream.
	 * 
	 * @param name
	 *        human-readable name of the filtered input stream
	 * @param in
	 *        filtered input stream
	 * @param spm
	 *        progress monitor to report to
	 */
	public ProgressMonitorInputStream(String name, InputStream in, ISyncProgressMonitor spm)
	{
		// super(in) must be the first statement, so the null checks can only follow it.
		super(in);
		if (in == null)
		{
			throw new NullPointerException("input stream");
		}
		if (spm == null)
		{
			throw new NullPointerException("monitor");
		}
		// An empty name falls back to the stream's toString. toString returns it, and it appears
		// in the cancel message.
		this.name = StringUtil.isEmpty(name) ? in.toString() : name;
		this.spm = spm;
	}

	/**
	 * Gets the total bytes read from the associated input stream over the course of this
	 * <code>ProgressMonitorInputStream</code>'s life.
	 * 
	 * @return total bytes read from the filtered input stream
	 */
	public long getTotalBytes()
	{
		return total;
	}

	@Override
	public int read() throws IOException
	{
		int r = super.read();
		// A -1 at end of stream is not reported as progress.
		if (r >= 0)
		{
			report(1);
		}
		return r;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int r = super.read(b, off, len);
		// Reads of 0 bytes or -1 report nothing.
		if (r > 0)
		{
			report(r);
		}
		return r;
	}

	/**
	 * A hook for subclasses to implement. To see usage ideas, study this class' source.
	 * 
	 * @param bytes
	 *        number of bytes that were just read from the stream
	 * @throws CancelTransferException
	 *         if the operation should be canceled, ala
	 *         {@link ISyncProgressMonitor#bytesTransferred(int)}
	 * @see com.norvabex.interfaces.ISyncProgressMonitor#bytesTransferred(int)
	 */
	protected void report(int bytes) throws IOException
	{
		// The monitor is asked before total is updated, so on cancel the bytes just read are not
		// counted in getTotalBytes.
		boolean toContinue = spm.bytesTransferred(bytes);
		if (!toContinue)
		{
			throw new CancelTransferException("Cancel operation of " + toString());
		}

		total += bytes;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
