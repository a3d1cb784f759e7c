/*
 * Provides the base for file system backends: it records which optional features and attribute
 * bits a backend supports, and guards each optional operation with a feature check and null checks
 * before delegating to a protected Impl method. Subclasses pass a default feature set, may drop
 * entries with disableSupportedFeature, and override the Impl methods for the features they keep.
 * The base bodies of the feature-gated Impl methods throw IllegalStateException, since the final
 * wrappers stop disabled calls first. User and group lookups go through per-instance concurrent
 * caches keyed by id.
 */
package com.norvabex.internal.io;

import com.norvabex.interfaces.IPrincipal;
import com.norvabex.io.FileInfo;
import com.norvabex.io.IFileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.Principal;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Base class for abstract file system implementations.
 * @see IFileSystem
 */
public abstract class AbstractFileSystem implements IFileSystem
{
  /**
   * Each constant pairs an optional capability with a string key returned by getPropertyKey; the
   * set held by an instance decides which guarded operations run.
   */
  public static enum Feature
  {
    COMPARE_BB("compare.byte"),

    COPY("copy"),

    CREATE_SYM_LINK("create.sym.link"),

    DIR_LIST("dir.list"),

    GET_FILE_INFO("get.file.info"),

    GET_GROUP("get.group"),

    GET_USER("get.user"),

    MOVE("move"),

    MOVE_TO_TRASH("move.trash"),

    READ_SYM_LINK("read.sym.link"),

    SET_FILE_INFO("set.file.info"),

    SHOW_CONTEXT_MENU("show.context.menu"),

    URL_EX("url.ex"),

    STORAGE_LISTENER("storage.listener");

    private final String key;

    private Feature(final String key)
    {
      this.key = key;
    }

    public String getPropertyKey()
    {
      return key;
    }
  };

  private static final Logger LOG = LoggerFactory.getLogger(AbstractFileSystem.class);

  /** Internal, enable setFileInfo check via enum Feature */
  private static final boolean toCHECK_SET_FILE_INFO = false;

  private final int supportedAttributes;
  /**
   * A private copy of the constructor's set, so later changes by the caller do not affect it; only
   * disableSupportedFeature modifies it, and nothing adds to it.
   */
  private final Set<Feature> supportedFeatures;
  /**
   * Caches resolved groups by id for the life of the instance; no method removes entries.
   */
  private final ConcurrentMap<Object, Principal> groupCache = new ConcurrentHashMap<>(2);
  private final ConcurrentMap<Object, Principal> ownerCache = new ConcurrentHashMap<>(2);

  protected AbstractFileSystem(final EnumSet<Feature> defSupportedFeatures, final int supportedAttributes)
  {
    if (defSupportedFeatures == null)
    {
      throw new NullPointerException("defSupportedFeatures");
    }

    this.supportedFeatures = EnumSet.copyOf(defSupportedFeatures);
    this.supportedAttributes = supportedAttributes;

    if (LOG.isInfoEnabled() == true)
    {
      LOG.info("Create " + this.getClass() + ". Features: " + this.supportedFeatures + ", attributes=" + this.supportedAttributes);
    }
  }

  @Override
  public boolean isStorageListenerSupported()
  {
    return isSupported(Feature.STORAGE_LISTENER);
  }

  /**
   * Listener registration throws by default, whatever isStorageListenerSupported reports, so a
   * subclass that enables STORAGE_LISTENER has to override both add and remove.
   */
  @Override
  public void addStorageListener(final File file, final IStorageListener listener)
  {
    throw new UnsupportedOperationException("addStorageListener");
  }

  @Override
  public Menu attachContextMenu(Control control, Menu menu, Set<File> paths) throws UnsupportedOperationException, IOException
  {
    throw new UnsupportedOperationException("attachContextMenu");
  }

  @Override
  public final void createSymbolicLink(final File linkPath, final String targetPath, final boolean directory) throws IOException, UnsupportedOperationException
  {
    // The feature check comes before the null checks, so a disabled feature reports
    // UnsupportedOperationException even for null arguments.
    if (isSupported(Feature.CREATE_SYM_LINK) == false)
    {
      throw new UnsupportedOperationException("createSymbolicLink");
    }
    else if (linkPath == null)
    {
      throw new NullPointerException("linkPath");
    }
    else if (targetPath == null)
    {
      throw new NullPointerException("targetPath");
    }

    // Reached only with the feature enabled and both arguments non-null; a subclass that keeps
    // CREATE_SYM_LINK has to override the Impl.
    createSymbolicLinkImpl(linkPath, targetPath, directory);
  }

  protected void createSymbolicLinkImpl(final File linkPath, final String targetPath, final boolean directory) throws IOException, UnsupportedOperationException
  {
    throw new IllegalStateException(); // Has to be checked in the outer method
  }

  @Override
  public boolean delete(final File file, final boolean moveToTrash)
  {
    throw new UnsupportedOperationException("delete");
  }

  /**
   * Subclasses may disable the default enabled supported features.
   * @param feature
   */
  protected final void disableSupportedFeature(final Feature feature)
  {
    if (feature == null)
    {
      throw new NullPointerException("feature");
    }

    // Removing a feature that is absent does nothing, and a removed feature cannot be enabled
    // again.
    supportedFeatures.remove(feature);
  }

  @Override
  public final FileInfo getFileInfo(final File path) throws IOException
  {
    if (isSupported(Feature.GET_FILE_INFO) == false)
    {
      throw new UnsupportedOperationException("getFileInfo");
    }
    else if (path == null)
    {
      throw new NullPointerException("path");
    }

    return getFileInfoImpl(path);
  }

  protected FileInfo getFileInfoImpl(final File path) throws IOException
  {
    throw new IllegalStateException(); // Has to be checked in the outer method
  }

  @Override
  public final IPrincipal getGroup(final Object gid) throws IOException
  {
    if (gid == null)
    {
      return null;
    }

    // Between get and putIfAbsent two threads may both call getGroupImpl for one id, but
    // putIfAbsent keeps the first stored value and both callers return that same instance.
    Principal principal = groupCache.get(gid);
    if (principal == null)
    {
      final Principal value = getGroupImpl(gid);
      principal = groupCache.putIfAbsent(gid, value);
      if (principal == null)
      {
        principal = value;
      }

      // Logged only on a cache miss.
      if (LOG.isInfoEnabled() == true)
      {
        LOG.info("Get group: " + principal);
      }
    }

    return principal;
  }

  /**
   * Subclasses that support group lookup override this, and getGroup caches each result.
   */
  protected Principal getGroupImpl(final Object gid) throws IOException
  {
    throw new UnsupportedOperationException("Get group is not supported");
  }

  protected Principal getOwnerImpl(final Object uid) throws IOException
  {
    throw new UnsupportedOperationException("Get user is not supported");
  }

  @Override
  public final int getSupportedAttributes()
  {
    return supportedAttributes;
  }

  @Override
  public Image getThumbnail(Device display, File path, int maxWidth, int maxHeight) throws IllegalArgumentException
  {
    // By default there is no thumbnail.
    return null;
  }

  @Override
  public final IPrincipal getUser(final Object uid) throws IOException
  {
    if (uid == null)
    {
      return null;
    }

    // Same caching scheme as getGroup, with a separate cache for user ids.
    Principal principal = ownerCache.get(uid);
    if (principal == null)
    {
      final Principal value = getOwnerImpl(uid);
      principal = ownerCache.putIfAbsent(uid, value);
      if (principal == null)
      {
        principal = value;
      }

      if (LOG.isInfoEnabled() == true)
      {
        LOG.info("Get user: " + principal);
      }
    }

    return principal;
  }

  @Override
  public final boolean isContextMenuSupported()
  {
    return isSupported(Feature.SHOW_CONTEXT_MENU);
  }

  @Override
  public final boolean isCreateSymbolicLinkSupported()
  {
    return isSupported(Feature.CREATE_SYM_LINK);
  }

  @Override
  public final boolean isMoveToTrashSupported()
  {
    return isSupported(Feature.MOVE_TO_TRASH);
  }

  /**
   * Checks if <code>readSymbolicLink</code> is supported.
   * @return True, if <code>readSymbolicLink</code> is supported.
   */
  @Override
  public final boolean isReadSymbolicLinkSupported()
  {
    return isSupported(Feature.READ_SYM_LINK);
  }

  /**
   * Internal only.
   * @param feature
   * @return True, if the feature is supported.
   */
  public boolean isSupported(final Feature feature)
  {
    // The flag is a false constant, so this always evaluates to
    // supportedFeatures.contains(feature). If it were true, every feature other than SET_FILE_INFO
    // would count as supported, and only SET_FILE_INFO would consult the set.
    final boolean isSupported = toCHECK_SET_FILE_INFO && (feature != Feature.SET_FILE_INFO) ? true : supportedFeatures.contains(feature);
    // Each negative answer is logged at info level, including those from the isXxxSupported
    // queries.
    if (isSupported == false && LOG.isInfoEnabled() == true)
    {
      LOG.info("Feature not supported " + feature);
    }

    return isSupported;
  }

  @Override
  public final boolean isUrlExSupported()
  {
    return isSupported(Feature.URL_EX);
  }

  @Override
  public final FileInfo[] listFileInfos(final File path, final int fieldMask, final IProgressMonitor pm, final int pmItemCount) throws IOException
  {
    if (isSupported(Feature.DIR_LIST) == false)
    {
      throw new UnsupportedOperationException("listFileInfos");
    }
    else if (path == null)
    {
      throw new NullPointerException("path");
    }

    // Arguments pass to the Impl unchanged; fieldMask, the monitor and the item count are not
    // checked here.
    return listFileInfosImpl(path, fieldMask, pm, pmItemCount);
  }

  protected FileInfo[] listFileInfosImpl(final File path, final int fieldMask, final IProgressMonitor pm, final int pmItemCount) throws IOException
  {
    throw new IllegalStateException(); // Has to be checked in the outer method
  }

  @Override
  public String readSymbolicLink(final String path) throws UnsupportedOperationException, IOException
  {
    throw new UnsupportedOperationException("readSymbolicLink");
  }

  @Override
  public final byte[] readSymbolicLinkData(final String path) throws UnsupportedOperationException, IOException
  {
    // readSymbolicLink throws by default, so this only works when a subclass overrides it; the
    // target is returned as UTF-8 bytes.
    final String target = readSymbolicLink(path);

    return target.getBytes("UTF-8");
  }

  @Override
  public void removeStorageListener(final File file, final IStorageListener listener)
  {
    throw new UnsupportedOperationException("removeStorageListener");
  }

  @Override
  public final void setFileInfo(final File path, final FileInfo info, final int validMask) throws IOException
  {
    // No SET_FILE_INFO feature check is made here; validation runs in the order path, info, then
    // mask.
    if (path == null)
    {
      throw new NullPointerException("path");
    }
    else if (info == null)
    {
      throw new NullPointerException("info");
    }
    else if ((validMask & ~FileInfo.FIELD_MASK_ALL) != 0)
    {
      // Rejects any bit outside FileInfo.FIELD_MASK_ALL.
      throw new IllegalArgumentException("validMask = " + validMask);
    }
    else if (validMask == 0)
    {
      // A zero mask means nothing is to be set, so it returns without reaching the Impl.
      return;
    }

    setFileInfoImpl(path, info, validMask);
  }

  /**
   * Called only with non-null arguments and a non-zero mask within FIELD_MASK_ALL.
   */
  protected abstract void setFileInfoImpl(File path, FileInfo info, int validMask) throws IOException;
}
