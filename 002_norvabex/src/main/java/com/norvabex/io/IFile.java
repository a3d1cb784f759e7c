package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementations need not be on the local disk, so check isLocal() before using getPath() as a
 * host path. parent() of a root is the root itself, while getParentUri() gives null there; upward
 * walks must stop on isRoot(), not on null. readSymbolicLink() has three outcomes: empty for a
 * non-link, null when the path is not found, and an IOException otherwise.
 */
public interface IFile extends IStreamProvider {

    /**
     * A shared empty result for array-returning methods. It has no elements, so it holds no state
     * a caller could change.
     */
    public IFile[] NO_FILES = new IFile[0];

    public long createdTime();

    public void createNewFile() throws IOException;

    public void createSymbolicLink(IFile target) throws IOException;

    public boolean delete();

    public boolean exists();

    /**
     * Returns whether this file is a directory.
     *
     * @param followLinks
     *            If {@code true}, file link is considered as directory.
     *
     * @return {@code true} if the file is a directory.
     */
    public boolean isDirectory(boolean followLinks);

    public int getAttributes();

    public FileInfo getFileInfo();

    public IPrincipal getGroup();

    public long getLastModifiedTime();

    /**
     * Returns the file's name.
     *
     * @return The file's name.
     */
    public String getName();

    public IPrincipal getOwner();

    /**
     * Returns the file's parent URI. Or, if this object is the root, returns
     * {@code null}. As the file's parent is the file's URI without the path's
     * last part, the scheme may differ.
     *
     * @return The parent URI, or {@code null} if there is no such.
     */
    public String getParentUri();

    /**
     * Returns the file's path. Note that for non-local files, this path may not
     * be valid on the host system.
     *
     * @return The file's path.
     */
    public String getPath();

    /**
     * Returns the display URI of this file. If the scheme of the URI is the
     * default scheme, the returned URI is the same to the one returned by
     * {@link #getUri()}. Otherwise, the scheme will be substituted by the
     * default scheme; thus, it can be used directly to substitute the default
     * display string for the file.
     *
     * @return the display URI of this file. Never {@code null},
     */
    public String getDisplayUri();

    /**
     * Returns the file's URI as encoded string.
     *
     * @return The file's URI.
     */
    public String getUri();

    /**
     * Returns whether this file is on the local file system.
     *
     * @return {@code true} if the file is local.
     */
    public boolean isLocal();

    public boolean isReadable();

    /**
     * Returns whether the file is readable, for callers that want a quick
     * answer. By default this is the same as {@link #isReadable()}.
     *
     * @return {@code true} if the file is readable.
     */
    public default boolean isReadableFast() {
        // Override this when the backing store has a cheaper check. The default gives the same
        // answer and is no faster.
        return isReadable();
    }

    /**
     * Returns whether this file is the root directory of its file system.
     *
     * @return {@code true} if the file is a root
     */
    public boolean isRoot();

    public boolean isHidden();

    public boolean isWritable();

    /**
     * Returns the amount of bytes in the resource fork.
     * @return the length in bytes
     */
    public long resourceForkSize();

    public long lastOpenedTime();

    public IFile[] listFiles(int filter, IProgressMonitor monitor) throws IOException;

    public void mkdir() throws IOException;

    /**
     * Returns a file instance of the parent. If the file is a root, its parent
     * will also be itself.
     *
     * Note that for URI use, use of {@link #getParentUri()} is recommended.
     *
     * @return An IFile of the file's parent.
     */
    public IFile parent();

    /**
     * Outputs the path string of the symbolic link.
     *
     * @return target path or empty if the file is not a symbolics link,
     *         {@code null} if the path was not found
     * @exception IOException
     *                in case of security exceptions or when the full-text path
     *                to the symbolic link is nowhere to be found
     */
    public String readSymbolicLink() throws IOException;

    /**
     * Returns whether this file is a symbolic link.
     *
     * @return {@code true} if the file is a symbolic link.
     */
    public boolean isSymbolicLink();

    public String rootlessPath();

    public boolean moveToTrash();

    public boolean isMoveToTrashSupported();

    /**
     * Backing schema, also will comprise a scheme for the rootless URI.
     *
     * @return Backing scheme.
     */
    public String scheme();

    public void setAttributes(int attributes) throws IOException;

    public void setFileInfo(FileInfo info) throws IOException;

    public void setHidden(boolean hidden) throws IOException;

    public void setLastModifiedTime(long filetime) throws IOException;

    public boolean setWritable(boolean writable) throws IOException;

    public long size();

    /**
     * Updates the file info held for this file.
     */
    public void updateFileInfo();

    public void renameTo(String newLeafName, Map<UriInfoKey, Object> options, boolean replaceExisting) throws IOException;

    /**
     * Resolve a (possibly relative) path to a file.
     *
     * @param path
     *               path to resolve
     * @param source
     *               source (if resolving relative path)
     * @param preferNonExistantFiles
     *               if true, non-existant files will be given preference
     *
     * @return the resolved file
     * @throws IOException
     */
    public IFile resolveFile(String path, IFile source, boolean preferNonExistantFiles) throws IOException;
}
