package com.norvabex.io;

import com.norvabex.StringUtil;
import com.norvabex.interfaces.ICopyFrom;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.internal.io.AbstractFileSystem;
import com.norvabex.io.IDeleteProgressMonitor.Action;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/*
 * File system for the local platform. File attributes are read and written through the POSIX or DOS
 * attribute views, depending on what the file store supports.
 */
public class DefaultFileSystem extends AbstractFileSystem {
	
	private final static Logger LOG = LoggerFactory.getLogger(DefaultFileSystem.class);
	
	private static class HFSPlus {
		public final static String RESOURCE_FORK_PATH = "..namedfork/rsrc";
	
	}
	
	private	static final DefaultFileSystem self;
	private	static final boolean USE_JDK7_FOR_ATTRIBUTES = true;
	
	private final Watcher watcher;
	
	/**
	 * Each compare pass reads 64 * 1024 = 65536 bytes.
	 */
	private static final int SIZE_BUF_COMPARE = 64 * 1024;
	
	
	static {
		self = new DefaultFileSystem();
	}
	
	public static boolean absolutelyExists(File resource) {
		
		// A relative path answers false even when it exists relative to the working directory.
		if (resource.isAbsolute() && resource.exists()) {
			return true;
			
		}
		
		return false;
		
	}

	public static boolean absolutelyExists(String path) {
		File resource = new File(path);
		
		if (resource.isAbsolute() && resource.exists()) {
			return true;
			
		}
		
		return false;
		
	}
	// TODO move to commands - the copying of file info is dependent on the file classes
	public static long copyDelete(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
		
		// The copy leaves out the file info, which is then set on the destination under its own
		// name. The source is deleted only after the copy returns, so a failed copy leaves the
		// source in place.
		long copied = copyFileImpl(srcFile, dstFile, false, spm);
		
		dstFile.setFileInfo(srcFile.getFileInfo().cloneUsingNewName(dstFile.getName()));
		
		deleteFile(srcFile, spm);
		
		return copied;
		
	}
	
	public static long copyFileImpl(IFile src, IFile dst, boolean copyFileInfo, ISyncProgressMonitor spm) throws IOException {
		if (src == null) throw new NullPointerException("src");
		if (dst == null) throw new NullPointerException("dst");
		
		long copied = 0L;
		if (src.isLocal() && dst.isLocal()) {
			copied = copyUsingFileChannel(src, dst, spm);
		} else {
			copied = copyUsingStream(src, dst, spm);
		}
		if (copyFileInfo) { 
			copyFileInfo(src, dst);
		}
		return copied;
	
	}

	/**
	 * Sets the file info of {@code src} on {@code dst}. A failure is logged and swallowed, so a
	 * copy still returns its byte count.
	 */
	public static void copyFileInfo(IFile src, IFile dst) {
		try {
			dst.setFileInfo(src.getFileInfo());
		} catch(Throwable t) {
			LOG.error("Couldn't set FileInfo for " + dst, t);
		}
	}

    /**
     * Copies a file using an {@link InputStream}, either handing it to an
     * {@link ICopyFrom} destination or writing it to the destination's {@link OutputStream}.
     * <p>
     * If the copy fails with an {@link IOException}, {@link RuntimeException} or {@link Error},
     * a partially written {@code dst} is removed when it did not exist before, and the
     * exception is rethrown. The streams are always closed; close failures are swallowed.
     * <p>
     * Cleanup is best-effort: if the process dies mid-copy or the delete is refused,
     * a partial {@code dst} is left behind.
     */
	private static long copyUsingStream(IFile src, IFile dst, ISyncProgressMonitor spm) throws IOException {
		// Probed before anything is opened, so a failure only removes a destination this copy
		// created.
		boolean dstPreExisted = existsQuietly(dst);
		InputStream is = src.createInputStream(false);
		try {
			try {
				long copied;
				if (dst instanceof ICopyFrom copyFrom) {
					String name = src.getName();
					String mimeType = null;
					copied = copyFrom.copyFrom(is, name, mimeType, src.getLastModifiedTime(), spm);
				} else {
					OutputStream os = dst.createOutputStream(false);
					try {
						copied = StreamUtil.copyStream(is, os, 0, spm);
					} finally {
						StreamUtil.closeSilently(os);
					}
				}
				return copied;
			} catch (IOException | RuntimeException | Error ex) {
				if (!dstPreExisted) cleanupPartialDestination(dst, ex);
				throw ex;
			}
		} finally {
			StreamUtil.closeSilently(is);
		}
	}

	/**
	 * Best-effort existence probe that never throws a {@link RuntimeException}; on failure answers {@code false}.
	 */
	private static boolean existsQuietly(IFile file) {
		try {
			return file.exists();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Best-effort removal of a partially-written destination after a copy/move failed.
	 * Never throws: cleanup failure is logged and swallowed so that the original
	 * exception keeps propagating. If the original {@code Throwable} is passed, the
	 * cleanup failure is attached to it as a {@link Throwable#getSuppressed suppressed} exception.
	 */
	private static void cleanupPartialDestination(IFile dst, Throwable original) {
		try {
			if (existsQuietly(dst)) {
				if (!dst.delete() && existsQuietly(dst)) {
					LOG.warn("Could not remove partial destination after failed copy/move: " + dst.getPath());
				}
			}
		} catch (Throwable cleanupEx) {
			LOG.warn("Cleanup of partial destination failed: " + dst, cleanupEx);
			if (original != null) original.addSuppressed(cleanupEx);
		}
	}
	
	
	private static long copyUsingFileChannel(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
		String srcPath = srcFile.getPath();
		String dstPath = dstFile.getPath();
		long copied = copyUsingFileChannel(srcPath, srcFile.size(), dstPath, spm);
		
		// The resource fork is copied with a null monitor, so its bytes are neither reported as
		// progress nor included in the returned count. It is copied only when its size is above
		// zero.
		long forkSize = srcFile.resourceForkSize();
		if (forkSize > 0L)
			copyUsingFileChannel(srcPath + "/" + HFSPlus.RESOURCE_FORK_PATH, forkSize,
							dstPath + "/" + HFSPlus.RESOURCE_FORK_PATH, null);
		
		return copied;
		
	}
	
	/**
	 * Copies a file using the {@link FileChannel}s of both the source and the destination files.
	 * <p>
	 * The control flow is:
	 * <ol>
	 *   <li>record whether {@code dst} existed, then open {@code FileInputStream(src)} and
	 *       {@code FileOutputStream(dst)}.</li>
	 *   <li>Loop {@code transferTo} in chunks of at most 4 MB; the copy stops early when the
	 *       monitor rejects the transferred bytes.</li>
	 *   <li>Every {@code IOException|RuntimeException|Error} path deletes the
	 *       partial {@code dst} (if it did not exist before) and rethrows.</li>
	 *   <li>Both streams are closed in {@code finally} ({@link StreamUtil#closeSilently} swallows
	 *       close failures), which also closes the underlying {@link FileChannel}s.</li>
	 * </ol>
	 */
	public static final long copyUsingFileChannel(String srcPath, long srcSize, String dstPath, ISyncProgressMonitor spm) throws IOException {
		File dstAsFile = new File(dstPath);
		// Existence is recorded before FileOutputStream creates or truncates dstPath. A file that
		// was already there is therefore never deleted on failure.
		boolean dstPreExisted = dstAsFile.exists();
		FileInputStream fis = new FileInputStream(srcPath);
		try {
			FileChannel ifc = fis.getChannel();
			
			FileOutputStream fos = new FileOutputStream(dstPath);
			try {
				FileChannel ofc = fos.getChannel();
				long position = 0L;
				// The copy is bounded by srcSize, not by end of file, so bytes appended to the
				// source after its size was taken are not copied. transferTo may move fewer bytes
				// than asked, so the position advances by the actual count. Example: srcSize 10 MB
				// gives chunks of 4, 4 and 2 MB. A source that shrank ends the copy at its end.
				while (position < srcSize) {
					long transferred = ifc.transferTo(position, 4L * 1024 * 1024, ofc);
					if (transferred == 0)
						break;
					position += transferred;
					if (spm != null && !spm.bytesTransferred(transferred))
						return position;
				}
				if (spm != null) {
					spm.itemTransferred();
				}
				return position;
			} finally {
				StreamUtil.closeSilently(fos);
			}
		} catch (IOException | RuntimeException | Error ex) {
			if (!dstPreExisted) cleanupPartialDestination(dstAsFile, ex);
			throw ex;
		} finally {
			StreamUtil.closeSilently(fis);
		}
	}
	
	/**
	 * Best-effort removal of a partially-written destination after an exception
	 * escaped a copy loop. Never throws: cleanup failure is logged and swallowed,
	 * and attached to the original {@code Throwable} as a suppressed exception if given.
	 */
	private static void cleanupPartialDestination(File dst, Throwable original) {
		try {
			if (dst.exists() && !dst.delete() && dst.exists()) {
				LOG.warn("Could not remove partial destination after failed copy/move: " + dst.getPath());
			}
		} catch (Throwable cleanupEx) {
			LOG.warn("Cleanup of partial destination failed: " + dst, cleanupEx);
			if (original != null) original.addSuppressed(cleanupEx);
		}
	}
	
	public static final void deleteFile(IFile file, ISyncProgressMonitor spm) throws IOException {
		// A cancelled monitor skips the delete without an error, so a move then leaves both source
		// and destination in place.
		if (spm != null && spm.isCanceled())
			return;
		
		// A failed delete is an error only if the file still exists afterwards.
		if (!file.delete() && file.exists()) {
			String msg = "Couldn't delete: " + file;
			LOG.error(msg);
			throw new IOException(msg);
			
		}
		
	}
	
	public static final boolean deletePath(File path, IDeleteProgressMonitor pm) {
		Action action;
		
		if (path.isDirectory()) {
			action = deleteRecursively(path, pm);
			
		} else {
			action = deleteSingle(path, pm);
			
		}
		
		// True only when no action was reported, meaning everything was deleted. Any
		// RETRY-exhausted, ignore or cancel answer gives false.
		if (action == null)
			return true;
		return false;
		
	}
	/**
	 * deletes the contents recursively of the directory entering in action when 
	 * something goes wrong
	 * @return the action but if there is no action then null is returned 
	 */
	private static final Action deleteRecursively(File directory, IDeleteProgressMonitor pm) {
		Action listFailedAction = null;
		int attempt = 0;
		File[] list;
		
		// Listing is retried only while the monitor answers RETRY. A directory that has vanished
		// counts as deleted, and with no monitor the first failure cancels.
		while((list = directory.listFiles()) == null) {
			++attempt;
			
			LOG.warn("Failed to list contents of " + directory);
			if (!directory.exists()) {
				return null;
				
			}
			
			if(pm != null) {
				listFailedAction = pm.itemListFailed(directory, attempt);
				if (listFailedAction == null)
					throw new IllegalStateException("Should not return null");
				
			} else {
				listFailedAction = Action.CANCEL;
				
			}
			
			if (listFailedAction == null || listFailedAction != Action.RETRY)
				break;
			
		}
		
		if(list == null) {
			return listFailedAction;
			
		}
		
		assert list != null;
		
		
		Action actionForFailed = null;
		for(File path : list) {
			Action action;
			if (path.isDirectory()) {
				action = deleteRecursively(path, pm);
				
			} else {
				action = deleteSingle(path, pm);
				
			}
			
			// The last non-null child action is kept, and CANCEL stops at once. The directory
			// itself is deleted only when every child was deleted.
			if(action != null) {
				actionForFailed = action;
				if (action == Action.CANCEL)
					return action;
				
			}
			
		}
		
		if(actionForFailed == null) {
			return deleteSingle(directory, pm);
			
		} else {
			return actionForFailed;
			
		}
		
	}
	/**
	 * return null if no action taken or the action taken
	 */
	private static final Action deleteSingle(File path, IDeleteProgressMonitor pm) {
		int attempt = 0;
		Action action;
		
		// delete is followed by exists, so a path removed by someone else in the meantime counts
		// as deleted rather than failed.
		while(!path.delete() && path.exists()) {
			++attempt;
			LOG.warn("Cannot delete path: " + path);
			if (pm != null) {
				action = pm.itemDeleteFailed(path, attempt);
				if (action == null)
					throw new IllegalStateException("Should not return null");
				
			} else {
				action = Action.CANCEL;
				
			}
			
			if (action != Action.RETRY) //cancel or ignore
				return action;
			
		}
		
		if (pm != null) {
			// A monitor answering false after a successful delete turns into CANCEL, which stops
			// the enclosing recursive delete.
			boolean ok = pm.itemDeleted(path);
			if(ok) {
				action = null;
				
			} else {
				action = Action.CANCEL;
				
			}
			
		} else {
			action = null;
			
		}
		
		
		return action;
		
		
	}
	
	public final static DefaultFileSystem getInstance() {
		return self;
	}
	
	
	public static FileInfo[] listFileInfosDefault(File file) throws IOException {
		File[] files = file.listFiles();
		// listFiles returns null for a non-directory or on an I/O error, which becomes an
		// IOException. An empty directory gives an empty array.
		if(files == null) {
			throw new IOException("Cannot list files for: " + file);
			
		} else {
			FileInfo[] fileInfos = new FileInfo[files.length];
			
			for(int fileInfoIx = 0; fileInfoIx < files.length; fileInfoIx++) {
				fileInfos[fileInfoIx] = FileInfo.createFromPath(files[fileInfoIx]);
				
			}
			
			return fileInfos;
			
		}
	}

	public static final long moveUsingFileChannel(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException	{
		long copied = copyUsingFileChannel(srcFile, dstFile, spm);
		deleteFile(srcFile, spm);
		return copied;
		
	}
	
	public static long moveUsingFileStream(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
		long copied = copyUsingStream(srcFile, dstFile, spm);
		deleteFile(srcFile, spm);
		return copied;
	}

	// rename only works on one filesystem - the one we are using
	public static final <T extends IFile> void renameFile(T srcFile, T dstFile, ISyncProgressMonitor spm) throws IOException {

		//the renameTo won't work in this case as the classes are different, that is files should use the fast renameTo not just for containment.
		if (!srcFile.getClass().isInstance(dstFile)) {
			throw new IOException("Cannot rename a resource as the source/destination resources are of different types: " + srcFile + " to "	+ dstFile);

		} else if (!Objects.equals(srcFile.getParentUri(), dstFile.getParentUri())) {
			// renameTo only changes the leaf name, so it cannot move into another folder.
			throw new IOException("Cannot rename a resource into another folder: " + srcFile + " to " + dstFile);
		}
		
		try {
			// A local destination is deleted before the rename. Any IOException from here on falls
			// back to a copy followed by a delete of the source.
			if (dstFile.exists() && dstFile.isLocal())
				IO.fileSystem().delete(new File(dstFile.getPath()), true);
			
			srcFile.renameTo(dstFile.getName(), null, true);
			if (spm != null) {
				spm.bytesTransferred(dstFile.size());
				spm.itemTransferred();
				
			}
			
		} catch (IOException e) {
			
			if(srcFile.isLocal() && dstFile.isLocal())
				moveUsingFileChannel(srcFile, dstFile, spm);
			else 
				moveUsingFileStream(srcFile, dstFile, spm);
			
		}
		
	}
	

	private static final int SUPPORTED_ATTRIBUTES = 134152192;
	
	private	DefaultFileSystem() {
		super(EnumSet.of(Feature.DIR_LIST, Feature.COPY, Feature.MOVE, Feature.COMPARE_BB, Feature.GET_FILE_INFO, Feature.SET_FILE_INFO, Feature.STORAGE_LISTENER, Feature.CREATE_SYM_LINK), SUPPORTED_ATTRIBUTES);
		
		Watcher watcher = null;
		try {
			watcher = new Watcher();
			
		} catch (IOException e) {
			LOG.warn("Cannot create watcher", e);
			// Without a watcher the storage-listener feature is disabled, and
			// add/removeStorageListener do nothing.
			disableSupportedFeature(Feature.STORAGE_LISTENER);
			
		}
		
		this.watcher = watcher;
		
	}
	
	@Override
	public void addStorageListener(File file, IStorageListener listener) {
		if (this.watcher != null) {
			try {
				watcher.registerPath(file.toPath(), listener);
				
			} catch (IOException e) {
				LOG.warn("Cannot register " + file, e);
				
			}
		}
	}
	
	@Override
	public void removeStorageListener(File file, IStorageListener listener) {
		if (this.watcher != null) {
			watcher.unregisterPath(file.toPath(), listener);
			
		}
	}
	
	@Override
	public boolean compareByteByByte(File path1, File path2, IProgressMonitor pm) throws IOException
	{
		if (!isSupported(Feature.COMPARE_BB))
			throw new UnsupportedOperationException("compareByteByByte");
		if (path1 == null) throw new NullPointerException("path1");
		if (path2 == null) throw new NullPointerException("path2");
		
		if (path1.isDirectory() || path2.isDirectory())
			return false;
		
		long size1 = path1.length();
		long size2 = path2.length();
		
		// A length of 0 is also what File.length reports for a missing file, so existence is
		// checked only in that case.
		if (size1 == 0L && !path1.exists())
			throw new FileNotFoundException("Path1 does not exist: " + path1);
		
		if (size2 == 0L && !path2.exists())
			throw new FileNotFoundException("Path2 does not exist: " + path2);
		
		if (size1 != size2)
			return false;
		
		
		FileInputStream is1 = new FileInputStream(path1);
		try {
			FileInputStream is2 = new FileInputStream(path2);
			try {
				byte[] buff1 = new byte[SIZE_BUF_COMPARE];
				byte[] buff2 = new byte[SIZE_BUF_COMPARE];
				
				while(true) {
					int bytesRead1 = is1.read(buff1);
					if (bytesRead1 <= 0) 
						break;
					
				
					for (int off = 0; off < bytesRead1; ) {
						// A single read may return fewer bytes than asked, so buff2 is filled up
						// to exactly bytesRead1 before the bytes are compared.
						int bytesRead2 = is2.read(buff2, off, bytesRead1 - off);
						if (bytesRead2 < 0)
							return false;
						
						off += bytesRead2;
					}
					for (int byteIx = 0; byteIx < bytesRead1; byteIx++) {
						if (buff1[byteIx] != buff2[byteIx]) {
							return false;
							
						}
						
					}
					// A cancelled compare returns false, the same answer as files that differ.
					if (pm != null && pm.isCanceled())
						return false;
					
				}
				
				// Equal lengths were checked up front, but the second file may have grown since;
				// any extra byte makes the files differ.
				return is2.read() == -1;
				
			}
			finally {
				StreamUtil.closeSilently(is2);
				
			}
			
		} finally {
			StreamUtil.closeSilently(is1);
			
		}
		
	}

	
	@Override
	public long copyFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
		
		return copyFileImpl(srcFile, dstFile, true, spm);
		
	}
	
	@Override
	public long copyFile(String srcPath, String dstPath, ISyncProgressMonitor spm) throws IOException {
		return copyUsingFileChannel(srcPath, new File(srcPath).length(), dstPath, spm);
		
	}
	
	@Override
	public boolean delete(File file, boolean moveToTrash)
	{
		return file.delete();
		
	}
	
	@Override
	protected FileInfo getFileInfoImpl(File path) throws NullPointerException, IOException {
		return getFileInfoJDK7(path);
	}

	@Override
	protected FileInfo[] listFileInfosImpl(File file, int attrMask, IProgressMonitor pm, int pmItemCount) throws IOException	{
		return listFileInfosDefault(file);
	}

	@Override
	public long moveFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException
	{
		if (!isSupported(Feature.MOVE))
			throw new UnsupportedOperationException("moveFile");
		if (srcFile == null) throw new NullPointerException("srcFile");
		if (dstFile == null) throw new NullPointerException("dstFile");
		
		long copied = 0L;
		boolean tryCopyDelete = true;
		try {
			// Only same-class files are tried as a rename. When the rename path fails, copyDelete
			// is tried; when copyDelete was the first attempt, its failure is rethrown as a new
			// IOException.
			if (srcFile.getClass().isInstance(dstFile)) {
				renameFile(srcFile, dstFile, spm);
				copied = dstFile.size();
				
			} else {
				tryCopyDelete = false;
				copied = copyDelete(srcFile, dstFile, spm);
				
			}
		} catch(IOException e) {
			if (!tryCopyDelete) {
				throw new IOException("Cannot move file: " + srcFile.getPath() + " to " + dstFile.getPath());
				
			}
			
			copied = copyDelete(srcFile, dstFile, spm);
			
		}
		
		return copied;
	}

	@Override
	protected void setFileInfoImpl(File path, FileInfo info, int validMask) throws NullPointerException, IOException {
		setFileInfoJDK7(path, info, validMask);
	}

	private final FileInfo getFileInfoJDK7(File file) throws IOException {
		Path path = file.toPath();
		Class<? extends BasicFileAttributes> clazz = getAttributesType(path);
		// NOFOLLOW_LINKS reads the link itself, so a symbolic link reports its own attributes and
		// the 0x40 flag.
		BasicFileAttributes attrs = Files.readAttributes(path, clazz, LinkOption.NOFOLLOW_LINKS);
		String name = path.getFileName() == null ? null : path.getFileName().toString();
		if(StringUtil.isEmpty(name))
			name = file.getPath();
		
		int attributes = 0;
		long size;
		// Directories always report size 0.
		if(attrs.isDirectory()) {
			size = 0L;
			attributes |= FileInfo.A_DIRECTORY; // directory
			
		} else {
			size = attrs.size();
			
		}
		
		long modified = timeToMs(attrs.lastModifiedTime());
		long created = timeToMs(attrs.creationTime());
		long accessed = timeToMs(attrs.lastAccessTime());

		if(attrs.isSymbolicLink())
			attributes |= FileInfo.A_SYM_LINK; // symbolic link
		
		if(attrs instanceof DosFileAttributes) {
			DosFileAttributes dos = (DosFileAttributes) attrs;
			if(dos.isHidden())
				attributes |= FileInfo.A_HIDDEN; // hidden
			
			if(dos.isSystem())
				attributes |= FileInfo.A_SYSTEM; // system
			
			if(dos.isArchive())
				attributes |= FileInfo.A_ARCHIVE; // archive
			
			// On DOS stores write permission is the inverse of read-only, while read and execute
			// come from File.canRead/canExecute.
			if(dos.isReadOnly())
				; //readonly?
			else
				attributes |= FileInfo.P_WRITE_USER; // write
			
			if(file.canRead())
				attributes |= FileInfo.P_READ_USER; // read
			
			if(file.canExecute())
				attributes |= FileInfo.P_EXEC_USER; // execute
			
		}
		
		Object oid = null;
		Object gid = null;
		if(attrs instanceof PosixFileAttributes) {
			PosixFileAttributes posix = (PosixFileAttributes) attrs;
			Set<PosixFilePermission> perms = posix.permissions();
			// Permissions map to bits 0x10000 through 0x1000000, the same bits setFileInfoJDK7
			// reads back. Example: rw-r--r-- gives 0x10000|0x20000|0x80000|0x400000 = 0x4B0000.
			for (PosixFilePermission perm : perms) {
				int flag = 0;
				switch(perm) {
				case OWNER_READ: flag = FileInfo.P_READ_USER; break;
				case OWNER_WRITE: flag = FileInfo.P_WRITE_USER; break;
				case OWNER_EXECUTE: flag = FileInfo.P_EXEC_USER; break;
				
				case GROUP_READ: flag = FileInfo.P_READ_GROUP; break;
				case GROUP_WRITE: flag = FileInfo.P_WRITE_GROUP; break;
				case GROUP_EXECUTE: flag = FileInfo.P_EXEC_GROUP; break;
				
				case OTHERS_READ: flag = FileInfo.P_READ_OTHERS; break;
				case OTHERS_WRITE: flag = FileInfo.P_WRITE_OTHERS; break;
				case OTHERS_EXECUTE: flag = FileInfo.P_EXEC_OTHERS; break;
				default:
					LOG.warn("Unused permission " + perm + " for " + path);
					continue;
				
				}
				attributes |= flag;
				
			}
			
			oid = posix.owner();
			gid = posix.group();
			
		}
		
		FileInfo info;
		// The extended info is used only when there is owner, group or a non-zero creation or
		// access time. timeToMs turns a missing time into 0, which counts as absent.
		if(oid != null || gid != null || created != 0L || accessed != 0L) {
			info = new FileInfoEx(name, attributes, size, modified, accessed, created, oid, gid);
			
		} else {
			info = new FileInfo(name, attributes, size, modified);
			
		}
		
		return info;
		
	}
	
	private void setFileInfoJDK6(File path, FileInfo info, int validMask) throws NullPointerException, IOException
	{
		// 1: permissions, 4: last modified time
		if((validMask & FileInfo.PERMISSIONS) != 0) {
			// The setters run in order and the first refusal throws, leaving the later ones
			// unapplied.
			if(!path.setReadable(info.hasPermission(FileInfo.P_READ_USER), !info.hasPermission(FileInfo.P_READ_OTHERS)))
				throw new IOException("Cannot set read permissions " + path);
			
			if(!path.setWritable(info.hasPermission(FileInfo.P_WRITE_USER), !info.hasPermission(FileInfo.P_WRITE_OTHERS)))
				throw new IOException("Cannot set write permissions " + path);
			
			if(!path.setExecutable(info.hasPermission(FileInfo.P_EXEC_USER), !info.hasPermission(FileInfo.P_EXEC_OTHERS)))
				throw new IOException("Cannot set execute permissions " + path);
			
		}
		
		if((validMask & FileInfo.LAST_MODIFIED_TIME) != 0) {
			if(!path.setLastModified(info.lastModifiedTime()))
				throw new IOException("Cannot set last modified time of " + path);
			
		}
		
	}

	private final void setFileInfoJDK7(File file, FileInfo info, int validMask) throws IOException {
		Path path = file.toPath();
		// The view family must match the one getAttributesType picks, so POSIX is preferred over
		// DOS in both.
		Class<? extends BasicFileAttributeView> clazz = getAttributesView(path);
		
		BasicFileAttributeView view = Files.getFileAttributeView(path, clazz, LinkOption.NOFOLLOW_LINKS);
		
		FileTime modified = null;
		FileTime created = null;
		FileTime accessed = null;
		// validMask bits: 4 last modified, 8 last access, 0x10 creation (extended info only), 1
		// permissions, 0x20 owner, 0x40 group.
		if((validMask & FileInfo.LAST_MODIFIED_TIME) != 0) // last modified time
			modified = FileTime.fromMillis(info.lastModifiedTime());
		
		if(info instanceof FileInfoEx) {
			FileInfoEx infoEx = (FileInfoEx) info;
			if ((validMask & FileInfo.LAST_ACCESS_TIME) != 0) // last access time
				accessed = FileTime.fromMillis(infoEx.lastAccessedTime());
				
			if((validMask & FileInfo.CREATION_TIME) != 0) // creation time
				created = FileTime.fromMillis(infoEx.createdTime());
			
		}
		
		// A null FileTime leaves that time unchanged, and the call is skipped when all three are
		// null.
		if(modified != null || created != null || accessed != null)
			view.setTimes(modified, accessed, created);
		
		if((validMask & FileInfo.PERMISSIONS) != 0) { // permissions
			if(view instanceof PosixFileAttributeView) {
				PosixFileAttributeView posix = (PosixFileAttributeView) view;
				Set<PosixFilePermission> list = new HashSet<PosixFilePermission>(3);
				int rawAttr = info.attributes();
				
				if((rawAttr & FileInfo.P_READ_USER) != 0)
					list.add(PosixFilePermission.OWNER_READ);
				if((rawAttr & FileInfo.P_WRITE_USER) != 0)
					list.add(PosixFilePermission.OWNER_WRITE);
				if((rawAttr & FileInfo.P_EXEC_USER) != 0)
					list.add(PosixFilePermission.OWNER_EXECUTE);
				
				if((rawAttr & FileInfo.P_READ_GROUP) != 0)
					list.add(PosixFilePermission.GROUP_READ);
				if((rawAttr & FileInfo.P_WRITE_GROUP) != 0)
					list.add(PosixFilePermission.GROUP_WRITE);
				if((rawAttr & FileInfo.P_EXEC_GROUP) != 0)
					list.add(PosixFilePermission.GROUP_EXECUTE);
				
				if((rawAttr & FileInfo.P_READ_OTHERS) != 0)
					list.add(PosixFilePermission.OTHERS_READ);
				if((rawAttr & FileInfo.P_WRITE_OTHERS) != 0)
					list.add(PosixFilePermission.OTHERS_WRITE);
				if((rawAttr & FileInfo.P_EXEC_OTHERS) != 0)
					list.add(PosixFilePermission.OTHERS_EXECUTE);
				
				// The permission set replaces the current one, so every bit not set in the
				// attributes is removed.
				posix.setPermissions(list);
				
			} else if(view instanceof DosFileAttributeView) {
				((DosFileAttributeView)view).setReadOnly(!info.hasPermission(FileInfo.P_WRITE_USER));
				
			} else {
				// With neither POSIX nor DOS support, only the permission bit is passed on,
				// because the times were already handled above.
				setFileInfoJDK6(file, info, FileInfo.PERMISSIONS);
				
			}
			
		}
		
		if(info instanceof FileInfoEx && view instanceof PosixFileAttributeView) {
			FileInfoEx infoEx = (FileInfoEx) info;
			PosixFileAttributeView posix = (PosixFileAttributeView) view;
			
			if((validMask & FileInfo.UID) != 0) { // owner
				Object oid = infoEx.getUid();
				// Owner and group are applied only when they are principals; any other value is
				// logged and skipped.
				if(oid instanceof UserPrincipal) {
					posix.setOwner((UserPrincipal)oid);
					
				} else {
					LOG.warn("Cannot set owner of " + path + " because of unknown instance: " + oid);
					
				}
				
			}
			
			if((validMask & FileInfo.GID) != 0) { // group
				Object gid = infoEx.getGid();
				if(gid instanceof GroupPrincipal) {
					posix.setGroup((GroupPrincipal)gid);
					
				} else {
					LOG.warn("Cannot set group of " + path + " because of unknown instance: " + gid);
					
				}
				
			}
			
		}
		
	}
	
	private final Class<? extends BasicFileAttributeView> getAttributesView(Path path) {
		Class<? extends BasicFileAttributeView> clazz;
		
		try {
			// A relative path has no root, so the path itself is used to find the file store. An
			// I/O failure falls back to the basic attributes.
			Path root = path.getRoot();
			if(root == null) {
				LOG.warn("Cannot get root of path " + path);
				root = path;
				
			}
			
			FileStore fs = Files.getFileStore(root);
			if(fs.supportsFileAttributeView(PosixFileAttributeView.class))
				clazz = PosixFileAttributeView.class;
			
			else if(fs.supportsFileAttributeView(DosFileAttributeView.class))
				clazz = DosFileAttributeView.class;
			
			else {
				LOG.warn("Unknown OS attributes support");
				
				clazz = BasicFileAttributeView.class;
				
			}
		} catch (IOException e) {
			LOG.warn("Cannot get file store " + path, e);
			
			clazz = BasicFileAttributeView.class;
			
		}
		
		return clazz;
		
	}
	
	private final Class<? extends BasicFileAttributes> getAttributesType(Path path) {
		Class<? extends BasicFileAttributes> classAttr;
		try {
			Path root = path.getRoot();
			if(root == null) {
				LOG.warn("Cannot get root of path " + path);
				root = path;
				
			}
			
			FileStore fs = Files.getFileStore(root);
			if(fs.supportsFileAttributeView(PosixFileAttributeView.class))
				classAttr = PosixFileAttributes.class;
			
			else if(fs.supportsFileAttributeView(DosFileAttributeView.class))
				classAttr = DosFileAttributes.class;
			
			else {
				LOG.warn("Unknown OS attributes support");
				classAttr = BasicFileAttributes.class;
				
			}
			
		} catch(IOException e) {
			LOG.warn("Cannot get file store " + path, e);
			classAttr =  BasicFileAttributes.class;
			
		}
		return classAttr;
		
	}
	
	private static final long timeToMs(FileTime fileTime) {
		return fileTime != null ? fileTime.toMillis() : 0L;
		
	}
	
	@Override
	protected void createSymbolicLinkImpl(File linkPath, String targetPath,
			boolean directory) throws IOException,
			UnsupportedOperationException {
		// The target is stored as given and not resolved, so a relative target stays relative to
		// the link's directory.
		Path target = Paths.get(targetPath);
		Files.createSymbolicLink(linkPath.toPath(), target);
		
	}

}
