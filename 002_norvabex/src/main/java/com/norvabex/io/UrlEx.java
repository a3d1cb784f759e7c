/*
 * Wraps a native URL handle held by the file system from IO.fileSystem, which must be a
 * BaseFileSystem or the factories and every operation throw UnsupportedOperationException.
 * Instances are created from a bookmark or a path. release frees the handle and zeroes it, after
 * which allowSecureAccess, toBookmark and a second release throw IllegalStateException.
 */
package com.norvabex.io;

import com.norvabex.internal.io.BaseFileSystem;

import java.io.IOException;

public class UrlEx {
	public static final UrlEx fromBookmark(final byte[] data) throws IOException {
		BaseFileSystem fs = getFS();

		return fs.urlFromBookmark(data);
	}

	public static final UrlEx fromPath(final String path) throws IOException {
		BaseFileSystem fs = getFS();
		return fs.urlFromPath(path);
	}

	private static final BaseFileSystem getFS() throws UnsupportedOperationException {
		IFileSystem fs = IO.fileSystem();
		if(!(fs instanceof BaseFileSystem)) {
			throw new UnsupportedOperationException("No native FS");
		}
		return (BaseFileSystem)fs;
	}

	// native handle; 0 once released
	private long pointer;

	private String path;

	/**
	 * Rejects a zero handle, since zero marks a released instance, and also a null or empty path.
	 */
	UrlEx(final String path, final long pointer) {
		if (0L == pointer) {
			throw new IllegalArgumentException("0 pointer");
		}
		if (path == null || path.length() <= 0) {
			throw new IllegalArgumentException("path: " + path);
		}
		this.path = path;
		this.pointer = pointer;
	}

	// ---------------------------------------------------------------------------
	// public methods ------------------------------------------------------------
	// ---------------------------------------------------------------------------

	public synchronized boolean allowSecureAccess(final boolean allow) {
		checkReleased();
		return getFS().allowSecureAccess(this.pointer, allow);
	}

	private void checkReleased() {
		if (this.pointer == 0) {
			throw new IllegalStateException("Released " + this);
		}
	}

	public String getPath() {
		return path;
	}

	public synchronized void release() {
		checkReleased();
		getFS().urlRelease(this.pointer);
		pointer = 0;
	}

	public final synchronized byte[] toBookmark() throws IOException {
		checkReleased();
		return getFS().urlToBookmark(this.pointer);
	}

	@Override
	public synchronized String toString() {
		// Shows the quoted path followed by Released or the handle, e.g. 'a/b' @@42.
		return "'" + path + "' " + (pointer == 0 ? "Released" : "@@" + pointer);
	}
}
