package com.norvabex.internal.io.macosx;

import com.norvabex.internal.io.IFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * This is a macOS file system backed by the native "norvabex" library. Storage listeners share one
 * lazily opened kqueue serviced by a single daemon thread, and the storageSubscriptions lock
 * guards both the list and the kqueue state.
 */
public class FileSystem implements IFileSystem {
	/**
	 * Each path gets one open event-only descriptor, and that descriptor together with udata
	 * identifies which subscription a kernel event belongs to.
	 */
	private static class StorageSubscription {
		private IStorageListener[] listeners = NO_LISTENERS;
		public final String path;
		public final int fileDesc;
		public final int udata;

		public StorageSubscription(final String path, final int fileDesc,
				final int userData) {
			this.path = path;
			this.fileDesc = fileDesc;
			this.udata = userData;
		}

		/**
		 * The array is copy-on-write: it is replaced rather than mutated, and the shared empty
		 * NO_LISTENERS array is never written to. A listener equal to one already present is
		 * ignored.
		 */
		public synchronized void addListener(IStorageListener listener) {
			if (listeners != NO_LISTENERS) {
				int len = listeners.length;
				for (int i = 0; i < len; i++) {
					if (listeners[i].equals(listener))
						return;
				}
				IStorageListener[] newListeners = new IStorageListener[len + 1];
				System.arraycopy(listeners, 0, newListeners, 0, len);
				newListeners[len] = listener;
				listeners = newListeners;
			} else {
				listeners = new IStorageListener[] { listener };
			}
		}

		synchronized IStorageListener[] getListeners() {
			return listeners;
		}

		public synchronized void notifyListeners(StorageEvent evt) {
			for (int i = 0; i < listeners.length; i++)
				listeners[i].storageChanged(evt);
		}

		/**
		 * The count left is returned so the caller can drop the subscription once it reaches 0.
		 */
		public synchronized int removeListener(IStorageListener listener) {
			if (listeners != NO_LISTENERS) {
				int len = listeners.length;
				for (int i = 0; i < len; i++) {
					if (listeners[i].equals(listener)) {
						if (len == 1) {
							listeners = NO_LISTENERS;
						} else {
							IStorageListener[] newListeners = new IStorageListener[len - 1];
							System.arraycopy(listeners, 0, newListeners, 0, i);
							System.arraycopy(listeners, i + 1, newListeners, i,
									len - i - 1);
							listeners = newListeners;
						}
						break;
					}
				}
			}
			return listeners.length;
		}

	}

	private static final IPath[] EMPTY_PATH_CAUSES = new IPath[] { Path.EMPTY };
	private static final int EV_ADD = 0x0001; // add event to kq (implies enable)
	private static final int EV_CLEAR = 0x0020; // clear event after returning
	private static final int EV_DELETE = 0x0002; // delete event from kq
	private static final int EV_DISABLE = 0x0008; // disable event (not reported)
	private static final int EV_ENABLE = 0x0004; // re-enable event
	private static final int EVFILT_VNODE = -4; // attached to vnodes
	private static final int KEVENT_FFLAGS = 3;
	private static final int KEVENT_FILTER = 1;
	private static final int KEVENT_IDENT = 0;
	private static final int KEVENT_UDATA = 5;
	private static final int KEVENT_WAIT_TIMEOUT = 30;
	private static final IStorageListener[] NO_LISTENERS = {};
	private static final int NOTE_ATTRIB = 0x00000008; // vnode attr change
	private static final int NOTE_DELETE = 0x00000001; // vnode was removed
	private static final int NOTE_EXTEND = 0x00000004; // vnode size change
	private static final int NOTE_LINK = 0x00000010; // vnode link count change
	private static final int NOTE_RENAME = 0x00000020; // vnode renamed
	private static final int NOTE_REVOKE = 0x00000040; // vnode access was revoked
	private static final int NOTE_WRITE = 0x00000002; // vnode data written
	private static final int O_EVTONLY = 0x00008000; // descriptor requested for event notifications only

	private static final int S_IFLNK = 0xa000; // symbolic link mode

	static {
		System.loadLibrary("norvabex");
	}

	private Runnable keventWait;
	private int keventWaitCount;
	private int kqueue = -1;
	private final List<StorageSubscription> storageSubscriptions = new ArrayList<FileSystem.StorageSubscription>();

	@Override
	public void addStorageListener(File path, IStorageListener listener) {
		synchronized (storageSubscriptions) {
			int kq = getKQueue(true);
			// If no kqueue can be created, the listener is not registered and nothing reports the
			// failure.
			if (kq > -1) {
				String subPath = path.getAbsolutePath();
				StorageSubscription subscription = getStorageSubscription(subPath);
				if (subscription == null) {
					subscription = addStorageSubscription(subPath,
							new IStorageListener[] { listener });
				} else {
					subscription.addListener(listener);
				}
			}

		}
	}

	private StorageSubscription addStorageSubscription(String path,
			IStorageListener[] listeners) {
		int kq = getKQueue(true);
		if (kq > -1) {
			int[] opened = { -1 };
			if (0 == open(path, O_EVTONLY, opened)) {
				int fd = opened[0];
				StorageSubscription subscription = new StorageSubscription(
						path, fd, path.hashCode());
				// The subscription is listed before registering so the failure branch can remove
				// it, which also closes the descriptor.
				storageSubscriptions.add(subscription);

				// register the vnode with the kqueue
				int[] changelist = new int[6], eventlist = null;
				changelist[KEVENT_IDENT] = fd;
				changelist[KEVENT_FILTER] = EVFILT_VNODE;
				// EV_CLEAR resets the event state after delivery, so each change is reported once
				// rather than on every wait.
				changelist[2] = EV_ADD | EV_ENABLE | EV_CLEAR;
				changelist[KEVENT_FFLAGS] = NOTE_DELETE | NOTE_WRITE
						| NOTE_EXTEND | NOTE_ATTRIB | NOTE_LINK | NOTE_RENAME
						| NOTE_REVOKE;
				changelist[KEVENT_UDATA] = subscription.udata;
				if (0 == kevent(kq, changelist, eventlist, 0)) {
					// finally add the initial listeners
					for (int i = 0; i < listeners.length; i++) {
						subscription.addListener(listeners[i]);
					}
					// The waiting thread is started only after a registration has succeeded.
					ensureKEventWait(kq);
					return subscription;
				} else {
					removeStorageSubscription(subscription);
				}
			}
		}
		return null;
	}

	private native void close(int fd);

	private void closeKQueue() {
		if (kqueue != -1) {
			close(kqueue);
			kqueue = -1;
		}
		// Clearing this lets a later subscription start a new waiting thread; every descriptor is
		// closed and all subscriptions are dropped.
		keventWait = null;
		try {
			for (Iterator i = storageSubscriptions.iterator(); i.hasNext();) {
				StorageSubscription subscription = (StorageSubscription) i
						.next();
				close(subscription.fileDesc);
			}
		} finally {
			storageSubscriptions.clear();
		}
	}

	private void ensureKEventWait(int kq) {
		// Only start a waiting thread if none is running yet.
		if (kq != -1 && keventWait == null) {
			keventWait = new Runnable() {
				public void run() {
					keventWait(kq);
				}
			};
			java.lang.Thread keventWaitThread = new java.lang.Thread(
					keventWait);
			// The thread is a daemon, so a waiting thread never keeps the JVM alive.
			keventWaitThread.setDaemon(true);
			keventWaitThread.setName("KEventWait-" + keventWaitCount++);
			keventWaitThread.start();
		}
	}

	private int getKQueue(boolean ensureOpen) {
		if (kqueue == -1 && ensureOpen) {
			int[] opened = { -1 };
			if (0 == kqueue(opened)) {
				kqueue = opened[0];
			}
		}
		return kqueue;
	}

	private StorageSubscription getStorageSubscription(int originatingFd,
			int udata) {
		for (Iterator iter = storageSubscriptions.iterator(); iter.hasNext();) {
			StorageSubscription subscription = (StorageSubscription) iter
					.next();
			if (subscription.fileDesc == originatingFd
					&& subscription.udata == udata)
				return subscription;
		}
		return null;
	}

	private StorageSubscription getStorageSubscription(String path) {
		for (Iterator iter = storageSubscriptions.iterator(); iter.hasNext();) {
			StorageSubscription subscription = (StorageSubscription) iter
					.next();
			// Paths that differ only in letter case share one subscription.
			if (subscription.path.equalsIgnoreCase(path))
				return subscription;
		}
		return null;
	}

	@Override
	public int getUnixMode(File file, boolean follow) {
		int[] out_unixMode = new int[1];
		// A failed native call reads as 0, which means no permission bits and not a symbolic link.
		return 0 == getUnixMode(file.getAbsolutePath(), follow, out_unixMode) ? out_unixMode[0] : 0;
	}

	private native int getUnixMode(String path, boolean follow,
			int[] out_unixMode);

	@Override
	public boolean isSymbolicLink(File file) {
		int unixMode = getUnixMode(file, false);
		if ((unixMode & S_IFLNK) == S_IFLNK) {
			return true;
		}
		return false;
	}

	private native int kevent(int kq, int[] changelist,
			int[] out_eventlist, int kevent_wait_timeout);

	private void keventWait(int kq) {
		// The event list is reused for every kevent() call on this thread.
		final int[] eventlist = new int[6];
		boolean keventIsPopulated = false;
		int kevent = 0;
		while (true) {
			if (!keventIsPopulated) {
				// The wait happens outside the lock, so adding and removing listeners is not
				// blocked meanwhile.
				kevent = this.kevent(kq, null, eventlist, KEVENT_WAIT_TIMEOUT);
			} else {
				keventIsPopulated = false;
			}
			// Events are processed one at a time while holding the
			// subscription lock.
			synchronized (storageSubscriptions) {
				if (kq != getKQueue(false)) {
					// the kqueue this thread waits on has been replaced
					return;
				}
				// Any nonzero result from kevent, or an empty subscription list, closes the kqueue
				// and ends this thread.
				if (kevent != 0 || storageSubscriptions.size() <= 0) {
					closeKQueue();
					return;
				}
				// Events of other filters are dropped and the thread waits again, and so are
				// events that match no subscription.
				if (EVFILT_VNODE != eventlist[KEVENT_FILTER])
					continue;
				int fd = eventlist[KEVENT_IDENT];
				int udata = eventlist[KEVENT_UDATA];
				StorageSubscription subscription = getStorageSubscription(fd,
						udata);
				if (subscription == null)
					continue;
				int fflags = eventlist[KEVENT_FFLAGS];
				int type = 0;
				// Writes, size changes and attribute changes are reported as
				// modifications.
				if ((NOTE_WRITE == (fflags & NOTE_WRITE))
						|| (NOTE_EXTEND == (fflags & NOTE_EXTEND))
						|| (NOTE_ATTRIB == (fflags & NOTE_ATTRIB))) {
					type = StorageEvent.CHANGED;
				}
				if (NOTE_RENAME == (fflags & NOTE_RENAME)) {
					// Peek at the next event: a rename followed by a delete of
					// the same vnode is handled as that delete.
					kevent = this.kevent(kq, null, eventlist, 5);
					keventIsPopulated = true;
					// keventIsPopulated stays set, so the top of the loop handles this result
					// without waiting again.
					if (kevent != 0)
						continue;
					int newFflags = eventlist[KEVENT_FFLAGS];
					// The rename itself is dropped, and the peeked delete is processed on the next
					// pass.
					if (eventlist[KEVENT_IDENT] == subscription.fileDesc
							&& NOTE_DELETE == (newFflags & NOTE_DELETE))
						continue;
				}

				if (NOTE_RENAME == (fflags & NOTE_RENAME)
						|| NOTE_DELETE == (fflags & NOTE_DELETE)
						|| NOTE_REVOKE == (fflags & NOTE_REVOKE)) {
					// the vnode is gone, so subscribe again at the same path
					removeStorageSubscription(subscription);
					// This subscribes anew at the old path with the old listeners, reusing this
					// kqueue.
					StorageSubscription newSubscription = addStorageSubscription(
							subscription.path, subscription.getListeners());
					if (null == newSubscription) {
						// subscribing again failed
						type = StorageEvent.REMOVED;
					} else {
						subscription = newSubscription;
						type = StorageEvent.CHANGED;
					}
				}
				if (type == 0)
					continue;
				StorageEvent evt = new StorageEvent(this, type,
						EMPTY_PATH_CAUSES);
				boolean sent = false;
				try {
					// Listeners run on this thread while both locks are held, so a slow listener
					// delays every later event and blocks adding or removing listeners.
					subscription.notifyListeners(evt);
					sent = true;
				} finally {
					// A failing listener ends this thread, so a new one takes over the waiting.
					if (!sent && keventWait != null) {
						keventWait = null;
						if (storageSubscriptions.size() > 0) {
							ensureKEventWait(kq);
							return;
						}
					}
				}
			}
		}
	}

	private native int kqueue(int[] out_kq);

	@Override
	public boolean moveToTrash(final File file) {
		// The absolute form has a parent even for a bare name.
		final File parent = file.getAbsoluteFile().getParentFile();
		String directory = parent.getAbsolutePath();
		return moveToTrash(directory, file.getName());
	}

	private native boolean moveToTrash(final String directory, final String name);

	private native int open(String path, int fflags, int[] out_fd);

	private native int readLink(String absolutePath, byte[] dest,
			int bufSize);

	@Override
	public byte[] readSymbolicLink(String absolutePath) {
		// Link contents of up to 4096 bytes are read, and the result is trimmed to the size
		// returned unless it filled the whole buffer.
		int symLinkMaxLen = 4096;
		byte[] data = new byte[symLinkMaxLen];
		int size = readLink(absolutePath, data, data.length);
		if (size != data.length) {
			byte[] result = new byte[size];
			System.arraycopy(data, 0, result, 0, size);
			return result;
		} else {
			return data;
		}
	}

	@Override
	public void removeStorageListener(File path, IStorageListener listener) {
		synchronized (storageSubscriptions) {
			StorageSubscription subscription = getStorageSubscription(path
					.getAbsolutePath());
			if (subscription != null) {
				int left = subscription.removeListener(listener);
				if (left <= 0) {
					removeStorageSubscription(subscription);
				}
			}
		}
	}

	private void removeStorageSubscription(StorageSubscription subscription) {
		// Must de-register the file descriptor even if kevent() is not there to
		// service it any more.
		storageSubscriptions.remove(subscription);
		close(subscription.fileDesc);
		int kq = getKQueue(false);
		if (kq > -1) {
			int[] changelist = new int[6]; // disinterest in vnode file
			changelist[KEVENT_IDENT] = subscription.fileDesc;
			changelist[KEVENT_FILTER] = EVFILT_VNODE;
			changelist[2] = EV_DELETE | EV_DISABLE;
			kevent(kq, changelist, null, 0);
		}
	}

	@Override
	public void setUnixMode(File target, int mode) {
		setUnixMode(target.getAbsolutePath(), mode);
	}

	private native int setUnixMode(String target, int mode);

	@Override
	public boolean unixModeIsSupported() {
		return true;
	}

}
