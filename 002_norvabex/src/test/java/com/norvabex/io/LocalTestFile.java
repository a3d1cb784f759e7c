package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/** The caller's part: a small local IFile over java.io.File, its metadata through IO.fileSystem(). */
public class LocalTestFile implements IFile {

	final File file;

	public LocalTestFile(File file) {
		this.file = file.getAbsoluteFile();
	}

	@Override public InputStream createInputStream(boolean buffered) throws IOException { return new FileInputStream(file); }
	@Override public OutputStream createOutputStream(boolean append) throws IOException { return new FileOutputStream(file, append); }
	@Override public long createdTime() { return 0; }
	@Override public void createNewFile() throws IOException { file.createNewFile(); }
	@Override public void createSymbolicLink(IFile target) throws IOException { Files.createSymbolicLink(file.toPath(), new File(target.getPath()).toPath()); }
	@Override public boolean delete() { return file.delete(); }
	@Override public boolean exists() { return file.exists(); }
	@Override public boolean isDirectory(boolean followLinks) { return file.isDirectory(); }
	@Override public int getAttributes() { return getFileInfo().attributes(); }

	@Override
	public FileInfo getFileInfo() {
		try {
			return IO.fileSystem().getFileInfo(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override public IPrincipal getGroup() { return null; }
	@Override public long getLastModifiedTime() { return file.lastModified(); }
	@Override public String getName() { return file.getName(); }
	@Override public IPrincipal getOwner() { return null; }
	@Override public String getParentUri() { return file.getParentFile() == null ? null : file.getParentFile().toURI().toString(); }
	@Override public String getPath() { return file.getPath(); }
	@Override public String getDisplayUri() { return getUri(); }
	@Override public String getUri() { return file.toURI().toString(); }
	@Override public boolean isLocal() { return true; }
	@Override public boolean isReadable() { return file.canRead(); }
	@Override public boolean isRoot() { return file.getParentFile() == null; }
	@Override public boolean isHidden() { return file.isHidden(); }
	@Override public boolean isWritable() { return file.canWrite(); }
	@Override public long resourceForkSize() { return 0; }
	@Override public long lastOpenedTime() { return 0; }

	@Override
	public IFile[] listFiles(int filter, IProgressMonitor monitor) throws IOException {
		return Arrays.stream(file.listFiles()).map(LocalTestFile::new).toArray(IFile[]::new);
	}

	@Override public void mkdir() throws IOException { Files.createDirectory(file.toPath()); }
	@Override public IFile parent() { return isRoot() ? this : new LocalTestFile(file.getParentFile()); }
	@Override public String readSymbolicLink() throws IOException { return isSymbolicLink() ? Files.readSymbolicLink(file.toPath()).toString() : ""; }
	@Override public boolean isSymbolicLink() { return Files.isSymbolicLink(file.toPath()); }
	@Override public String rootlessPath() { return file.getPath().substring(1); }
	@Override public boolean moveToTrash() { return false; }
	@Override public boolean isMoveToTrashSupported() { return false; }
	@Override public String scheme() { return "file"; }
	@Override public void setAttributes(int attributes) { throw new UnsupportedOperationException(); }
	@Override public void setFileInfo(FileInfo info) throws IOException { IO.fileSystem().setFileInfo(file, info, FileInfo.FIELD_MASK_LIST); }
	@Override public void setHidden(boolean hidden) { throw new UnsupportedOperationException(); }
	@Override public void setLastModifiedTime(long filetime) { file.setLastModified(filetime); }
	@Override public boolean setWritable(boolean writable) { return file.setWritable(writable); }
	@Override public long size() { return file.length(); }
	@Override public void updateFileInfo() { }

	@Override
	public void renameTo(String newLeafName, Map<UriInfoKey, Object> options, boolean replaceExisting) throws IOException {
		if (replaceExisting)
			Files.move(file.toPath(), file.toPath().resolveSibling(newLeafName), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.move(file.toPath(), file.toPath().resolveSibling(newLeafName));
	}

	@Override
	public IFile resolveFile(String path, IFile source, boolean preferNonExistantFiles) {
		return new LocalTestFile(source == null ? new File(path) : new File(source.getPath(), path));
	}

	@Override
	public String toString() {
		return file.toString();
	}

}
