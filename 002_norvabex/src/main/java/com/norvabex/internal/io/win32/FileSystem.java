package com.norvabex.internal.io.win32;

import com.norvabex.internal.io.IFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileSystem implements IFileSystem
{

	static {
		System.loadLibrary("norvabex");
	}
	
	private static class StorageSubscription
	{
		private int handle;
		private final Map name2listeners = new HashMap();
		public final String path;

		public StorageSubscription(String path)
		{
			super();
			this.path = path;
		}
		
		public synchronized void addListener(String name, IStorageListener listener)
		{
			IStorageListener[] listeners = (IStorageListener[])name2listeners.get(name);
			if (listeners != null) {
				int count = listeners.length;
				for (int i = 0; i < count; i++)
					if (listeners[i].equals(listener))
						// The given listener is already registered
						return;
				IStorageListener[] newListeners = new IStorageListener[count + 1];
				System.arraycopy(listeners, 0, newListeners, 0, count);
				newListeners[count] = listener;
				listeners = newListeners;
				name2listeners.put(name, listeners);
			}
			else
				name2listeners.put(name, new IStorageListener[] { listener });
		}

		public int getHandle()
		{
			return handle;
		}
		
		public synchronized void notifyListeners()
		{
			for (Iterator name2listenersIt = name2listeners.entrySet().iterator(); name2listenersIt.hasNext();) {
				Map.Entry entry = (Map.Entry)name2listenersIt.next();
				String name = (String)entry.getKey();
				int storageEventType;
				if (new File(this.path, name).exists())
					// The entry of interest has been added or modified.
					storageEventType = StorageEvent.CHANGED;
				else
					// The entry of interest has been deleted.
					storageEventType = StorageEvent.REMOVED;
				StorageEvent storageEvent = new StorageEvent(this, storageEventType, EMPTY_PATH_CAUSES);
				IStorageListener[] listeners = (IStorageListener[])entry.getValue();
				for (int listenerIx = 0; listenerIx < listeners.length; listenerIx++)
					listeners[listenerIx].storageChanged(storageEvent);
			}
		}
		
		public synchronized int removeListener(String name, IStorageListener listener)
		{
			IStorageListener[] listeners = (IStorageListener[])name2listeners.get(name);
			if (listeners != null) {
				int count = listeners.length;
				for (int i = 0; i < count; i++)
					if (listeners[i].equals(listener)) {
						if (count == 1)
							name2listeners.remove(name);
						else {
							IStorageListener[] newListeners = new IStorageListener[count - 1];
							System.arraycopy(listeners, 0, newListeners, 0, i);
							System.arraycopy(listeners, i + 1, newListeners, i, count - i - 1);
							listeners = newListeners;
							name2listeners.put(name, listeners);
						}
						break;
					}
			}
			return name2listeners.size();
		}

		public void setHandle(int handle)
		{
			this.handle = handle;
		}
		
	}

	private static final IPath[] EMPTY_PATH_CAUSES = { Path.EMPTY };

	/**
	 * The <code>FILE_NOTIFY_CHANGE_ATTRIBUTES</code> enumeration value
	 * indicates that the operating system is to report changes to file
	 * attributes.
	 */
	private static final int FILE_NOTIFY_CHANGE_ATTRIBUTES = 0x4;

	/**
	 * The <code>FILE_NOTIFY_CHANGE_DIR_NAME</code> enumeration value indicates
	 * that the operating system is to report the creation or deletion of a
	 * directory under the specified directory.
	 */
	private static final int FILE_NOTIFY_CHANGE_DIR_NAME = 0x2;

	/**
	 * The <code>FileNotifyFilter.FILE_NOTIFY_CHANGE_FILE_NAME</code>
	 * enumeration value indicates that the operating system is to report the
	 * creation, deletion, or renaming of a file in the specified directory.
	 */
	private static final int FILE_NOTIFY_CHANGE_FILE_NAME = 0x1;

	/**
	 * The <code>FILE_NOTIFY_CHANGE_LAST_WRITE</code> enumeration value
	 * indicates that the operating system is to report a change to the last
	 * time of write for the file in the specified directory. The operating
	 * system reports a change to the last write time for a directory only when
	 * the system writes to disk the time of the last write to the directory for
	 * any files in that directory.
	 */
	private static final int FILE_NOTIFY_CHANGE_LAST_WRITE = 0x10;

	/**
	 * The <code>FILE_NOTIFY_CHANGE_SIZE</code> enumeration value indicates
	 * that the operating system is to report any change to the file size for
	 * any files. The operating system reports a change in the size of the file
	 * when the file is written to disk.
	 */
	private static final int FILE_NOTIFY_CHANGE_SIZE = 0x8;
	
	private static final int WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT = 30000;

	/**
	 * The <code>WAIT_OBJECT_0</code> constant indicates that the state of the
	 * specified object is signaled. For <code>WaitForMultipleObjects</code>,
	 * this value minus the <code>WAIT_OBJECT_0</code> value indicates the
	 * <code>HANDLE</code> in the <code>handles</code> array which satisfied
	 * the wait.
	 */
	private static final int WAIT_OBJECT_0 = 0;

	/**
	 * The time-out interval has elapsed and the state is non-signaled.
	 */
	private static final int WAIT_TIMEOUT = 258;

	private final List storageSubscriptions = new ArrayList();

	private Runnable waitForMultipleObjects;

	private int waitForMultipleObjectsCount;

	public void addStorageListener(File file, IStorageListener listener)
	{
		synchronized (storageSubscriptions) {
			String path = file.getParent();
			StorageSubscription storageSubscription = getStorageSubscription(path);
			String name = file.getName();
			if (storageSubscription == null) {
				storageSubscription = addStorageSubscription(path);
				if (storageSubscription != null)
					storageSubscription.addListener(name, listener);
			}
			else
				storageSubscription.addListener(name, listener);
		}
	}

	private StorageSubscription addStorageSubscription(String path)
	{
		int[] handle = new int[1];
		StorageSubscription subscription = null;
		// Only the directory itself is watched, not its subtree.
		if (FindFirstChangeNotification(path, false, FILE_NOTIFY_CHANGE_ATTRIBUTES | FILE_NOTIFY_CHANGE_DIR_NAME | FILE_NOTIFY_CHANGE_FILE_NAME | FILE_NOTIFY_CHANGE_LAST_WRITE | FILE_NOTIFY_CHANGE_SIZE, handle) == 0) {
			subscription = new StorageSubscription(path);
			subscription.setHandle(handle[0]);
			storageSubscriptions.add(subscription);
			ensureWaitForMultipleObjects();
		}
		return subscription;
	}

	private void ensureWaitForMultipleObjects()
	{
		if (waitForMultipleObjects == null) {
			waitForMultipleObjects = new Runnable() {
				public void run()
				{
					try {
						waitForMultipleObjects();
					} finally {
						synchronized (storageSubscriptions) {
							if (this == waitForMultipleObjects) {
								waitForMultipleObjects = null;
								if (storageSubscriptions.size() > 0)
									ensureWaitForMultipleObjects();
							}
						}
					}
				}
			};
			Thread thread = new Thread(waitForMultipleObjects);
			thread.setDaemon(true);
			thread.setName("WaitForMultipleObjects-" + waitForMultipleObjectsCount++);
			thread.start();
		}
	}

	private native int FindCloseChangeNotification(int handle, boolean[] error);

	private native int FindFirstChangeNotification(String path, boolean watchSubtree, int notifyFilter, int[] handle);

	private native int FindNextChangeNotification(int handle, boolean[] error);

	private StorageSubscription getStorageSubscription(int handle)
	{
		for (Iterator i = storageSubscriptions.iterator(); i.hasNext();) {
			StorageSubscription s = (StorageSubscription)i.next();
			if (s.getHandle() == handle)
				return s;
		}
		return null;
	}

	private StorageSubscription getStorageSubscription(String path)
	{
		for (Iterator i = storageSubscriptions.iterator(); i.hasNext();) {
			StorageSubscription s = (StorageSubscription)i.next();
			if (s.path.equalsIgnoreCase(path))
				return s;
		}
		return null;
	}

	public int getUnixMode(File file, boolean resolveSymbolicLink)
	{
		throw new UnsupportedOperationException("getUnixMode");
	}

	public boolean isSymbolicLink(File file)
	{
		return false;
	}

	public boolean moveToTrash(File file)
	{
		return moveToTrash(file.getAbsolutePath());
	}

	private native boolean moveToTrash(String absolutePath);

	public byte[] readSymbolicLink(String symbolicLink)
	{
		return null;
	}

	public void removeStorageListener(File file, IStorageListener listener)
	{
		synchronized (storageSubscriptions) {
			StorageSubscription storageSubscription = getStorageSubscription(file.getParent());
			if ((storageSubscription != null) && (storageSubscription.removeListener(file.getName(), listener) <= 0))
				removeStorageSubscription(storageSubscription);
		}
	}

	private void removeStorageSubscription(StorageSubscription storageSubscription)
	{
		storageSubscriptions.remove(storageSubscription);
		FindCloseChangeNotification(storageSubscription.getHandle(), null);
	}

	public void setUnixMode(File file, int unixMode)
	{
		throw new UnsupportedOperationException("setUnixMode");
	}

	private void stopWaitForMultipleObjects()
	{
		waitForMultipleObjects = null;
		try {
			for (Iterator i = storageSubscriptions.iterator(); i.hasNext();) {
				StorageSubscription s = (StorageSubscription)i.next();
				int handle = s.getHandle();
				if (handle != 0)
					FindCloseChangeNotification(handle, null);
			}
		} finally {
			storageSubscriptions.clear();
		}
	}
	
	public boolean unixModeIsSupported()
	{
		return false;
	}

	private void waitForMultipleObjects()
	{
		int[] intPtr = new int[1];
		boolean[] boolPtr = new boolean[1];

		for (;;) {
			int[] handles;

			synchronized (storageSubscriptions) {
				// Make sure that there are still handles against which to wait.
				handles = new int[storageSubscriptions.size()];
				int handleCount = 0;
				for (Iterator iStorageSubscription = storageSubscriptions.iterator(); iStorageSubscription.hasNext();) {
					StorageSubscription s = (StorageSubscription)iStorageSubscription.next();
					int handle = s.getHandle();
					if (handle != 0)
						handles[handleCount++] = handle;
				}
				if (handleCount == 0) {
					stopWaitForMultipleObjects();
					break;
				}
			}

			int error = WaitForMultipleObjects(handles, false, WAIT_FOR_MULTIPLE_OBJECTS_TIMEOUT, intPtr);
			synchronized (storageSubscriptions) {
				if ((error == 0) && (storageSubscriptions.size() > 0)) {
					error = intPtr[0];
					if ((WAIT_TIMEOUT != error) && (error >= 0) && (error < (WAIT_OBJECT_0 + handles.length))) {
						error -= WAIT_OBJECT_0;
						// Only the signalled handle is reported and renewed. A removed
						// subscription has closed its handle already.
						int handle = handles[error];
						StorageSubscription storageSubscription = getStorageSubscription(handle);
						if (storageSubscription != null) {
							try {
								storageSubscription.notifyListeners();
							} finally {
								if ((FindNextChangeNotification(handle, boolPtr) != 0) || !boolPtr[0])
									removeStorageSubscription(storageSubscription);
							}
						}
					}
				}
				else {
					stopWaitForMultipleObjects();
					break;
				}
			}
		}
	}

	private native int WaitForMultipleObjects(int[] handles, boolean waitAll, int milliseconds, int[] error);
}
