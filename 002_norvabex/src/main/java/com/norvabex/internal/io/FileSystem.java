/*
 * Picks one platform file system when the class loads and forwards each overridden operation to
 * it. On Windows it creates the Win32 implementation by reflection and falls back to
 * DefaultFileSystem if that fails for any reason; on other systems it uses DefaultFileSystem
 * directly. The chosen delegate's feature set and attribute mask are captured with it and passed
 * to the superclass constructor, so each instance reports what its delegate supports. All
 * instances share the single delegate kept in the static INIT result.
 */
package com.norvabex.internal.io;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.DefaultFileSystem;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFile;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.Principal;
import com.norvabex.util.OS;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public final class FileSystem extends AbstractFileSystem {
	/**
	 * Computed once during class initialization, before any constructor runs, and shared by every
	 * instance.
	 */
	private final static InitResult INIT = computeInit();
	private final AbstractFileSystem impl;

	/**
	 * Bundles the delegate with its features and attributes because the constructor's super(...)
	 * call must come first, so these values cannot be derived from the instance being built.
	 */
	private static class InitResult {
		final AbstractFileSystem impl;
		final EnumSet<Feature> features;
		final int attributes;

		InitResult(AbstractFileSystem impl, EnumSet<Feature> features, int attributes) {
			this.impl = impl;
			this.features = features;
			this.attributes = attributes;
		}
	}

	private static InitResult computeInit() {
		// Choose implementation
		AbstractFileSystem impl;
		if (OS.WIN) {
			// Loading by name needs no compile-time reference to the Win32 class, and catching
			// Throwable also covers linkage errors such as NoClassDefFoundError or
			// UnsatisfiedLinkError; both lead to the default implementation.
			try {
				Class<?> clazz = Class.forName("com.norvabex.internal.io.win32.Win32FileSystem");
				impl = (AbstractFileSystem) clazz.getConstructor().newInstance();
			} catch (Throwable e) {
				// Fallback to default
				System.err.println("Could not load Win32FileSystem, using DefaultFileSystem: " + e);
				impl = DefaultFileSystem.getInstance();
			}
		} else {
			impl = DefaultFileSystem.getInstance();
		}

		// Discover supported features reflectively
		EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
		int attributes = impl.getSupportedAttributes();
		// The features come from AbstractFileSystem's private supportedFeatures field on the
		// delegate and are copied into a new EnumSet, so this instance does not share the
		// delegate's set. If the field is missing or inaccessible, features stay empty while
		// attributes still come from the delegate.
		try {
			Field f = AbstractFileSystem.class.getDeclaredField("supportedFeatures");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			Set<Feature> set = (Set<Feature>) f.get(impl);
			// A null field value is treated the same as an empty set.
			if (set != null) {
				features.addAll(set);
			}
		} catch (Exception ignore) {
			// If reflection fails, leave features empty
		}
		return new InitResult(impl, features, attributes);
	}

	public FileSystem() {
		super(INIT.features, INIT.attributes);
		this.impl = INIT.impl;
	}

	@Override
	public void addStorageListener(File file, IStorageListener listener) {
		impl.addStorageListener(file, listener);
	}

	@Override
	public void removeStorageListener(File file, IStorageListener listener) {
		impl.removeStorageListener(file, listener);
	}

	@Override
	public Menu attachContextMenu(Control control, Menu menu, Set<File> paths) throws IOException, UnsupportedOperationException {
		return impl.attachContextMenu(control, menu, paths);
	}

	@Override
	public boolean compareByteByByte(File path1, File path2, IProgressMonitor pm) throws IOException {
		return impl.compareByteByByte(path1, path2, pm);
	}

	@Override
	public long copyFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
		return impl.copyFile(srcFile, dstFile, spm);
	}

	@Override
	public long copyFile(String srcPath, String dstPath, ISyncProgressMonitor spm) throws IOException {
		return impl.copyFile(srcPath, dstPath, spm);
	}

	@Override
	protected void createSymbolicLinkImpl(File linkPath, String targetPath, boolean directory) throws IOException, UnsupportedOperationException {
		// Each protected *Impl hook in this class forwards to the delegate's public method for the
		// same operation.
		impl.createSymbolicLink(linkPath, targetPath, directory);
	}

	@Override
	public boolean delete(File file, boolean moveToTrash) {
		return impl.delete(file, moveToTrash);
	}

	@Override
	protected FileInfo getFileInfoImpl(File path) throws IOException {
		return impl.getFileInfo(path);
	}

	@Override
	protected Principal getGroupImpl(Object gid) throws IOException {
		IPrincipal p = impl.getGroup(gid);
		// Any result that is not a Principal, including null, is returned as null.
		return p instanceof Principal ? (Principal) p : null;
	}

	@Override
	protected Principal getOwnerImpl(Object uid) throws IOException {
		// The owner is looked up through the delegate's getUser, not a separate owner method.
		IPrincipal p = impl.getUser(uid);
		return p instanceof Principal ? (Principal) p : null;
	}

	@Override
	public Image getThumbnail(Device display, File path, int maxWidth, int maxHeight) {
		return impl.getThumbnail(display, path, maxWidth, maxHeight);
	}

	@Override
	protected FileInfo[] listFileInfosImpl(File path, int fieldMask, IProgressMonitor pm, int pmItemCount) throws IOException {
		return impl.listFileInfos(path, fieldMask, pm, pmItemCount);
	}

	@Override
	public long moveFile(IFile srcFile, IFile dstFile, ISyncProgressMonitor spm) throws IOException {
		return impl.moveFile(srcFile, dstFile, spm);
	}

	@Override
	public String readSymbolicLink(String path) throws IOException, UnsupportedOperationException {
		return impl.readSymbolicLink(path);
	}

	@Override
	protected void setFileInfoImpl(File path, FileInfo info, int validMask) throws IOException {
		impl.setFileInfo(path, info, validMask);
	}
}
