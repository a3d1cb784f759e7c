/*
 * Carries the access time, creation time and owner ids next to the inherited name, attributes,
 * size and modification time, all fixed at construction. The FileInfo constructor checks run
 * first, so a null name, a size below -1 or unknown attribute bits fail before any extra field is
 * set.
 */
package com.norvabex.io;

import com.norvabex.util.DateFormatUtil;

/**
 * Extends the file info by Linux-specific attributes (unsupported by Windows).
 */
public class FileInfoEx extends FileInfo
{
    private final long createdTime;
    /**
     * Kept as Object so any id form can be stored; the int constructor boxes to Integer.
     */
    private final Object gid;
    private final long lastAccessedTime;
    private final Object uid;

    private FileInfoEx(String name,
                       int attributes,
                       long size,
                       long lastModifiedTime,
                       long lastAccessedTime,
                       long createdTime,
                       int uid,
                       int gid)
    {
        // Boxes the numeric ids and hands off to the public constructor, so both paths share one
        // initialisation.
        this(name, attributes, size, lastModifiedTime, lastAccessedTime, createdTime, Integer.valueOf(uid), Integer.valueOf(gid));
    }

    public FileInfoEx(String name,
                       int attributes,
                       long size,
                       long lastModifiedTime,
                       long lastAccessedTime,
                       long createdTime,
                       Object uid,
                       Object gid)
    {
        super(name, attributes, size, lastModifiedTime);
        this.createdTime = createdTime;
        this.lastAccessedTime = lastAccessedTime;
        this.uid = uid;
        this.gid = gid;
    }

    /**
     * Returns a copy with the given name.
     */
    @Override
    public FileInfoEx cloneUsingNewName(String name)
    {
        if (name == null)
            throw new NullPointerException("name");
        // Overridden because the base version builds a plain FileInfo, which would lose the access
        // time, creation time and owner ids; the covariant return keeps the subtype.
        return new FileInfoEx(name, attributes(), size(), lastModifiedTime(), lastAccessedTime, createdTime, uid, gid);

    }

    public final long createdTime()
    {
        return createdTime;
    }

    public Object getGid()
    {
        return gid;
    }

    public Object getUid()
    {
        return uid;
    }

    public final long lastAccessedTime()
    {
        return lastAccessedTime;
    }

    @Override
    public String toString()
    {
        return super.toString()
            + ", lastOpenedTime=" + DateFormatUtil.formatTechnical(lastAccessedTime)
            + ", creationTime=" + DateFormatUtil.formatTechnical(createdTime)
            + ", uid=" + uid + ", gid=" + gid;
    }
}
