package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Utility for many generic IO stream situations.
 * <p>
 */
public final class StreamUtil
{
	private static final Logger LOG = LoggerFactory.getLogger(StreamUtil.class);

	/**
	 * Disables constructor instantiation.
	 */
	private StreamUtil()
	{
	}

	/**
	 * Brute force type of closing resolution when close can be executed without error.
	 * 
	 * @param closeable
	 *        IO closing device, may be null
	 */
	public static final void closeSilently(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException ex)
			{
				// os level may complain, so hide whinings
				if (LOG.isInfoEnabled())
				{
					// detailed report for the level we expect to not see this often
					LOG.info("Cannot close " + closeable, ex); //$NON-NLS-1$
				}
				else
				{
					LOG.info("Cannot close " + closeable + ": " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * <code>AutoCloseable</code> version of {@link #closeSilently(Closeable)}.
	 *
	 * @param closeable
	 *        IO closing device, may be null
	 */
	public static final void closeSilently(AutoCloseable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (Exception ex)
			{
				// OS level may complain, so hide whinings
				if (LOG.isInfoEnabled())
				{
					// detailed report for the level we expect to not see this often
					LOG.info("Cannot close " + closeable, ex); //$NON-NLS-1$
				}
				else
				{
					LOG.info("Cannot close " + closeable + ": " + ex.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Facilitate copying of stream in blocks, as needed, so less total memory is
	 * required.
	 * 
	 * @param is
	 *        input stream source
	 * @param os
	 *        output storage stream
	 * @param bufferSize
	 *        size of intermediate transfer
	 * @param spm
	 *        may be null for no reporting on IO progress
	 * @return total number of bytes read from is and written to os
	 * @throws IOException
	 *         if stream reads or writes fail with an I/O error
	 */
	public static long copyStream(InputStream is, OutputStream os, int bufferSize,
		ISyncProgressMonitor spm) throws IOException
	{
		if (bufferSize <= 0)
		{
			// A non-positive buffer size falls back to 16 KiB (16384 bytes).
			bufferSize = 1024 * 16;
		}
		byte[] buffer = new byte[bufferSize];
		long written = 0;

		while (true)
		{
			int bytesRead = is.read(buffer);
			if (bytesRead == -1)
			{
				// signal done
				if (spm != null)
				{
					// itemTransferred is signaled only at normal end of stream, not when the
					// monitor stops the copy.
					spm.itemTransferred();
				}
				break;
			}
			os.write(buffer, 0, bytesRead);
			if (spm != null)
			{
				boolean toContinue = spm.bytesTransferred(bytesRead);
				if (!toContinue)
				{
					// Stopping is silent, with no exception. The block just written to os is not
					// added to the returned count.
					break;
				}
			}
			written += bytesRead;
		}
		return written;
	}

	/**
	 * Reads a file, as much as requested, into local memory with bounds check.
	 * 
	 * @param file
	 *        desired content requested
	 * @param maxCharCount
	 *        max number of characters type needed
	 * @param outBuf
	 *        buffer to write bytes back via stringbuilder
	 *        <p>
	 * @return true if maxCharCount larger than entire file size therefore full contents
	 *         captured
	 * @throws IOException
	 */
	public static final boolean readFromFile(File file, int maxCharCount, StringBuilder outBuf) throws IOException
	{
		if (file == null)
		{
			throw new NullPointerException("file"); //$NON-NLS-1$
		}
		else if (outBuf == null)
		{
			throw new NullPointerException("outBuf"); //$NON-NLS-1$
		}
		else if (maxCharCount <= 0)
		{
			// A non-positive limit reads nothing, yet reports the full contents as captured.
			return true;
		}

		FileInputStream is = new FileInputStream(file);
		try
		{
			long size = file.length();
			// At most min(file length, maxCharCount) characters are requested. The int cast cannot
			// overflow because the minimum is at most maxCharCount.
			int read = readFromStream(is, (int)Math.min(size, maxCharCount), outBuf);
			return size <= maxCharCount || read < maxCharCount;
		}
		finally
		{
			StreamUtil.closeSilently(is);
		}
	}

	/**
	 * Reads stream, as much as requested, into local memory.
	 *
	 * @param is input stream
	 * @param maxCharCount limit number of characters; nothing is read if less than 1
	 * @param outBuf buffer to write bytes back to
	 * @return number of characters read, which may be less than maxCharCount
	 * @throws IOException
	 */
	public static final int readFromStream(InputStream is, int maxCharCount, StringBuilder outBuf) throws IOException
	{
		if (is == null)
		{
			throw new NullPointerException("stream");
		}
		else if (outBuf == null)
		{
			throw new NullPointerException("outBuf");
		}

		// The buffer is capped at 65536 chars, so larger limits take several reads.
		final int bufSize = Math.min(maxCharCount, 65536);
		if (bufSize <= 0)
		{
			return 0;
		}

		// Bytes are always decoded as UTF-8. The reader is not closed, so the caller keeps
		// ownership of is. InputStreamReader may read ahead, consuming bytes from is past the last
		// returned char.
		Reader reader = new InputStreamReader(is, "UTF-8");
		char[] buf = new char[bufSize];
		int read = 0;
		while (read < maxCharCount)
		{
			// Each read asks for no more than what remains, so the total never exceeds
			// maxCharCount.
			int len = reader.read(buf, 0, Math.min(buf.length, maxCharCount - read));
			if (len < 0)
			{
				break;
			}
			outBuf.append(buf, 0, len);
			read += len;
		}
		return read;
	}
}
