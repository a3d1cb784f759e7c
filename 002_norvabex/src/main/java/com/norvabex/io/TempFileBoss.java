package com.norvabex.io;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages a bounded set of temp files in one directory. A failed delete marks the file for cleanup
 * and schedules a one-shot timer to retry later.
 */
public final class TempFileBoss implements ITempFileBoss {

	/** Runs a delayed cleanup and releases the timer afterwards. */
	private final class CleanTask extends TimerTask {
		@Override
		public void run() {
			try {
				LOG.info("-> Scheduled cleanup");
				// Pauses 20 ms between single deletes.
				cleanup(20);
			} catch (Exception ex) {
				LOG.error("Clean failed", ex);
			} finally {
				synchronized (TempFileBoss.this) {
					// The timer is cancelled and cleared under the same lock that deleteTempFile
					// checks, so the next failed delete schedules a new timer.
					timer.cancel();
					timer = null;
				}
			}
		}
	}

	/** Accepts only normal files. */
	private static final class FileOnlyFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			return pathname.isFile();
		}
	}

	/** Fallback manager that cannot create temp files and does nothing otherwise. */
	private static final class TempFileBossDummy implements ITempFileBoss {

		@Override
		public void cleanup(long delay) {
		}

		@Override
		public File createTempFile() throws IOException {
			throw new IOException("Cannot create temp file");
		}

		@Override
		public boolean deleteTempFile(File file) throws NullPointerException {
			return true;
		}

		@Override
		public void revalidate(long delay) {
		}
	}

	/** Create non-existing directories and fails if the directory still does not exist. */
	private static final void createDir(File dir) throws IOException {
		// mkdirs also returns false when the directory already exists, so only a missing directory
		// is treated as an error.
		if (!dir.mkdirs()) {
			if (!dir.isDirectory()) {
				throw new IOException("Cannot create directory " + dir);
			}
		}
	}

	/**
	 * Returns the directory given by the com.garmedor.temp.dir property.<br>
	 * Falls back to subfolder GarmeDor of the java.io.tmpdir property, when com.garmedor.temp.dir is not set.
	 *
	 * @return The default temp dir
	 */
	public static final File getDefaultTempDir() {
		File pathTmpDir;
		String pathTempDirDW = System.getProperty(PROP_TEMP_DIR);
		if (pathTempDirDW == null) {
			String pathTempDirDef = System.getProperty("java.io.tmpdir");
			// we use a subfolder with by application reserved name
			File tmpDir = new File(pathTempDirDef);
			pathTmpDir = new File(tmpDir, "GarmeDor");
			LOG.info("Use default temporary directory: " + pathTempDirDef);
		} else {
			pathTmpDir = new File(pathTempDirDW);
			LOG.info("Use predefined temporary directory: " + pathTempDirDW);
		}
		return pathTmpDir;
	}

	/** Logger of the class */
	private static final Logger LOG = LoggerFactory.getLogger("com.norvabex.io.TempFileBoss");
	private static final boolean TRACE = true;

	/** Property for the path of the temporary files. */
	public static final String PROP_TEMP_DIR = "com.garmedor.temp.dir";
	/**
	 * Property for the delay in ms used for the clean task after each time
	 * {@link #deleteTempFile(File)} fails for a temp file to delete to get hold of the resource.
	 */
	public static final String PROP_DELAY_FAIL = "com.garmedor.temp.clean.delay";

	/** Property for the maximum number of managed temp files. */
	public static final String PROP_LIMIT = "com.garmedor.temp.limit";
	/** Singleton of the boss */
	private static final ITempFileBoss self;

	static {
		ITempFileBoss tfb;
		try {
			// If the temp directory cannot be created, a dummy is used instead, so getInstance
			// never returns null.
			tfb = new TempFileBoss();
		} catch (IOException ex) {
			LOG.error("Cannot create temp file manager", ex);
			tfb = new TempFileBossDummy();
		}
		self = tfb;
	}

	/**
	 * Returns a singleton of this class or a dummy instance, if it is not available.
	 *
	 * @return The singleton.
	 */
	public static final ITempFileBoss getInstance() {
		return self;
	}

	/**
	 * Returns an integer stored in a property or def, if not set or error occurs.
	 *
	 * @param key The key for the property
	 * @param def The default value
	 * @return The value of the property or def, if not set.
	 */
	private static final int getIntProp(String key, int def) {
		assert key != null;
		int value = def;
		String strValue = System.getProperty(key);
		if (strValue != null) {
			try {
				// An unparsable value is logged and the default is kept. For example, "abc" for
				// the limit yields 100.
				value = Integer.parseInt(strValue);
			} catch (NumberFormatException ex) {
				LOG.error("Invalid property " + key + "=" + strValue, ex);
			}
		}
		return value;
	}

	/** Directory for temp files */
	private final File tempDir;

	/** Prefix of the temp file name */
	private final String filePrefix;

	/** Timer */
	private Timer timer = null;

	/** Maximum number of managed temp files */
	private final int limit;

	/**
	 * Insertion-ordered map of the managed temp files. The flag is true for files that are due for cleanup, e.g. because
	 * an earlier delete failed while the file was still in use; in that case a timer schedules a later cleanup.
	 */
	private final LinkedHashMap<File, Boolean> files;

	/** Delay after fail */
	private final long delayAfterFail;

	private TempFileBoss() throws IOException {
		// Defaults are prefix "DW_", at most 100 managed files, and a retry delay of 20000 ms (20
		// s).
		this(getDefaultTempDir(), "DW_", getIntProp(PROP_LIMIT, 100), getIntProp(PROP_DELAY_FAIL, 20000));
	}

	/**
	 * Constructor for internal or test purpose.
	 *
	 * @param tempDirInput        Directory for temporary files
	 * @param tempPrefix          Prefix of the temp file name.
	 * @param maxNumberOfTempFile Maximum number of temp files to manage
	 * @param delayMilliSecs      Delay for {@link CleanTask} after a single clean has failed
	 * @throws NullPointerException     if tempDir or prefix are null
	 * @throws IllegalArgumentException if prefix does not contain 3 to 16 characters
	 * @throws IOException
	 */
	TempFileBoss(File tempDirInput, String tempPrefix, int maxNumberOfTempFile, long delayMilliSecs) throws IOException {
		assert tempDirInput != null;
		assert tempPrefix != null;
		// File.createTempFile itself rejects prefixes shorter than 3 characters.
		if (tempPrefix.length() < 3 || tempPrefix.length() > 16) {
			throw new IllegalArgumentException("Invalid prefix: " + tempPrefix);
		}
		// These asserts only run with assertions enabled, so other values pass silently otherwise.
		assert maxNumberOfTempFile >= 10;
		assert delayMilliSecs > 0;
		createDir(tempDirInput);
		tempDir = tempDirInput;
		filePrefix = tempPrefix;
		limit = maxNumberOfTempFile;
		delayAfterFail = delayMilliSecs;
		// Insertion order makes the oldest entries come first when evicting over the limit.
		this.files = new LinkedHashMap<File, Boolean>(limit);
		// Every regular file already in the directory is marked for cleanup and deleted without
		// delay.
		revalidate(0);
	}

	@Override
	public void cleanup(long delayMilliSecs) {
		ArrayList<File> tmp;
		// A snapshot is taken under the lock. Deletes and sleeps then run without holding it,
		// since deleteTempFile locks files itself.
		synchronized (files) {
			tmp = new ArrayList<File>(files.size());
			for (Map.Entry<File, Boolean> entry : files.entrySet()) {
				if (entry.getValue()) { // true = clean file
					tmp.add(entry.getKey());
				}
			}
		}
		LOG.info("Cleanup files=" + tmp.size());
		for (File file : tmp) {
			deleteTempFile(file);
			if (delayMilliSecs <= 0) {
				continue;
			}
			try {
				// Pauses between deletes. An interrupt stops the remaining deletes.
				Thread.sleep(delayMilliSecs);
			} catch (InterruptedException ex) {
				LOG.error("Cleanup interrupted", ex);
				break;
			}
		}
	}

	@Override
	public File createTempFile() throws IOException {
		File file = File.createTempFile(filePrefix, ".dat", tempDir);
		LOG.info("Create temp file: " + file);
		File fileExtra = null;
		// true = clean file
		synchronized (files) {
			// A name already registered keeps its existing flag and is only warned about.
			Boolean value = files.get(file);
			if (value == null) {
				files.put(file, Boolean.FALSE);
			} else {
				LOG.warn("Already registered: " + file);
			}
			// Over the limit, the first entry in insertion order that is not marked for cleanup is
			// evicted. It is deleted outside the lock.
			if (files.size() > limit) {
				for (Map.Entry<File, Boolean> entry : files.entrySet()) {
					if (!entry.getValue()) {
						fileExtra = entry.getKey();
						break;
					}
				}
			}
		}
		if (fileExtra != null) {
			deleteTempFile(fileExtra);
		}
		return file;
	}

	@Override
	public boolean deleteTempFile(File file) {
		if (file == null) {
			throw new NullPointerException("file");
		}
		// A failed delete of a file that no longer exists counts as success.
		if (!file.delete() && file.exists()) {
			LOG.warn("Cannot delete temp file: " + file);
			// Deletion at JVM exit is the last resort if the scheduled cleanup also fails.
			file.deleteOnExit();
			synchronized (files) {
				// true = clean file
				files.put(file, Boolean.TRUE);
			}
			synchronized (this) {
				if (timer == null) {
					// A daemon thread, so a pending cleanup does not keep the JVM alive.
					timer = new Timer("Temp file cleaner", true);
					CleanTask task = new CleanTask();
					LOG.info("Schedule cleanup after " + delayAfterFail + " ms");
					timer.schedule(task, delayAfterFail);
				}
			}
			return false;
		}
		LOG.info("Deleted temp file: " + file);
		synchronized (files) {
			// Deleting an unregistered file still returns true.
			if (files.remove(file) == null) {
				LOG.warn("Not registered: " + file);
			}
		}
		return true;
	}

	@Override
	public void revalidate(long delayMilliSecs) {
		// Only regular files are considered. listFiles returns null if the directory cannot be
		// read, and then nothing is done.
		File[] list = tempDir.listFiles(new FileOnlyFilter());
		if (list != null && list.length > 0) {
			LOG.info("Startup cleanup files=" + list.length);
			// true = clean file
			synchronized (files) {
				// Previous entries are dropped, so the map afterwards holds only files found now,
				// all marked for cleanup.
				files.clear();
				for (File file : list) {
					files.put(file, Boolean.TRUE);
				}
			}
			cleanup(delayMilliSecs);
		}
	}
}
