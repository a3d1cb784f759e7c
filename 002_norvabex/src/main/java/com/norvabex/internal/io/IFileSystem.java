package com.norvabex.internal.io;

import com.norvabex.io.IStorageListener;

import java.io.File;

/**
 * These are platform file-system operations. The mode flags are the standard Unix permission bits
 * written in hex, so 0x01A4 is octal 0644: read and write for user, read for group and world.
 * Callers should check unixModeIsSupported() before relying on setUnixMode or getUnixMode.
 * removeStorageListener expects the same path that was given to addStorageListener for that
 * listener. readSymbolicLink returns the raw bytes of the link, and turning them into a path with
 * a character set is left to the caller.
 */
public interface IFileSystem {

	/**
	 * Overwrites the permission flag bits of <code>target</code> with a (Unix mode)
	 * value.
	 * <p>
	 * <i>Note:</i> Specifying <code>0</code> to this method should result in a
	 * target file that cannot be read, executed, or written.
	 * </p>
	 * 
	 * @param target
	 *            The {@link File} whose bits are overwritten.
	 * @param mode
	 *            The mode bits to write to <code>target</code>.
	 */
	public void setUnixMode(File target, int mode);

	/**
	 * Gets the permission flag bits of the specified file.
	 * <p>
	 * The integer returned by this class bears flag bits as follows:
	 * <ul>
	 * <li><code>0x0100</code> is <b>read</b> mode for <b>user</b></li>
	 * <li><code>0x0080</code> is <b>write</b> mode for <b>user</b></li>
	 * <li><code>0x0040</code> is <b>execute</b> mode for <b>user</b></li>
	 * <li><code>0x0020</code> is <b>read</b> mode for <b>group</b></li>
	 * <li><code>0x0010</code> is <b>write</b> mode for <b>group</b></li>
	 * <li><code>0x0008</code> is <b>execute</b> mode for <b>group</b></li>
	 * <li><code>0x0004</code> is <b>read</b> mode for <b>world</b></li>
	 * <li><code>0x0002</code> is <b>write</b> mode for <b>world</b></li>
	 * <li><code>0x0001</code> is <b>execute</b> mode for <b>world</b></li>
	 * </ul>
	 * </p>
	 * 
	 * @param file
	 *            The {@link File} whose mode bits are read.
	 * @param follow
	 *            <code>true</code> if a symbolic link should be followed to
	 *            its target; otherwise, false.
	 * @return An integer containing bit-flags as described above.
	 */
	int getUnixMode(File file, boolean follow);

	/**
	 * Indicates whether <code>file</code> is a Unix file type representing a
	 * symbolic link.
	 * 
	 * @param file
	 *            A {@link File file} contained in a Unix-based file system.
	 * @return <code>true</code> if <code>file</code> represents a symbolic
	 *         link; otherwise, false.
	 */
	boolean isSymbolicLink(File file);

	/**
	 * Moves a file to the Trash.
	 * 
	 * @param file
	 *            The {@link File} to move.
	 * @return <code>true</code> if <code>file</code> was successfully moved to
	 *         the Trash.
	 */
	boolean moveToTrash(File file);

	/**
	 * Reads the contents of a symbolic link.
	 * 
	 * @param absolutePath
	 *            A {@link File#getAbsolutePath() absolute path} representing a
	 *            file system entry.
	 * @return A <code>byte[]</code> containing the raw data contained by the
	 *         symbolic link located at <code>absolutePath</code>.
	 */
	byte[] readSymbolicLink(String absolutePath);

	/**
	 * Signs a listener on as a receiver of storage change events.
	 * 
	 * @param path
	 *            The {@link java.io.File} to monitor.
	 * @param listener
	 *            A new {@link IStorageListener} to add.
	 */
	void addStorageListener(File path, IStorageListener listener);

	/**
	 * Unsigns a listener as receiver of storage change events.
	 * 
	 * @param path
	 *            A {@link java.io.File} that was specified in
	 *            {@link #addStorageListener(java.io.File, IStorageListener)}.
	 * @param listener
	 *            An {@link IStorageListener} object previously added for notification.
	 */
	void removeStorageListener(File path, IStorageListener listener);

	/**
	 * Indicates whether this file system supports manipulation of Unix mode bits.
	 * 
	 * @return <code>true</code> if <code>setUnixMode</code> and
	 *         <code>getUnixMode</code> are guaranteed to be implemented;
	 *         otherwise, false.
	 */
	boolean unixModeIsSupported();

}
