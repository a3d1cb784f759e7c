package com.norvabex.io;

import com.norvabex.util.Checker;
import com.norvabex.util.PathUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;

/**
 * The main class for the JDK7 FileSystem WatchService technology.<br>
 * The <code>Watcher</code> is thread safe as public and package private methods can be safely called from any thread.
 */
/* package private */final class Watcher {

    /** The logger */
    private static final Logger LOG = LoggerFactory.getLogger(Watcher.class);
    /** if the trace is enabled */
    private static final boolean TRACE = LOG.isDebugEnabled();

    /** The JDK7 FileSystem WatchService */
    private final WatchService watcher;
    /** The mapping between the WatchKey, Paths and listeners */
    private final Registry registry;
    /** The core thread handling file system events */
    private final Monitor monitor;
    /** The core thread polling files */
    private final FilePoller poller = new FilePoller();

    /** the kinds observed by the WatchService */
    private final WatchEvent.Kind<?>[] kinds = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY };
    /** the special modifiers - if any can be found */
    private final WatchEvent.Modifier[] modifiers;

    /**
     * Create a new instance of <code>Watcher</code>.
     * @throws IOException if the <code>WatchService</code> can't be created
     */
    Watcher() throws IOException {
        watcher = FileSystems.getDefault().newWatchService();
        registry = new Registry();

        LOG.info("-> Create");

        // The monitor thread starts before this.modifiers is assigned; it only uses watcher and
        // registry, which are already set.
        monitor = new Monitor();
        monitor.start();

        /* for the PollingWatchService try to use the HIGH sensitivity modifier, if available */
        WatchEvent.Modifier[] modifiers = new WatchEvent.Modifier[0];
        // The modifier is looked up by reflection. On any failure, modifiers stays empty and only
        // the warning is logged.
        if (watcher.getClass().getName().equals("sun.nio.fs.PollingWatchService")) {
            try {
                Class<?> clazz = Class.forName("com.sun.nio.file.SensitivityWatchEventModifier");
                Field field = clazz.getField("HIGH");
                WatchEvent.Modifier modifier = (WatchEvent.Modifier) field.get(clazz);
                modifiers = new WatchEvent.Modifier[] { modifier };

            } catch (Throwable e) {
                LOG.warn("Failed to set HIGH resolution modifier", e);
            }
        }
        this.modifiers = modifiers;
    }

    /**
     * Register a listener for a {@code path}.<br>
     * The {@code path} can be a folder or a file; for a file its parent folder is watched.
     * @param path the path to register a listener, must not be null
     * @param listener the listener to register, must not be null
     * @throws IOException if an I/O error has occurred
     */
    /* package private */final synchronized void registerPath(Path path, IStorageListener listener) throws IOException {

        path = PathUtil.canonize(path);

        Checker.notNull(listener, "listener");

        Path watched = null;

        // With NOFOLLOW_LINKS, a symbolic link to a folder counts as a non-directory, so its
        // parent is watched instead. A missing path ends here with NoSuchFileException.
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);

        if (!attrs.isDirectory()) {
            if (TRACE) {
                LOG.debug("Register parent instead " + path);
            }

            watched = path;

            path = path.getParent();
        }

        // Checked after reading the attributes, so a missing path is reported as
        // NoSuchFileException even on a stopped watcher.
        if (monitor.isStopped.get()) {
            throw new IllegalStateException("Already stopped");
        }

        // A folder already watched only gains the listener, with no second WatchService
        // registration. For a file, this attaches the listener to the parent folder's entry, so
        // the listener is notified of changes to every entry in that folder, not just to the file.
        if (registry.addListenerIfWatched(path, listener)) {
            return;
        }

        WatchKey key;

        try {
            key = path.register(watcher, kinds, modifiers);

        } catch (FileSystemException e) {

            // A folder that can't be registered, or a path that no longer exists, is reported to
            // the caller. Only a file whose parent folder can't be watched falls back to the
            // FilePoller, which checks that single file every PERIOD_MS.
            if (watched == null || e instanceof NoSuchFileException) {
                throw e;
            }

            if (TRACE) {
                LOG.debug("Polling " + watched + ", its folder can't be watched: " + e.getMessage());
            }
            poller.add(watched, listener);
            return;
        }
        // Registering and unregistering run one at a time, so no other thread can cancel the key
        // that register() returned for this folder before it is stored.
        registry.addWatched(path, key, listener);
    }

    /**
     * Unregister a listener for a {@code path}
     * @param path the path to unregister, must not be null
     * @param listener the listener to unregister, must not be null
     */
    /* package private */final synchronized void unregisterPath(Path path, IStorageListener listener) {

        path = PathUtil.canonize(path);

        Checker.notNull(listener, "listener");

        // After stop, the monitor clears the registry, so nothing is removed here.
        if (monitor.isStopped.get()) {
            LOG.warn("Already stopped");
            return;
        }

        // Polled files are checked first. If the listener isn't polled for this path, the registry
        // is tried, which also looks one folder up.
        if (poller.remove(path, listener)) {
            return;
        }

        // A key is returned only when the last listener of the folder was removed; it is cancelled
        // here, outside the registry lock.
        WatchKey key = registry.removeListener(path, listener);
        if (key != null) {
            key.cancel();
        }
    }

    /**
     * Stop the service
     */
    public void stop() {
        // Only the monitor thread clears and cancels the registered keys and closes the service,
        // after leaving its loop. The poller timer is shut down right away.
        monitor.requestStop();

        poller.stop();
    }

    /**
     * Unregister all paths
     */
    private void unregisterAll() {
        // The keys are cancelled after clearAll returns, outside the registry lock.
        Collection<WatchKey> list = registry.clearAll();
        for (WatchKey key : list) {
            key.cancel();
        }
        if (TRACE) {
            LOG.debug("Unregister all paths");
        }
    }

    /**
     * Cast a <code>WatchEvent</code> of unknown type to a <code>WatchEvent</code> of known type.
     * @param ev the event to cast
     * @param <T> the known parameter type
     * @return the event cast
     */
    @SuppressWarnings("unchecked")
    private static final <T> WatchEvent<T> cast(WatchEvent<?> ev) {
        return (WatchEvent<T>) ev;
    }

    /**
     * The Watcher.Monitor is an internal thread that monitors the underlying {@code WatchService}.
     * @see WatchService
     * @see Watcher.Registry
     */
    private final class Monitor extends Thread {

        private final AtomicBoolean isStopped = new AtomicBoolean();

        private Monitor() {
            super("FileSystem Monitor");
        }

        @Override
        public void run() {
            processEvents();
        }

        /**
         * Process the internal events
         */
        private void processEvents() {

            LOG.info("-> Start");

            /* repeat forever until asked to stop the underlying WatchService via the Watcher... */
            while (!isStopped.get()) {

                WatchKey key;

                try {
                    key = watcher.take();

                } catch (InterruptedException e) {

                    if (isStopped.get()) { // expected
                        LOG.info("Service cancelled");
                    } else { // on interrupted
                        LOG.warn("Service interrupted: " + e);
                    }
                    break;
                }

                // A stop requested while take() was returning is honoured before any listener is
                // notified.
                if (isStopped.get()) {
                    break;
                }

                // The entry is a copy taken under the registry lock, so its listeners can be
                // iterated while other threads register or unregister.
                Entry entry = registry.getEntryForKey(key);

                // The events of an unknown key are left unread and the key is not reset.
                if (entry == null) {
                    LOG.warn("Unknown watch key: " + key);
                    continue;
                }

                Set<IStorageListener> listeners = entry.listeners;

                // An empty set means the folder was unregistered while this key was queued; its
                // events are dropped and the key is cancelled.
                if (!listeners.isEmpty()) {

                    Path dir = entry.path;

                    List<WatchEvent<?>> events = key.pollEvents();

                    if (TRACE) {
                        LOG.debug("Process events: " + events.size());
                    }

                    // Paths are grouped by event type in first-seen order. For example, CREATE a,
                    // MODIFY a, DELETE b give {2=[dir/a], 4=[dir/b]} and two StorageEvents. A file
                    // created and deleted in the same batch appears under both types.
                    Map<Integer, Set<Path>> changedPaths = new LinkedHashMap<>(events.size());

                    for (WatchEvent<?> event : events) {

                        if (isStopped.get()) {
                            break;
                        }

                        WatchEvent.Kind<?> kind = event.kind();

                        // OVERFLOW carries no path, so events lost by the service are never
                        // reported to listeners.
                        if (kind == StandardWatchEventKinds.OVERFLOW) { // ignore
                            continue;
                        }

                        int type;

                        /* 2 - created or modified, 4 - deleted */
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            type = StorageEvent.CHANGED;
                        } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                            type = StorageEvent.CHANGED;
                        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            type = StorageEvent.REMOVED;
                        } else {
                            LOG.warn("Unknown kind: " + kind);
                            continue;
                        }

                        /* safe - it's guaranteed (via ENTRY_* events) by the WatchService */
                        WatchEvent<Path> ev = cast(event);

                        /* combine the base path with its relative part */
                        Path name = ev.context();
                        Path child = dir.resolve(name);

                        if (TRACE) {
                            LOG.debug(String.format("Got event %s: %s\n", event.kind().name(), child));
                        }

                        Set<Path> set = changedPaths.get(type);
                        if (set == null) {
                            set = new LinkedHashSet<>();
                            changedPaths.put(type, set);
                        }
                        boolean success = set.add(child);

                        /* for ENTRY_CREATE both CREATE and MODIFIED gets notified; if so ignore */
                        if (!success && TRACE) {
                            LOG.debug("Duplicated path: " + child);
                        }
                    }

                    if (!changedPaths.isEmpty()) {
                        notifyListeners(listeners, changedPaths);
                    }

                } else {

                    LOG.warn("No listeners: " + entry);

                    key.cancel();
                }

                // reset() lets the key be queued again for later events. It returns false once the
                // key is cancelled or the folder is gone; the folder is then dropped from the
                // registry and its listeners get no more events.
                boolean valid = key.reset();
                if (!valid) {
                    registry.removeKeyAndPath(key);
                }
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("<- Stopped");
            }

            // Runs on the monitor thread whenever the loop ends, whether by stop or by an
            // unexpected interrupt.
            unregisterAll();
            StreamUtil.closeSilently(watcher);
        }

        /**
         * Notify all listeners for the entry
         * @param listeners the registered listeners
         * @param changedPaths the map of event type to paths
         */
        private void notifyListeners(Set<IStorageListener> listeners, Map<Integer, Set<Path>> changedPaths) {

            for (Map.Entry<Integer, Set<Path>> entry : changedPaths.entrySet()) {

                Set<Path> paths = entry.getValue();

                IPath[] causes = PathUtil.toEclipsePaths(paths);

                // One event is built per type, with the Monitor thread as its source; every
                // listener gets every event.
                StorageEvent event = new StorageEvent(this, entry.getKey().intValue(), causes);

                for (IStorageListener listener : listeners) {
                    try {
                        // A failing listener is logged, and the remaining listeners still get the
                        // event.
                        listener.storageChanged(event);

                    } catch (Exception e) { // just log and continue
                        LOG.warn("Notification failed with " + event + " to " + listener, e);
                    }
                }

            }
        }

        /**
         * Request this thread to stop itself
         */
        /* package private */void requestStop() {

            // Set before interrupting, so the InterruptedException handler treats the stop as
            // expected and the loop exits.
            isStopped.set(true);

            /* causes the current I/O operation to stop via the InterruptedException */
            monitor.interrupt();
        }
    }

    /**
     * The entry holding the path, a registered watch key and the listeners that are interested in changes for a given
     * folder.
     */
    private static final class Entry {

        /** The path of the given folder */
        private final Path path;
        /** The key, may be null until it is set */
        private WatchKey key;
        /** The listeners interested in the folders changes */
        private final Set<IStorageListener> listeners;

        /**
         * Create a new instance of <code>Entry</code>.
         * @param path the path to set
         * @param listener the listener to set
         */
        Entry(Path path, IStorageListener listener) {
            this.path = Checker.notNull(path, "path");

            // Insertion-ordered, so listeners are notified in registration order, and a listener
            // added twice is kept once.
            listeners = new LinkedHashSet<>();
            addListener(listener);
        }

        /**
         * Create a new instance of <code>Entry</code>.
         * @param path the path to set
         * @param key the key to set
         * @param listeners the listeners to copy
         */
        private Entry(Path path, WatchKey key, Set<IStorageListener> listeners) {
            this.path = Checker.notNull(path, "path");
            this.key = Checker.notNull(key, "key");

            // Copied so that the monitor iterates a snapshot that later changes made under the
            // registry lock don't affect.
            this.listeners = new LinkedHashSet<>(listeners);
        }

        @Override
        public String toString() {
            return path + ", key=" + key + ", listeners=" + listeners.size();
        }

        /** Set the <code>key</code> e.g. when need to be resolved after adding a new key
         * @param key the key to set
         */
        void setKey(WatchKey key) {
            this.key = Checker.notNull(key, "key");
        }

        /**
         * Add a new listener
         * @param listener the listener to add
         */
        void addListener(IStorageListener listener) {
            Checker.notNull(listener, "listener");

            boolean success = listeners.add(listener);

            if (!success) {
                LOG.warn("Listener already registered: " + listener);
            } else if (TRACE) {
                LOG.debug("Register " + listener + " for path " + path);
            }
        }

        /**
         * Remove a given listener
         * @param listener the listener to remove, must not be null
         * @return <code>true</code> if there are no more listeners or <code>false</code>otherwise
         */
        boolean removeListener(IStorageListener listener) {

            Checker.notNull(listener, "listener");

            boolean success = listeners.remove(listener);

            if (!success) {
                LOG.warn("Listener is not registered: " + listener);
            } else if (TRACE) {
                LOG.debug("Unregister " + listener + " for path " + path);
            }

            // Also true when the listener wasn't registered and the set was already empty.
            return listeners.isEmpty();
        }

        /**
         * Clone the entry.
         * @return the cloned entry
         */
        Entry cloneEntry() {
            return new Entry(path, key, listeners);
        }
    }

    /**
     * The <code>Registry</code> of <code>Path</code>s keyed by the JDK7 <code>WatchKey</code>s.<br>
     * Upon the Watcher requests to observe a folder the Registry registers it.
     */
    private static final class Registry {

        /** The <code>WatchKey</code>s used to register a folder */
        private final Map<WatchKey, Path> keys;
        /** The <code>Path</code>s for the folders to observe */
        private final Map<Path, Entry> paths;

        /**
         * Create a new instance of <code>Registry</code>.
         */
        public Registry() {
            // The two maps are kept in step: a key maps to a folder, and that folder to the entry
            // holding the same key. Every access is synchronized on the registry.
            this.keys = new LinkedHashMap<>();
            this.paths = new LinkedHashMap<>();
        }

        @Override
        public String toString() {
            String s;
            synchronized (this) { // ensure the paths aren't modified while printing
                s = new ToString().append("Paths:", paths.values()).toString();
            }
            return s;
        }

        /**
         * Add a listener for a path if it is registered as watched
         * @param path the folder to observe, must not be null
         * @param listener the listener, must not be null
         * @return <code>true</code> if the listener was added or <code>false</code> otherwise
         */
        synchronized boolean addListenerIfWatched(Path path, IStorageListener listener) {
            Entry entry = paths.get(path);
            if (entry == null) {
                return false;
            }
            entry.addListener(listener);
            return true;
        }

        /**
         * Add a new entry with a new key.
         * @param path the folder to observe
         * @param key the unique key used to register the path
         * @param listener the listener
         */
        synchronized void addWatched(Path path, WatchKey key, IStorageListener listener) {
            /* check if the path is registered */
            Entry entry = paths.get(path);
            if (entry != null) {
                entry.addListener(listener);
                return;
            }

            if (TRACE) {
                LOG.debug(String.format("Register key: %s", path));
            }

            entry = new Entry(path, listener);

            entry.setKey(key);
            paths.put(path, entry);

            // This reverse mapping lets the monitor find the folder for a signalled key.
            keys.put(key, path);
        }

        /**
         * Remove all paths.
         * @return collection of previously registered keys
         */
        synchronized Collection<WatchKey> clearAll() {
            // Copied before clearing, so the caller can cancel the keys after the lock is
            // released.
            Collection<WatchKey> list = new ArrayList<>(keys.keySet());
            keys.clear();
            paths.clear();
            return list;
        }

        /**
         * Remove the given path with the <code>listener</code>. If that was the last listener the folder will no longer
         * be observed
         * @param path the path to observe
         * @param listener the listener to remove
         * @return the key to cancel when the listener is the last for the given folder or <code>null</code>
         */
        synchronized WatchKey removeListener(Path path, IStorageListener listener) {

            WatchKey keyToCancel = null;

            Entry entry = paths.get(path);
            // Listeners registered for a file are stored under its parent folder, so an unknown
            // path is retried one level up.
            if (entry == null) { // try going one level up
                path = path.getParent();
                entry = paths.get(path);
            }
            if (entry != null) {
                /* if the listener was the last one it will remove the path */
                if (entry.removeListener(listener)) {
                    // The folder leaves both maps together. The key is handed back for cancelling
                    // only if it was still mapped.
                    paths.remove(path);
                    /* must be the same otherwise something very bad is going on */
                    if (keys.remove(entry.key) == null) {
                        LOG.warn("No key to remove for path");
                    } else {
                        keyToCancel = entry.key;
                        if (TRACE) {
                            LOG.debug(String.format("Unregister: %s", path));
                        }
                    }
                }
            } else {
                LOG.warn("No path to unregister: " + path + (LOG.isInfoEnabled() ? ", current: " + this : ""));
            }
            return keyToCancel;
        }

        /**
         * Remove the key and the path associated with the key
         * @param key the key to remove, must not be null
         */
        synchronized void removeKeyAndPath(WatchKey key) {
            Checker.notNull(key, "key");

            Path path = keys.remove(key);
            if (path != null) {
                if (paths.remove(path) == null) {
                    LOG.warn("No path to remove " + path + " for key: " + key);
                } else if (TRACE) {
                    LOG.debug("Remove path " + path + " with key: " + key);
                }
            } else {
                LOG.warn("No key to remove: " + key);
            }
        }

        /**
         * Tries to find an entry for a given <code>key</code>. <br>
         * First it tries searching for a observed path matching the key. If that fails an empty entry is returned with
         * the key. This can happen if an event is being fired while un-registering is invoked (or one is waiting for
         * synchronization). If the key is unknown <code>null</code> is returned.
         * @param key the key to look for, must not be null
         * @return a copy of the entry or <code>null</code> if the key is not registered
         */
        synchronized Entry getEntryForKey(WatchKey key) {

            Path path = keys.get(key);
            if (path == null) {
                return null;
            }
            Entry entry = paths.get(path);
            if (entry == null) { // it's still acceptable if events come after unregister occur
                // The empty listener set makes the monitor drop these events and cancel the key.
                return new Entry(path, key, Collections.emptySet());
            }
            return entry.cloneEntry();
        }
    }

    /**
     * The basic adaptor to poll watched files.
     */
    private static final class FilePoller {

        /** 2 seconds */
        private static final long PERIOD_MS = 2000;

        /**
         * The registered timer file stamp and listeners
         */
        private static final class Polled {

            /**
             * Changed only under the FilePoller lock; poll copies it before notifying.
             */
            private final Set<IStorageListener> listeners;
            /**
             * Read and written by the poller thread outside the lock; volatile so that the stamp
             * set in add is seen there.
             */
            private volatile String stamp;

            /**
             * Create a new instance of {@link Watcher.FilePoller.Polled}
             */
            Polled(String stamp) {
                listeners = new LinkedHashSet<>();
                this.stamp = stamp;
            }
        }

        /** The current files being scheduled */
        private final Map<Path, Polled> files;

        /** The timer */
        private ScheduledExecutorService timer;

        /**
         * Create a new instance of {@link Watcher.FilePoller}.
         */
        public FilePoller() {
            files = new LinkedHashMap<>();
        }

        /** Add a file with a listener to poll
         * @param file the file
         * @param listener the listener
         */
        synchronized void add(Path file, IStorageListener listener) {
            Polled polled = files.get(file);
            if (polled == null) {
                // The stamp taken at registration is the baseline: only later differences are
                // reported, never the file's current state.
                polled = new Polled(stamp(file, null));
                files.put(file, polled);
            }
            polled.listeners.add(listener);
            // The timer is created on the first add and again after every stop. Its thread is a
            // daemon, so it doesn't keep the JVM alive. With a fixed delay, the first check runs 2
            // s after creation and each later one 2 s after the previous finished, so checks never
            // overlap.
            if (timer == null) {
                timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "FileSystem Poller");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                timer.scheduleWithFixedDelay(this::poll, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
            }
        }

        /** Remove a file with a listener
         * @param file the file
         * @param listener the listener (can be null)
         * @return <code>true</code> if the item was removed or <code>false</code> otherwise
         */
        synchronized boolean remove(Path file, IStorageListener listener) {
            Polled polled = files.get(file);
            // Returns false when this listener isn't polled for the file, so the caller goes on to
            // the registry.
            if (polled != null && polled.listeners.remove(listener)) {
                if (polled.listeners.isEmpty()) {
                    files.remove(file);
                    // With no files left, the timer is shut down; the next add creates a new one.
                    if (files.isEmpty()) {
                        stop();
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /** Stop the timer
         */
        synchronized void stop() {
            if (timer != null) {
                timer.shutdownNow();
                timer = null;
            }
        }

        /** Perform a check for all paths
         */
        private void poll() {

            List<Map.Entry<Path, Polled>> polled;

            synchronized (this) { // copy to release the lock before using notifications
                // Files added or removed during this pass take effect on the next one.
                polled = new ArrayList<>(files.entrySet());
            }
            for (Map.Entry<Path, Polled> entry : polled) {

                Path file = entry.getKey();
                Polled state = entry.getValue();

                // The attributes are read outside the lock, since this does file I/O.
                String stamp = stamp(file, state.stamp);

                if (!Objects.equals(stamp, state.stamp)) {

                    state.stamp = stamp;

                    /* collect for notification */
                    List<IStorageListener> listeners;
                    int type;
                    synchronized (this) { // copy to release the lock before using notifications
                        listeners = new ArrayList<>(state.listeners);
                        /* 4 - deleted, 2 - created or modified */
                        type = stamp == null ? StorageEvent.REMOVED : StorageEvent.CHANGED;
                    }
                    /* create the event with the change */
                    StorageEvent event = new StorageEvent(this, type, PathUtil.toEclipsePaths(Collections.singleton(file)));

                    /* notify the clients */
                    for (IStorageListener listener : listeners) {
                        try {
                            listener.storageChanged(event);

                        } catch (Exception e) { // just log and continue
                            LOG.warn("Notification failed with " + event + " to " + listener, e);
                        }
                    }
                }
            }
        }

        /**
         * Evaluates the file stamp as "modified date + file size". The existence of the file is checked as well.
         * @param file the file to stamp
         * @param previous the previous stamp but used only for IOException
         * @return the current stamp for the file or <code>null</code> if the file doesn't exist
         */
        private static String stamp(Path file, String previous) {
            String stamp;
            try {
                BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                // For example, a 512-byte file gives "<modified time> 512". A rewrite that keeps
                // both the size and the modified time is not detected.
                stamp = attrs.lastModifiedTime() + " " + attrs.size();

            } catch (NoSuchFileException e) { // the file has been deleted most likely
                stamp = null;

            } catch (IOException e) {
                // Keeping the previous stamp makes a failed read look like no change, so it is
                // never reported as a deletion.
                stamp = previous;
            }
            return stamp;
        }
    }
}
