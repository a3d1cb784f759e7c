/*
 * Adapts one java.io.File to the IFile interface for tests, answering name, path, size, existence
 * and deletion straight from that file. Metadata reads and writes go through the shared
 * IO.fileSystem(), so getFileInfo and setFileInfo run the program's real file-system code against
 * a real file on disk. Renaming moves the file within its own folder with NIO. The remaining
 * methods throw UnsupportedOperationException, so a test that starts to rely on one fails at once
 * instead of getting a made-up value.
 */
package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/** The caller's part: a small local IFile over java.io.File, its metadata through IO.fileSystem(); what no test reaches throws. */
public class LocalTestFile implements IFile {

	/**
	 * Always absolute and fixed at construction; every answer below derives from this one path.
	 */
	final File file;

	public LocalTestFile(File file) {
		// Made absolute so getPath, getParentUri and the file-system calls do not depend on the
		// working directory: new File("a.txt") becomes the full path under the current directory,
		// and its parent is then non-null.
		this.file = file.getAbsoluteFile();
	}

	@Override public InputStream createInputStream(boolean buffered) { throw new UnsupportedOperationException(); }
	@Override public OutputStream createOutputStream(boolean append) { throw new UnsupportedOperationException(); }
	@Override public long createdTime() { throw new UnsupportedOperationException(); }
	@Override public void createNewFile() { throw new UnsupportedOperationException(); }
	@Override public void createSymbolicLink(IFile target) { throw new UnsupportedOperationException(); }
	/**
	 * File.delete returns false rather than throwing when the file is missing or is a non-empty
	 * folder.
	 */
	@Override public boolean delete() { return file.delete(); }
	@Override public boolean exists() { return file.exists(); }
	@Override public boolean isDirectory(boolean followLinks) { throw new UnsupportedOperationException(); }
	@Override public int getAttributes() { throw new UnsupportedOperationException(); }

	@Override
	public FileInfo getFileInfo() {
		try {
			// The real file system reads the metadata for this path; its checked IOException is
			// rethrown unchecked because this override declares no checked exception.
			return IO.fileSystem().getFileInfo(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override public IPrincipal getGroup() { throw new UnsupportedOperationException(); }
	@Override public long getLastModifiedTime() { throw new UnsupportedOperationException(); }
	@Override public String getName() { return file.getName(); }
	@Override public IPrincipal getOwner() { throw new UnsupportedOperationException(); }
	/**
	 * Null only when the absolute path has no parent, that is, a file-system root; otherwise the
	 * parent folder's file: URI, which File.toURI ends with a slash when that folder exists as a
	 * directory.
	 */
	@Override public String getParentUri() { return file.getParentFile() == null ? null : file.getParentFile().toURI().toString(); }
	@Override public String getPath() { return file.getPath(); }
	@Override public String getDisplayUri() { throw new UnsupportedOperationException(); }
	@Override public String getUri() { throw new UnsupportedOperationException(); }
	@Override public boolean isLocal() { return true; }
	@Override public boolean isReadable() { throw new UnsupportedOperationException(); }
	@Override public boolean isRoot() { throw new UnsupportedOperationException(); }
	@Override public boolean isHidden() { throw new UnsupportedOperationException(); }
	@Override public boolean isWritable() { throw new UnsupportedOperationException(); }
	/**
	 * Always zero, whatever the file holds.
	 */
	@Override public long resourceForkSize() { return 0; }
	@Override public long lastOpenedTime() { throw new UnsupportedOperationException(); }
	@Override public IFile[] listFiles(int filter, IProgressMonitor monitor) { throw new UnsupportedOperationException(); }
	@Override public void mkdir() { throw new UnsupportedOperationException(); }
	@Override public IFile parent() { throw new UnsupportedOperationException(); }
	@Override public String readSymbolicLink() { throw new UnsupportedOperationException(); }
	@Override public boolean isSymbolicLink() { throw new UnsupportedOperationException(); }
	@Override public String rootlessPath() { throw new UnsupportedOperationException(); }
	@Override public boolean moveToTrash() { throw new UnsupportedOperationException(); }
	@Override public boolean isMoveToTrashSupported() { throw new UnsupportedOperationException(); }
	@Override public String scheme() { throw new UnsupportedOperationException(); }
	@Override public void setAttributes(int attributes) { throw new UnsupportedOperationException(); }
	/**
	 * Writes through the shared file system with FileInfo.FIELD_MASK_LIST as the mask; unlike
	 * getFileInfo, an IOException reaches the caller unchanged.
	 */
	@Override public void setFileInfo(FileInfo info) throws IOException { IO.fileSystem().setFileInfo(file, info, FileInfo.FIELD_MASK_LIST); }
	@Override public void setHidden(boolean hidden) { throw new UnsupportedOperationException(); }
	@Override public void setLastModifiedTime(long filetime) { throw new UnsupportedOperationException(); }
	@Override public boolean setWritable(boolean writable) { throw new UnsupportedOperationException(); }
	@Override public long size() { return file.length(); }
	@Override public void updateFileInfo() { throw new UnsupportedOperationException(); }

	@Override
	public void renameTo(String newLeafName, Map<UriInfoKey, Object> options, boolean replaceExisting) throws IOException {
		// Both branches resolve the new name as a sibling, so the file stays in its folder;
		// without REPLACE_EXISTING, Files.move throws FileAlreadyExistsException when the target
		// exists. The final file field is not updated, so this object keeps naming the old path.
		if (replaceExisting)
			Files.move(file.toPath(), file.toPath().resolveSibling(newLeafName), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.move(file.toPath(), file.toPath().resolveSibling(newLeafName));
	}

	@Override public IFile resolveFile(String path, IFile source, boolean preferNonExistantFiles) { throw new UnsupportedOperationException(); }

	@Override
	public String toString() {
		// The absolute path, so assertion messages that print this object show the real location.
		return file.toString();
	}

}
