package com.norvabex.internal.io.win32;

import com.norvabex.internal.io.BaseFileSystem;
import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IStorageListener;

import java.io.File;
import java.util.EnumSet;

/**
 * The Windows file system: the native calls of {@link BaseFileSystem}, with the trash and the
 * storage listeners of the native {@link FileSystem}. A feature whose native part is missing falls
 * back to {@link DefaultFileSystem}.
 */
public class Win32FileSystem extends BaseFileSystem {

	private FileSystem nativeFs;

	public Win32FileSystem() {
		super(EnumSet.of(Feature.COMPARE_BB, Feature.COPY, Feature.CREATE_SYM_LINK, Feature.DIR_LIST,
				Feature.GET_FILE_INFO, Feature.MOVE, Feature.MOVE_TO_TRASH, Feature.READ_SYM_LINK,
				Feature.SET_FILE_INFO, Feature.STORAGE_LISTENER), FileInfo.A_ALL);
	}

	/**
	 * Created on first use, as its class loads the native library.
	 * @throws UnsatisfiedLinkError when the native library cannot be loaded
	 */
	private synchronized FileSystem nativeFs() {
		try {
			if (nativeFs == null) {
				nativeFs = new FileSystem();
			}
			return nativeFs;
		}
		catch (final LinkageError ex) {
			final UnsatisfiedLinkError error = new UnsatisfiedLinkError(ex.toString());
			error.initCause(ex);
			throw error;
		}
	}

	@Override
	protected boolean deleteToTrash(final File file) {
		return nativeFs().moveToTrash(file);
	}

	@Override
	protected void addStorageListenerImpl(final File file, final IStorageListener listener) {
		try {
			nativeFs().addStorageListener(file, listener);
		}
		catch (final UnsatisfiedLinkError ex) {
			onNativeError(ex, Feature.STORAGE_LISTENER);
			DefaultFileSystem.getInstance().addStorageListener(file, listener);
		}
	}

	@Override
	protected void removeStorageListenerImpl(final File file, final IStorageListener listener) {
		try {
			nativeFs().removeStorageListener(file, listener);
		}
		catch (final UnsatisfiedLinkError ex) {
			onNativeError(ex, Feature.STORAGE_LISTENER);
			DefaultFileSystem.getInstance().removeStorageListener(file, listener);
		}
	}

}
