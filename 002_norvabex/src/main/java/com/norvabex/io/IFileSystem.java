/*
 * The contract of the file system services that IO.fileSystem() hands out. It covers storage
 * listeners, copy and move with an ISyncProgressMonitor, symbolic links, deletion with an optional
 * trash, file info and its owners and groups, thumbnails and native context menus. Optional
 * operations come with an is...Supported query and declare UnsupportedOperationException where
 * they may lack support. Win32FileSystem is one implementation: it declares its features and
 * attribute mask up front and falls back to DefaultFileSystem when the native storage listener
 * cannot load.
 */
package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * The file system services, see {@link IO#fileSystem()}.
 */
public interface IFileSystem {

	boolean isStorageListenerSupported();

	void addStorageListener(File file, IStorageListener listener);

	void removeStorageListener(File file, IStorageListener listener);

	/**
	 * Declares UnsupportedOperationException; isContextMenuSupported below tells in advance
	 * whether it can work.
	 */
	Menu attachContextMenu(Control control, Menu menu, Set<File> paths) throws UnsupportedOperationException, IOException;

	boolean compareByteByByte(File path1, File path2, IProgressMonitor pm) throws IOException;

	long copyFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException;

	/**
	 * Same copy as the IFile overload, addressed by path strings.
	 */
	long copyFile(String srcPath, String dstPath, ISyncProgressMonitor spm) throws IOException;

	long moveFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException;

	/**
	 * directory tells whether the link is created as a directory link; it may throw
	 * UnsupportedOperationException, with isCreateSymbolicLinkSupported as the matching query.
	 */
	void createSymbolicLink(File linkPath, String targetPath, boolean directory) throws IOException, UnsupportedOperationException;

	/**
	 * moveToTrash selects the trash instead of removal, with isMoveToTrashSupported as the
	 * matching query.
	 */
	boolean delete(File file, boolean moveToTrash);

	FileInfo getFileInfo(File path) throws IOException;

	IPrincipal getGroup(Object gid) throws IOException;

	IPrincipal getUser(Object uid) throws IOException;

	/**
	 * An int bit mask; Win32FileSystem reports FileInfo.A_ALL.
	 */
	int getSupportedAttributes();

	Image getThumbnail(Device display, File path, int maxWidth, int maxHeight) throws IllegalArgumentException;

	boolean isContextMenuSupported();

	boolean isCreateSymbolicLinkSupported();

	boolean isMoveToTrashSupported();

	boolean isReadSymbolicLinkSupported();

	boolean isUrlExSupported();

	/**
	 * fieldMask is an int mask like the one from getSupportedAttributes.
	 */
	FileInfo[] listFileInfos(File path, int fieldMask, IProgressMonitor pm, int pmItemCount) throws IOException;

	String readSymbolicLink(String path) throws UnsupportedOperationException, IOException;

	byte[] readSymbolicLinkData(String path) throws UnsupportedOperationException, IOException;

	void setFileInfo(File path, FileInfo info, int validMask) throws IOException;

}
