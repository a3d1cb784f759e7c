/*
 * Runs file operations through a native library when the matching feature is natively enabled, and
 * through DefaultFileSystem otherwise. The constructor filters the subclass's native feature set
 * by system properties, then loads the library once per process and keeps the outcome in the
 * static loadResult shared by all instances. Most native calls catch UnsatisfiedLinkError and pass
 * it to onNativeError, which logs it and disables only that feature; the caller then either
 * retries through the default system or throws. IOExceptions from native code are rethrown with
 * the paths added. A separate group of methods creates, converts and releases native URL objects
 * addressed by long pointers.
 */
package com.norvabex.internal.io;

import com.norvabex.LibLoadResult;
import com.norvabex.LibraryLoader;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.FileInfo;
import com.norvabex.io.FileInfoEx;
import com.norvabex.io.IFile;
import com.norvabex.io.IO;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.NullSyncProgressMonitor;
import com.norvabex.io.Principal;
import com.norvabex.io.UrlEx;
import com.norvabex.util.Checker;
import com.norvabex.util.OS;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class BaseFileSystem extends AbstractFileSystem {

	/** Result (success) while loading the native libraries. */
	private static LibLoadResult loadResult = LibLoadResult.UNDEFINED;

	private static final Logger LOG = LoggerFactory.getLogger(
			BaseFileSystem.class);

	/**
	 * Default flag for the native move/copy operation.
	 */
	protected static final int OPT_DEFAULT = 0;

	/**
	 * Flag for move operations that do not overwrite an existing destination path.
	 */
	protected static final int OPT_NO_REPLACE_EXISTING = 1;

	/**
	 * Check that the pointer to the OS native object is not invalid
	 * (nullptr).
	 * @param pointer to check.
	 * @throws IllegalArgumentException if given pointer is zero.
	 */
	private static final void checkPointer(final long pointer) {
		// Only zero is rejected; any nonzero value goes on to the native call unchecked.
		if (pointer == 0) {
			throw new IllegalArgumentException("pointer");
		}
	}

	/**
	 * Given a set of natively supported features, check for those that
	 * could be overridden by the current system property values.
	 * @param supportedFeatures to check.
	 * @return set of supported features.
	 */
	private static final EnumSet<Feature> checkSupportedFeatures(
			final EnumSet<Feature> supportedFeatures) {

		if (supportedFeatures == null) {
			throw new NullPointerException("supportedFeatures");
		}

		// Overrides are read from system properties named "com.norvabex.io.native." plus the
		// feature's property key. Only the values "true" and "false" act; a missing, empty or
		// other value leaves the feature as given. Example: if a feature's key is set to "false",
		// that feature is removed from the returned set and a warning is logged.
		final Properties props = System.getProperties();
		// Working on a clone leaves the caller's set untouched. It also lets the loop iterate the
		// original while features are removed from the copy.
		final EnumSet<Feature> outSet = supportedFeatures.clone();

		// Only features already in the given set are visited, so properties for any other feature
		// are never read.
		for (final Feature feature : supportedFeatures) {

			final String key = "com.norvabex.io.native." + feature
					.getPropertyKey();

			final String value = props.getProperty(key);
			if (value != null && value.length() > 0) {
				if (value.equals("true")) {
					if (outSet.add(feature)) {
						LOG.warn("Enable " + feature);
					}
				}
				else if (value.equals("false")) {
					if (outSet.remove(feature)) {
						LOG.warn("Disable " + feature);
					}
				}
			}
		}
		return outSet;
	}

	/**
	 * Extracts the given path with end separator for FindFirstFile()
	 * or opendir().
	 *
	 * @param filePath directory
	 * @return directory path
	 */
	private static final String pathToString(final File filePath) {

		// On Windows a "\*" wildcard is appended, so "C:\data" becomes "C:\data\*". Elsewhere a
		// "/" is added unless one is already there, so "/tmp" becomes "/tmp/" while "/" stays "/".
		// The isEmpty test keeps charAt from running on an empty string.
		String path = filePath.getAbsolutePath();
		if (File.separatorChar == '\\') {
			path = path.concat("\\*");
		}
		else if (path.isEmpty() || path.charAt(path.length() - 1) != '/') {
			path = path.concat("/");
		}
		return path;
	}

	/**
	 * The feature set handed to super is already filtered by checkSupportedFeatures, so every
	 * later isSupportedNative check sees the property overrides.
	 */
	protected BaseFileSystem(final EnumSet<Feature> supportedFeatures,
		final int supportedAttributes)
	throws UnsatisfiedLinkError {
		// Supported features may be overridden by system properties.
		super(checkSupportedFeatures(supportedFeatures), supportedAttributes);

		if (loadResult == LibLoadResult.UNDEFINED) {
			loadResult = LibraryLoader.loadLibrary("norvabex");

			if (loadResult == LibLoadResult.SUCCESS) {
				// loadResult is set to FAILURE before native static initialisation. If nInitStatic
				// throws, the stored result stays FAILURE; it becomes SUCCESS only after
				// nInitStatic returns.
				loadResult = LibLoadResult.FAILURE;
				nInitStatic();
				loadResult = LibLoadResult.SUCCESS;
			}
		}
		else {
			LOG.warn("loadLibrary already called with result: " + loadResult);
		}
	}

	/**
	 * Checks the pointer and URL_EX support before the native call and returns the native result
	 * as is. Success is logged at info level, failure as a warning, and an UnsatisfiedLinkError
	 * here is not caught.
	 */
	public boolean allowSecureAccess(final long pointer,
		final boolean allow) {

		checkPointer(pointer);
		urlCheckSupported();

		final boolean success = nAllowSecureAccess(pointer, allow);
		if (success) {
			if (LOG.isInfoEnabled()) {
				LOG.info((allow ? "Allow" : "Deny") + "SecureAccess URL succeeded: " + pointer);
			}
		}
		else {
			LOG.warn((allow ? "Allow" : "Deny") + "SecureAccess URL failed: " + pointer);
		}
		return success;
	}

	@Override
	public boolean compareByteByByte(final File path1,
		final File path2, final IProgressMonitor pm)
	throws IOException {

		// isSupported also counts the default system, so the call is refused only when neither
		// side supports byte comparison.
		if (!isSupported(Feature.COMPARE_BB)) {
			throw new UnsupportedOperationException("compareByteByByte");
		}
		if (path1 == null) {
			throw new NullPointerException("path1");
		}
		if (path2 == null) {
			throw new NullPointerException("path2");
		}

		// If either path is a directory, the method returns false without comparing any bytes.
		if (path1.isDirectory() || path2.isDirectory()) {
			return false; // Neither may be a directory
		}

		if (isSupportedNative(Feature.COMPARE_BB)) {
			try {
				return nCompareByteByByte(path1.getPath(), path2.getPath(), pm);
			}
			catch (final IOException ex) {
				// The rethrown exception carries the native message followed by both paths.
				throw new IOException(ex.getMessage() + ": '"
						+ path1 + " / '" + path2 + "'");
			}
			catch (final UnsatisfiedLinkError ex) {
				// After the feature is disabled, control falls through to the default comparison,
				// so the caller still gets a result.
				onNativeError(ex, Feature.COMPARE_BB);
			}
		}
		return DefaultFileSystem.getInstance().compareByteByByte(
				path1, path2, pm);
	}

	@Override
	public long copyFile(final IFile srcFile,
		final IFile dstFile,
		final ISyncProgressMonitor spm)
	throws IOException {

		if (!isSupported(Feature.COPY)) {
			throw new UnsupportedOperationException("copyFile");
		}

		if (srcFile == null) {
			throw new NullPointerException("srcFile");
		}
		if (dstFile == null) {
			throw new NullPointerException("dstFile");
		}

		long bytes = 0;
		// Only a local-to-local copy goes native. A non-local side, or COPY being natively
		// disabled, sends the IFile objects to the default copy.
		if (srcFile.isLocal() && dstFile.isLocal()
				&& isSupportedNative(Feature.COPY)) {

			final String srcPath = srcFile.getPath();
			final String dstPath = dstFile.getPath();

			bytes = copyFile(srcPath, dstPath, spm);
			if (!isSupportedNative(Feature.COPY)) {
				// The native library was missing and the default file system copied the bytes;
				// the file info is copied as its own copy does.
				DefaultFileSystem.copyFileInfo(srcFile, dstFile);
			}

			// Only on macOS does this compare the copied file info with the source's and log a
			// mismatch; it never fails the copy.
			postProcessLocalFileInfo(false, srcFile, srcPath, dstPath);
			return bytes;
		}

		return DefaultFileSystem.getInstance().copyFile(srcFile, dstFile, spm);
	}

	/**
	 * Copy a file using native API but without checking the current status of the FileSystem to disable some features.
	 * @param srcPath
	 * @param dstPath
	 * @return bytes copied.
	 * @throws IOException invalid path or access/reading/writing denied.
	 * @see #nCopyFileCallback for parameters information.
	 */
	@Override
	public long copyFile(final String srcPath, final String dstPath, ISyncProgressMonitor spm) throws IOException {
		long bytes = 0;
		try {
			// A null monitor is replaced, so itemTransferred and the default fallback always
			// receive one.
			if (spm == null) {
				spm = new NullSyncProgressMonitor();
			}
			bytes = nCopyFileCallback(srcPath, dstPath, OPT_DEFAULT, spm);
			// The item is reported before the byte count is checked, so a failed native copy still
			// counts as one transferred item.
			spm.itemTransferred();
			// A negative count from native code means failure. The IOException built here is
			// caught by the handler below and wrapped again with "Reason", so callers see both
			// messages.
			if (bytes < 0) {
				final String msg = "Couldn''t copy ''{0}'' to ''{1}''. Native copied: {2} bytes.";
				throw new IOException(NLS.bind(msg, new String[] { srcPath, dstPath, Long.toString(bytes)}));
			}
		} catch (final IOException ex) {
			final String msg = "Couldn''t copy ''{0}'' to ''{1}''. Reason: {2}";
			throw new IOException(NLS.bind(msg,
					new String[] { srcPath, dstPath, ex.getMessage() }));
		} catch (final UnsatisfiedLinkError ex) {
			// COPY is disabled, and this copy goes through the default file system.
			onNativeError(ex, Feature.COPY);
			bytes = DefaultFileSystem.getInstance().copyFile(srcPath, dstPath, spm);
		}
		return bytes;
	}

	@Override
	protected void createSymbolicLinkImpl(final File linkPath,
		final String targetPath,
		final boolean directory)
	throws IOException, UnsupportedOperationException {

		if (isSupportedNative(Feature.CREATE_SYM_LINK)) {
			try {
				nCreateSymbolicLink(linkPath.getPath(), targetPath, directory);
				// Returns at once after native success. The default implementation below runs only
				// when the feature is off or has just been disabled.
				return;
			}
			catch (final IOException ex) {
				final String msg = "Couldn''t create symlink ''{0}'': {1}";
				throw new IOException(NLS.bind(msg, linkPath, ex.getMessage()));
			}
			catch (final UnsatisfiedLinkError ex) {
				onNativeError(ex, Feature.CREATE_SYM_LINK);
			}
		}
		DefaultFileSystem.getInstance().createSymbolicLink(
				linkPath, targetPath, directory);
	}

	@Override
	public final boolean delete(final File file, final boolean moveToTrash) {
		boolean success = false;

		// Trash is tried only when asked for and natively supported. Subclasses that enable
		// MOVE_TO_TRASH must override deleteToTrash: the base version throws
		// UnsupportedOperationException, and delete catches only UnsatisfiedLinkError.
		if (moveToTrash && isSupportedNative(Feature.MOVE_TO_TRASH)) {
			try {
				success = deleteToTrash(file);
			}
			catch (final UnsatisfiedLinkError ex) {
				// anyway, fallback
				onNativeError(ex, Feature.MOVE_TO_TRASH);
			}
		}
		// A false result from the trash move, missing support or a native error all fall through
		// to deletePath, with null passed as its second argument.
		if (!success) {
			// Reflects NO error messages
			success = DefaultFileSystem.deletePath(file, null);
		}

		return success;
	}

	/**
	 * @param file
	 * @return true if the file was moved to the trash.
	 */
	protected boolean deleteToTrash(final File file) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	protected final FileInfo getFileInfoImpl(final File path)
	throws IOException {

		if (isSupportedNative(Feature.GET_FILE_INFO)) {
			try {
				// FIELD_MASK_ALL asks for every field. A null result is treated as a missing path;
				// that IOException is caught below, so its final message is the path followed by
				// "Path does not exist".
				final FileInfo info = nGetFileInfo(path.getPath(), path.getName(), FileInfo.FIELD_MASK_ALL);

				if (info != null) {
					return info;
				}
				throw new IOException(NLS.bind("Path does not exist: ''{0}''", path));
			}
			catch (final IOException ex) {
				throw new IOException(NLS.bind("''{0}'': {1}", path, ex.getMessage()));
			}
			catch (final UnsatisfiedLinkError ex) {
				onNativeError(ex, Feature.GET_FILE_INFO);
			}
		}
		return DefaultFileSystem.getInstance().getFileInfo(path);
	}

	@Override
	protected final Principal getGroupImpl(final Object gid)
	throws IOException {

		// Unlike most operations here, this has no default fallback. Without native GET_GROUP it
		// fails at once, and a link error disables the feature and ends in an IOException.
		if (!isSupportedNative(Feature.GET_GROUP)) {
			throw new UnsupportedOperationException("Get group not supported");
		}
		int intGid = 0;
		// An Integer ID is passed both as an object and as its int value. A String is passed with
		// the int left at 0. Any other type, null included, is rejected before native code runs.
		if (gid instanceof Integer) {
			intGid = ((Integer)gid).intValue();
		}
		else if (!(gid instanceof String)) {
			throw new IllegalArgumentException("Invalid GID: " + gid
					+ " [" + gid.getClass() + "]");
		}

		try {
			return nGetGroup(gid, intGid);
		}
		catch (final IOException ex) {
			throw new IOException(NLS.bind("Couldn''t obtain Group onwer name for ID={0}. Reason: {1}",
					gid, ex.getMessage()));
		}
		catch (final UnsatisfiedLinkError ex) {
			onNativeError(ex, Feature.GET_GROUP);
			throw new IOException("No native API for getting Group name from ID", ex);
		}
	}

	@Override
	protected final Principal getOwnerImpl(final Object uid)
	throws IOException {

		if (!isSupportedNative(Feature.GET_USER)) {
			throw new UnsupportedOperationException("Get user not supported");
		}
		int intUid = 0;
		// Same split as for groups: an Integer UID passes its value, a String passes 0 as the int,
		// and other types are rejected.
		if (uid instanceof Integer) {
			intUid = ((Integer)uid).intValue();
		}
		else if (!(uid instanceof String)) {
			throw new IllegalArgumentException("Invalid UID: " + uid
					+ " [" + uid.getClass() + "]");
		}

		try {
			return nGetUser(uid, intUid);
		}
		catch (final IOException ex) {
			throw new IOException(NLS.bind("Couldn''t obtain Onwer name for ID={0}. Reason: {1}",
					uid, ex.getMessage()));
		}
		catch (final UnsatisfiedLinkError ex) {
			onNativeError(ex, Feature.GET_USER);
			throw new IOException("No native API for getting Owner name from ID", ex);
		}
	}

	@Override
	public final boolean isSupported(final Feature feature) {
		// Native support wins; otherwise the answer comes from DefaultFileSystem. So true here
		// does not mean native code will run.
		if (isSupportedNative(feature)) {
			return true;
		}
		return DefaultFileSystem.getInstance().isSupported(feature);
	}

	protected final boolean isSupportedNative(final Feature feature) {
		// Consults only the base class's feature set: the property-filtered native features, less
		// any that onNativeError has since asked it to disable.
		return super.isSupported(feature);
	}

	@Override
	protected final FileInfo [] listFileInfosImpl(final File filePath,
		final int fieldMask,
		final IProgressMonitor pm, int pmItemCount)
	throws IOException {

		if (isSupportedNative(Feature.DIR_LIST)) {
			final String path = pathToString(filePath);

			FileInfo [] fileInfos = null;
			try {
				// A progress monitor needs a positive item count
				if (pm != null && pmItemCount <= 0) {
					// Example: with a monitor and a count of 0 or less, the native listing is told
					// to expect 128 items.
					pmItemCount = 128;
				}
				fileInfos = nListFileInfos(path, fieldMask, pm, pmItemCount);
			}
			catch (final IOException ex) {
				throw new IOException(ex.getMessage() + " for: " + filePath);
			}
			catch (final UnsatisfiedLinkError ex) {
				// The feature is disabled, and this call lists through the default file system.
				onNativeError(ex, Feature.DIR_LIST);
				fileInfos = DefaultFileSystem.getInstance().listFileInfos(filePath, fieldMask, pm, pmItemCount);
			}

			// A null array from either the native call or the default fallback in the catch block
			// becomes an IOException.
			if (fileInfos == null) {
				throw new IOException(NLS.bind("Couldn''t natively list files for ''{0}''", filePath));
			}
			return fileInfos;
		}

		return DefaultFileSystem.getInstance().listFileInfos(
				filePath, fieldMask, pm, pmItemCount);
	}

	@Override
	public long moveFile(final IFile srcFile,
		final IFile dstFile,
		ISyncProgressMonitor spm)
	throws IOException {

		if (!isSupported(Feature.MOVE)) {
			throw new UnsupportedOperationException("moveFile");
		}
		if (srcFile == null) {
			throw new NullPointerException("srcFile");
		}
		if (dstFile == null) {
			throw new NullPointerException("dstFile");
		}
		if (spm == null) {
			// Replacing a null monitor here covers the native move, the rename-and-copy branch and
			// the final default move.
			spm = new NullSyncProgressMonitor();
		}

		if (srcFile.isLocal() && dstFile.isLocal()) {
			// Native MOVE takes priority. The COPY branch is considered only when MOVE is natively
			// off.
			if (isSupportedNative(Feature.MOVE)) {
				final String srcPath = srcFile.getPath();
				final String dstPath = dstFile.getPath();
				try {
					final long bytes = nMoveFileCallback(srcPath, dstPath, OPT_DEFAULT, spm);
					// As with copying, a negative count means failure, and the handler below wraps
					// this exception again.
					if (bytes < 0) {
						final String msg = "Couldn''t move ''{0}'' to ''{1}''. Native moved: {2} bytes.";
						throw new IOException(NLS.bind(msg, new String[] { srcPath, dstPath,
								Long.toString(bytes)}));
					}

					postProcessLocalFileInfo(true, srcFile, srcPath, dstPath);
					return bytes;
				}
				catch (final IOException ex) {
					final String msg = "Couldn''t move ''{0}'' to ''{1}''. Reason: {2}";
					throw new IOException(NLS.bind(msg, new String[] { srcPath, dstPath, ex.getMessage() }));
				}
				catch (final UnsatisfiedLinkError ex) {
					// There is no return after MOVE is disabled, so the move continues with the
					// default file system at the end of the method.
					onNativeError(ex, Feature.MOVE);
				}
			}
			else if (isSupportedNative(Feature.COPY)) {
				// Fallback "move": rename, or copy + delete if renaming fails.
				try {
					// When the rename succeeds, the destination's size is returned as the byte
					// count.
					DefaultFileSystem.renameFile(srcFile, dstFile, spm);
					return dstFile.size();
				} catch (final IOException e) {
					// If renaming throws, the file is copied through copyFile, which may itself go
					// native, and then the source is deleted. The copied byte count is returned.
					final long copied = copyFile(srcFile, dstFile, spm);
					DefaultFileSystem.deleteFile(srcFile, spm);
					return copied;
				}
			}
		}
		return DefaultFileSystem.getInstance().moveFile(srcFile, dstFile, spm);
	}

	private native boolean nAllowSecureAccess(long pointer,
			boolean allow);

	protected final native boolean nCompareByteByByte(String path1,
			String path2,
			IProgressMonitor pm)
	throws IOException;

	/**
	 * flags takes the OPT_ constants; every call shown here passes OPT_DEFAULT.
	 */
	protected native long nCopyFileCallback(String srcPath,
			String dstPath,
			int flags,
			ISyncProgressMonitor pm)
	throws IOException;

	private native void nCreateSymbolicLink(String linkPath,
			String targetPath,
			boolean directory)
	throws IOException;

	protected final native FileInfo nGetFileInfo(String path,
			String name,
			int fieldMask)
	throws IOException;

	private native Principal nGetGroup(Object gid,
			int intGid)
	throws IOException;

	private native Principal nGetUser(Object uid,
			int intUid)
	throws IOException;

	protected native void nInitStatic()
	throws IllegalStateException;

	protected native FileInfo [] nListFileInfos(String path,
			int fieldMask,
			IProgressMonitor pm, int pmItemCount)
	throws IOException;

	protected native long nMoveFileCallback(String srcPath,
			String dstPath,
			int flags,
			ISyncProgressMonitor pm);

	private native String nReadSymbolicLink(String path)
	throws IOException;

	protected final native void nSetFileInfo(String path,
			int validMask,
			long modifiedTime,
			long accessedTime,
			long createdTime,
			int attributes)
	throws IOException;

	private native void nUrlDeleteBookmark(long pointer);

	private native UrlEx nUrlFromBookmark(byte [] bookmark)
	throws IOException;

	private native UrlEx nUrlFromPath(String path)
	throws IOException;

	private native void nUrlRelease(long pointer);

	private native byte [] nUrlToBookmark(long pointer)
	throws IOException;

	/**
	 * Notification of a native error by disabling just that feature.
	 * @param ex not null.
	 * @param feature that failed in JNI.
	 */
	protected final void onNativeError(final Error ex,
		final Feature feature) {
		// The error is logged under the feature's name and nothing is rethrown. Each caller
		// decides whether to fall back or throw once this returns.
		LOG.error(feature + "", ex);
		// No throw at all, just disable further calls
		super.disableSupportedFeature(feature);
	}

	@Override
	public String readSymbolicLink(final String path)
	throws UnsupportedOperationException, IOException {

		if (isSupportedNative(Feature.READ_SYM_LINK)) {
			try {
				final String target = nReadSymbolicLink(path);
				// A null target from native code counts as failure; the handler below appends the
				// path to the message.
				if (target == null) {
					throw new IOException("null target " + path);
				}

				if (LOG.isInfoEnabled()) {
					LOG.info("readLink of '" + path + "' target: '" + target + "'");
				}
				return target;
			}
			catch (final IOException e) {
				throw new IOException(e.getMessage() + ": '" + path + "': ");
			}
			catch (final UnsatisfiedLinkError ex) {
				onNativeError(ex, Feature.READ_SYM_LINK);
			}
		}
		return DefaultFileSystem.getInstance().readSymbolicLink(path);
	}

	@Override
	protected final void setFileInfoImpl(final File path,
		final FileInfo info,
		int validMask)
	throws IOException {

		if (isSupportedNative(Feature.SET_FILE_INFO)) {
			long lastAccessTime, creationTime;

			// Only a FileInfoEx supplies access and creation times. For any other FileInfo both
			// are sent as 0 and their mask bits are cleared.
			if (info instanceof FileInfoEx) {
				final FileInfoEx infoEx = (FileInfoEx)info;
				lastAccessTime = infoEx.lastAccessedTime();
				creationTime = infoEx.createdTime();
			}
			else { // Not times
				lastAccessTime = 0;
				creationTime = 0;
				// Clear the last-accessed and created time bits
				validMask &=~0x18;
			}

			try {
				// The before-and-after check runs only when info logging is on, and it costs two
				// extra file info reads. It only logs and never changes the outcome.
				final boolean toCheck = LOG.isInfoEnabled();

				final FileInfo fileInfoBefore = toCheck ? IO.fileSystem().getFileInfo(path) : null;

				nSetFileInfo(path.getPath(),
					validMask, info.lastModifiedTime(), lastAccessTime, creationTime,
					info.attributes());

				if (toCheck) {
					final FileInfo fileInfoAfter = IO.fileSystem().getFileInfo(path);
					// Check desired behavior, if date was changed
					if ((validMask & FileInfo.LAST_MODIFIED_TIME) != 0) {
						if ( fileInfoAfter.lastModifiedTime() != info  .lastModifiedTime()) {
							LOG.warn("SetFileInfo desired date differs from set '" + path
									+ "': " + info         .lastModifiedTime()
									+ " != " + fileInfoAfter.lastModifiedTime());
						}
					}
					// Check unaffected behavior
					else if (fileInfoAfter.lastModifiedTime() != fileInfoBefore.lastModifiedTime()) {
						LOG.warn("SetFileInfo date was changed '" + path
								+ "': " + fileInfoBefore.lastModifiedTime()
								+ " != " + fileInfoAfter .lastModifiedTime()
								+ " on mask=" + validMask);
					}

					// The permissions bit is checked the same way as the modified time.
					if ((validMask & FileInfo.PERMISSIONS) != 0) {
						if ( fileInfoAfter.permissions() != info  .permissions()) {
							LOG.warn("SetFileInfo desired permissions differs from set '" + path
									+ "': " + FileInfo.toStringAttributes(info         .permissions())
									+ " != " + FileInfo.toStringAttributes(fileInfoAfter.permissions()));
						}
					}
					else if (fileInfoAfter.permissions() != fileInfoBefore.permissions()) {
						LOG.warn("SetFileInfo permissions were changed '" + path
								+ "': " + FileInfo.toStringAttributes(fileInfoBefore.permissions())
								+ " != " + FileInfo.toStringAttributes(fileInfoAfter .permissions())
								+ " on mask=" + validMask);
					}
				}
				return;
			}
			catch (final IOException ex) {
				throw new IOException(ex.getMessage() + ": '" + path + "'");
			}
			catch (final UnsatisfiedLinkError ex) {
				onNativeError(ex, Feature.SET_FILE_INFO);
			}
		}
		DefaultFileSystem.getInstance().setFileInfo(path, info, validMask);
	}

	/**
	 * Throws if Feature.URL_EX is not supported by the current
	 * platform/FileSystem.
	 */
	private final void urlCheckSupported() {
		if (!isSupportedNative(Feature.URL_EX)) {
			throw new UnsupportedOperationException("UrlEx not supported");
		}
	}

	/**
	 * Checks the pointer and URL_EX support first; a native link error here is not caught.
	 */
	public void urlDeleteBookmark(final long pointer) {
		checkPointer(pointer);
		urlCheckSupported();

		nUrlDeleteBookmark(pointer);

		if (LOG.isInfoEnabled()) {
			LOG.info("Delete bookmark: " + pointer);
		}
	}

	public UrlEx urlFromBookmark(final byte [] bookmark)
	throws IOException {
		if (bookmark == null) {
			throw new IllegalArgumentException("null bookmark");
		}
		// An empty array is rejected just like null, before the support check.
		if (bookmark.length <= 0) {
			throw new IllegalArgumentException("empty bookmark");
		}
		urlCheckSupported();

		UrlEx url;
		try {
			url = nUrlFromBookmark(bookmark);

			if (LOG.isInfoEnabled()) {
				LOG.info("Creates URL from bookmark: " + url);
			}
		}
		catch (final UnsatisfiedLinkError ex) {
			onNativeError(ex, Feature.URL_EX);
			// After URL_EX is disabled the call fails with UnsupportedOperationException, because
			// the URL methods have no default fallback.
			throw new UnsupportedOperationException();
		}
		if (url == null) {
			// The message gives only the bookmark's length, not its bytes.
			throw new IOException("Cannot create URL from bookmark: "
					+ bookmark.length);
		}
		return url;
	}

	public final UrlEx urlFromPath(final String path)
	throws IOException {
		if (path == null || path.isEmpty()) {
			throw new IllegalArgumentException("'path' cannot be null nor empty");
		}
		urlCheckSupported();

		UrlEx url;
		try {
			// An IOException from native code is rethrown with the path appended; a null result is
			// turned into an IOException below.
			url = nUrlFromPath(path);

			if (LOG.isInfoEnabled()) {
				LOG.info("Creates URL from str: " + path);
			}
		}
		catch (final IOException ex) {
			throw new IOException(ex.getMessage() + ": '" + path + "'");
		}
		catch (final UnsatisfiedLinkError ex) {
			onNativeError(ex, Feature.URL_EX);
			throw new UnsupportedOperationException();
		}
		if (url == null) {
			throw new IOException("Cannot create URL from string: "
					+ path);
		}
		return url;
	}

	public void urlRelease(final long pointer) {
		checkPointer(pointer);
		urlCheckSupported();

		nUrlRelease(pointer);

		if (LOG.isInfoEnabled()) {
			LOG.info("Release URL: " + pointer);
		}
	}

	public byte[] urlToBookmark(final long pointer)
	throws IOException {
		checkPointer(pointer);
		urlCheckSupported();

		final byte [] bookmark = nUrlToBookmark(pointer);

		// Both a null and a zero-length result from native code count as failure.
		if (bookmark == null || bookmark.length <= 0) {
			throw new IOException("Cannot create bookmark from URL: "
					+ pointer);
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Creates URL bookmark: " + bookmark.length);
		}
		return bookmark;
	}

	@Override
	public final void addStorageListener(final File file,
		final IStorageListener listener) {
		// Only the file is checked for null; the listener is passed on unchecked.
		Checker.notNull(file, "file");

		if (isSupportedNative(Feature.STORAGE_LISTENER)) {
			// Subclasses that enable STORAGE_LISTENER must override addStorageListenerImpl, since
			// the base version throws.
			addStorageListenerImpl(file, listener);
		}
		else {
			DefaultFileSystem.getInstance().addStorageListener(file, listener);
		}
	}

	@Override
	public final void removeStorageListener(final File file,
		final IStorageListener listener) {
		Checker.notNull(file, "file");

		// Removal follows the same native-or-default split as adding. A listener is therefore
		// removed from the side it was added to only while the feature setting stays unchanged.
		if (isSupportedNative(Feature.STORAGE_LISTENER)) {
			removeStorageListenerImpl(file, listener);
		}
		else {
			DefaultFileSystem.getInstance().removeStorageListener(file, listener);
		}
	}

	protected void addStorageListenerImpl(final File file, final IStorageListener listener) {
		throw new UnsupportedOperationException("No native storage implemented");
	}

	protected void removeStorageListenerImpl(final File file, final IStorageListener listener) {
		throw new UnsupportedOperationException("No native storage implemented");
	}

	private void postProcessLocalFileInfo(final boolean isMove, final IFile srcFile, final String srcPath, final String dstPath) {
		// Runs only on macOS; on other systems it returns without reading any file info.
		if (OS.OSX) {
			try {
				final File dst = new File(dstPath);
				final FileInfo dstFI = IO.fileSystem().getFileInfo(dst);
				final FileInfo srcFI = srcFile.getFileInfo();

				// equalsSettable compares the destination's info, read through IO.fileSystem(),
				// with the source IFile's info.
				if (!dstFI.equalsSettable(srcFI)) {
					LOG.warn(NLS.bind("{0}: : source: ''{1}'' ({2}) != target: ''{3}'' ({4})",
						new String[] { isMove ? "MOVE" : "COPY", srcPath, srcFI.toString(), dstPath, dstFI.toString() }));
				}
			} catch (final Throwable ex) {
				LOG.warn("Alternative file info copy failed:", ex);
			}
		}
	}
}
