package com.norvabex.io;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches an input stream in a temp file so that several streams can read it
 * concurrently.
 */
public final class CachedInputStreamSynchronizer implements Closeable {

	/**
	 * Multi threaded cache stream
	 * <p>
	 * If threads try to read from an non-empty cache stream they will do it
	 * concurrently. ReentrantLock allows the thread which should fill an empty file
	 * and do all the work related to this task. All others wait for it by lock.
	 */
	private final class Stream extends InputStream {

		/**
		 * -1 means no mark is set; reset then leaves the position unchanged.
		 */
		private long markPos = -1;

		/**
		 * Each stream has its own read-only handle and file pointer, so readers move independently
		 * of each other and of the writing handle.
		 */
		private final RandomAccessFile rafCache;

		/**
		 * Creates stream on the cache file
		 */
		private Stream() throws FileNotFoundException {
			rafCache = new RandomAccessFile(cacheFile, "r");
			if (LOG.isInfoEnabled()) {
				info("Created");
			}
		}

		@Override
		public int available() throws IOException {
			checkState();
			long pointerCur = rafCache.getFilePointer();
			long available = availableTo(pointerCur);
			// The cached byte count is a long; available() must return a non-negative int.
			return (int) Math.min(Integer.MAX_VALUE, Math.max(0, available));
		}

		@Override
		public void close() throws IOException {
			if (LOG.isInfoEnabled()) {
				info("-> Close");
			}
			// Unregisters before closing the file so the synchronizer's close loop no longer sees
			// this stream.
			removeStream(this);
			rafCache.close();
		}

		private void debug(String msg) {
			LOG.debug("STR " + this + " " + msg);
		}

		private long getReadPointer() throws IOException {
			return rafCache.getFilePointer();
		}

		private void info(String msg) {
			LOG.info("STR " + this + " " + msg);
		}

		@Override
		public void mark(int readLimit) {
			try {
				markPos = getReadPointer();
			} catch (IOException e) {
				warn("Cannot mark", e);
				markPos = -1;
			}
		}

		@Override
		public boolean markSupported() {
			return true;
		}

		@Override
		public int read() throws IOException {
			byte[] buf = new byte[1];
			int count = read(buf, 0, 1);
			if (count < 0) {
				return -1;
			}
			return 0xff & buf[0];
		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException {
			if (length == 0) {
				return 0;
			}
			// May block until another thread has copied more source bytes into the cache, or until
			// the source ends.
			long available = waitForData(length);
			// no bytes available
			if (available < 0) {
				return -1;
			}

			// keep it standard compliant
			length = (int) Math.min(length, available);

			// delay blocking read till the bytes are ready
			int countRead = rafCache.read(bytes, offset, length);
			if (LOG.isDebugEnabled()) {
				debug("Read " + countRead + ", requested=" + length);
			}
			return countRead;
		}

		@Override
		public void reset() throws IOException {
			if (markPos != -1) {
				rafCache.seek(markPos);
			}
		}

		@Override
		public String toString() {
			return "@" + System.identityHashCode(this) + " [" + CachedInputStreamSynchronizer.this + ']';
		}

		/**
		 * Length must be positive; readRange asserts it.
		 */
		private long waitForData(int length) throws IOException {
			long pointerCur = getReadPointer();
			if (LOG.isDebugEnabled()) {
				debug("-> waitForData cur=" + pointerCur);
			}
			long available = readRange(pointerCur, length);
			if (LOG.isDebugEnabled()) {
				debug("<- waitForData available=" + available);
			}
			return available;
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(CachedInputStreamSynchronizer.class);

	/**
	 * Buffer for reading from stream
	 */
	private final byte[] buffer;

	private final File cacheFile;

	private final RandomAccessFile cacheRAF;

	/**
	 * getAndSet in close lets the cleanup run only once, even when close is called concurrently.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Set once the original stream has reached its end
	 */
	private volatile boolean eof = false;

	/**
	 * set if readRange() throws an exception
	 */
	private IOException exception = null;

	/**
	 * List of active (non-closed) cache streams
	 */
	private final List<Stream> listStream;

	/**
	 * Only the thread holding this lock reads from the source and appends to the cache; the others
	 * wait on this object's monitor.
	 */
	private final Lock lock = new ReentrantLock();

	private final InputStream orgStream;

	/**
	 * Current offset to data in raf cache
	 */
	private long pointerOrg = 0;

	private final ITempFileBoss tempFileBoss;

	/**
	 * Creates the synchronizer on given input stream
	 * 
	 * @param orgStream    stream whose input gets cached
	 * @param tempFileBoss class responsible to create and delete temp files
	 * @param chunkSize    size of chunks used to read from input
	 */
	public CachedInputStreamSynchronizer(InputStream orgStream, ITempFileBoss tempFileBoss, int chunkSize) throws IOException {
		assert orgStream != null;
		assert tempFileBoss != null;
		this.orgStream = orgStream;
		this.tempFileBoss = tempFileBoss;
		this.cacheFile = tempFileBoss.createTempFile();
		this.cacheRAF = new RandomAccessFile(this.cacheFile, "rw");
		this.listStream = new LinkedList<Stream>();
		// Zero or negative chunk sizes fall back to 64 * 1024 = 65536 bytes.
		if (chunkSize <= 0) {
			chunkSize = 64 * 1024;
		}
		this.buffer = new byte[chunkSize];
		if (LOG.isInfoEnabled()) {
			info("Created inStream=" + orgStream + ", cacheFile=" + cacheFile);
		}
	}

	/**
	 * Zero or negative means the reader has consumed everything cached so far.
	 */
	private long availableTo(long pointerTo) {
		long available;
		synchronized (this) {
			available = pointerOrg - pointerTo;
			if (LOG.isDebugEnabled()) {
				debug("availableTo " + pointerTo + " pointer=" + pointerOrg);
			}
		}
		return available;
	}

	private void checkState() throws IOException {
		if (exception != null) {
			if (LOG.isInfoEnabled()) {
				info("Rethrow exception");
			}
			throw exception;
		}
		if (closed.get()) {
			throw new IOException("Closed " + this);
		}
	}

	@Override
	public void close() throws IOException {
		if (LOG.isInfoEnabled()) {
			info("-> Close");
		}
		// A second close only logs and returns.
		if (closed.getAndSet(true)) {
			if (LOG.isInfoEnabled()) {
				warn("Already closed", null);
			}
			return;
		}
		List<Stream> listTmp;
		synchronized (listStream) {
			// safe copy because streams could be closed but not removed yet
			// (synchronized here too)
			listTmp = new ArrayList<Stream>(listStream);
		}
		// The source and writer are closed before the readers, and the file is deleted last, after
		// every handle is closed.
		StreamUtil.closeSilently(orgStream);
		StreamUtil.closeSilently(cacheRAF);
		// Each Stream.close removes itself from listStream, so the loop runs over the copy.
		for (Stream stream : listTmp) {
			StreamUtil.closeSilently(stream);
		}
		tempFileBoss.deleteTempFile(cacheFile);
		if (LOG.isInfoEnabled()) {
			info("<- Close");
		}
	}

	/**
	 * A new stream starts at offset 0 of the cache, so a late reader sees every byte cached before
	 * it was created.
	 */
	public InputStream createStream() throws IOException {
		checkState();
		Stream stream = new Stream();
		synchronized (listStream) {
			listStream.add(stream);
		}
		return stream;
	}

	private void debug(String msg) {
		LOG.debug("ACC " + this + " " + msg);
	}

	public int getActiveStreamsCount() {
		synchronized (listStream) {
			return listStream.size();
		}
	}

	private void info(String msg) {
		LOG.info("ACC " + this + " " + msg);
	}

	/**
	 * Returns how many cached bytes lie beyond pointerFrom, or -1 at the end of the source.
	 */
	private long readRange(long pointerFrom, int length) throws IOException {
		assert length > 0;
		// first and fast check
		long available = availableTo(pointerFrom);
		if (available > 0) {
			return available;
		}
		if (eof && availableTo(pointerFrom) <= 0) {
			// end of stream reached
			return -1;
		}
		checkState();

		// Whoever gets the lock fills the cache; the rest wait for its notifyAll unless the cache,
		// the end or a failure already came, and then check again.
		while (true) {
			// try to lock
			if (lock.tryLock()) {
				try {
					available = availableTo(pointerFrom);
					while (available <= 0) {
						// Reads only as much as the caller asked for, capped by the buffer, e.g.
						// length 100 with an empty cache ahead reads at most 100 bytes.
						int count = (int) Math.min(buffer.length, length - available);
						int readCount = orgStream.read(buffer, 0, count);
						if (readCount < 0) {
							// end of stream reached
							synchronized (this) {
								// notifyAll so all streams wake up and report end of file
								eof = true;
							}
							return -1;
						}

						cacheRAF.write(buffer, 0, readCount);
						synchronized (this) {
							if (LOG.isDebugEnabled()) {
								debug("Read+Write " + pointerFrom + '/' + length + ", count=" + readCount + ", pointer=" + pointerOrg + ", new=" + (pointerOrg + readCount));
							}
							// Writes are sequential, so the file pointer equals the total number
							// of bytes cached.
							pointerOrg = cacheRAF.getFilePointer();
							available = pointerOrg - pointerFrom;
						}
					}

					return available;
				} catch (IOException e) {
					if (LOG.isInfoEnabled()) {
						warn("Got exception: ", e);
					}
					// Kept so checkState rethrows the same failure to every later reader.
					exception = e;
					throw e;
				} finally {
					// Unlock comes before notifyAll so the woken threads can take the lock; this
					// runs on data, end of stream and failure alike.
					lock.unlock();

					// wake up all streams
					synchronized (this) {
						notifyAll();
					}
				}
			}
			// wait for wake up notification
			synchronized (this) {
				if (LOG.isDebugEnabled()) {
					debug("Wait for lock to " + pointerFrom + '/' + length);
				}
				try {
					if (availableTo(pointerFrom) <= 0 && !eof && exception == null) {
						wait();
					}
				} catch (InterruptedException e) {
					throw new InterruptedIOException("on readRange " + this);
				}

				checkState();
				if (eof && availableTo(pointerFrom) <= 0) {
					// end of stream reached
					return -1;
				}
				// data available?
				available = availableTo(pointerFrom);
				// With the lock free again, the loop retries tryLock so this thread can fill the
				// cache itself.
				if (available <= 0) {
					// protect against spurious wake ups
					continue;
				}
				if (LOG.isDebugEnabled()) {
					debug("Available after wait " + pointerFrom + '/' + length);
				}
				return available;
			}
		}
	}

	/**
	 * Removes given stream from {@link #listStream}
	 * 
	 * @param stream stream to remove
	 */
	private void removeStream(Stream stream) {
		synchronized (listStream) {
			if (!listStream.remove(stream)) {
				warn("Cannot find stream " + stream, null);
			}
		}
	}

	@Override
	public String toString() {
		return "@" + System.identityHashCode(this) + ' ' + (closed.get() ? "Closed" : "Valid");
	}

	private void warn(String msg, Throwable e) {
		LOG.warn("ACC " + this + " " + msg, e);
	}

}
