package com.norvabex.io;

import com.norvabex.StringUtil;
import com.norvabex.util.DateFormatUtil;

import java.io.File;
import java.util.Objects;

/**
 * Contains meta information about a file. This parent class contains the minimal
 * information and cannot be edited.
 */
public class FileInfo
{
    /**
     * Attribute bits use the low values (1 to 256) and permission bits start at 65536, so both
     * kinds share one int without overlapping.
     */
    public static final int  A_DIRECTORY   = 1;
    public static final int  A_HIDDEN      = 32;
    public static final int  A_SYM_LINK    = 64;
    public static final int  A_SYSTEM      = 128;
    /**
     * Like in Windows, any changes marks this file as edited - the user/program/tool has to remove it.
     */
    public static final int  A_ARCHIVE     = 256;
    /**
     * All supported attributes
     */
    public static final int  A_ALL         = A_DIRECTORY | A_HIDDEN | A_SYM_LINK | A_SYSTEM | A_ARCHIVE;
    /**
     * Each permission is one bit, from 1<<16 (P_READ_USER) to 1<<27 (P_RESTRICT). User bits are
     * 16-18, group 19-21 and others 22-24, each in read, write, exec order.
     */
    public static final int  P_EXEC_GROUP  = 2097152;
    public static final int  P_EXEC_OTHERS = 16777216;
    public static final int  P_EXEC_USER   = 262144;
    public static final int  P_READ_GROUP  = 524288;
    public static final int  P_READ_OTHERS = 4194304;
    public static final int  P_READ_USER   = 65536;
    public static final int  P_WRITE_GROUP = 1048576;
    public static final int  P_WRITE_OTHERS= 8388608;
    public static final int  P_WRITE_USER  = 131072;
    public static final int  P_SET_USER_ID = 33554432;
    public static final int  P_SET_GROUP_ID= 67108864;
    public static final int  P_RESTRICT    = 134217728;
    /**
     * Requires - contains all "read" user/group/others attributes
     */
    public static final int  P_READ        = P_READ_USER | P_READ_GROUP | P_READ_OTHERS;
    /**
     * Requires - contains all "write" user/group/others attributes
     */
    public static final int  P_WRITE       = P_WRITE_USER | P_WRITE_GROUP | P_WRITE_OTHERS;
    /**
     * Requires - contains all "execute" user/group/others attributes
     */
    public static final int  P_EXEC        = P_EXEC_USER | P_EXEC_GROUP | P_EXEC_OTHERS;
    /**
     * Requires - contains all I/O user/group/others attributes
     */
    public static final int  P_IO_ALL      = P_READ | P_WRITE | P_EXEC;
    /**
     * Requires - contains all permissions.
     */
    public static final int  P_ALL         = P_RESTRICT | P_SET_GROUP_ID | P_SET_USER_ID | P_IO_ALL;
    /**
     * All supported flags
     */
    private final static int ALL_FLAGS     = A_ALL | P_ALL;
    /**
     * Only permissions of the file which can be changed
     */
    public static final int  PERMISSIONS   = 1;
    /**
     * Only the attributes of the file (e.g. hidden) which can be changed
     */
    public static final int  ATTRIBUTES    = 2;
    /**
     * Only last modified timestamp which can be edited.
     */
    public static final int  LAST_MODIFIED_TIME  = 4;
    /**
     * Only last accessed timestamp which can be edited.
     */
    public static final int  LAST_ACCESS_TIME  = 8;
    /**
     * Only creation timestamp which can be edited.
     */
    public static final int  CREATION_TIME  = 16;
    /**
     * Only uid.
     */
    public static final int  UID  = 32;
    /**
     * Only gid
     */
    public static final int  GID  = 64;

    /**
     * All fields
     */
    public static final int  FIELD_MASK_ALL     = 127;
    /**
     * Permissions, attributes, modified
     */
    public static final int  FIELD_MASK_LIST   =  PERMISSIONS | ATTRIBUTES | LAST_MODIFIED_TIME;
    /**
     * Permissions, attributes, modified, accessed, created, uid, gid
     */
    public static final int  FIELD_MASK_LIST_EX   =  PERMISSIONS | ATTRIBUTES | LAST_MODIFIED_TIME | LAST_ACCESS_TIME
        | CREATION_TIME | UID | GID;


    /**
     * Creates a file info using the {@link File} .
     */
    public static final FileInfo createFromPath(File file)
    {
        // Directories keep size 0; only files report File.length.
        long size = 0;
        int attr = 0;
        if (file.isDirectory())
            attr |= A_DIRECTORY;
        else
            size = file.length();
        // File.lastModified returns 0 when the file does not exist or its time cannot be read.
        long time = file.lastModified();
        if (file.isHidden())
            attr |= A_HIDDEN;
        // File only reports access for the current process, so each check sets the user, group and
        // others bits together. The symbolic link, system and archive bits are never set here.
        if (file.canRead())
            attr |= P_READ;
        if (file.canWrite())
            attr |= P_WRITE;
        if (file.canExecute())
            attr |= P_EXEC;
        String name = file.getName();
        // getName is empty for a file system root, so the path is used as the name instead.
        return new FileInfo(StringUtil.isEmpty(name) ? file.getPath() : name, attr, size, time);
    }

    /**
     * @param flags flags
     * @param mask  P_...
     * @return true if the flags contain all the given mask
     */
    public static boolean hasPermission(int flags, int mask)
    {
        // A mask of 0 always yields true.
        return (flags & mask) == mask;
    }

    /**
     * Returns true if any of the possible fields the given flags contain
     * <br/><b>Test cases</b><br/>
     * <pre>{@code
     * isSet(A_HIDDEN|P_EXEC_USER, A_DIRECTORY) = false
     * isSet(A_HIDDEN|P_EXEC_USER, A_HIDDEN) = true
     * isSet(A_HIDDEN|P_EXEC_USER, P_EXEC_USER) = true
     * isSet(A_HIDDEN|P_EXEC_USER, A_ALL) = true
     * isSet(A_ALL|P_ALL, A_ALL) = true
     * isSet(A_ALL|P_ALL, P_ALL) = true
     * }</pre>
     *
     * @param flags flags
     * @param kind  flags of any kind
     * @return true is set
     */
    public static final boolean isSet(int flags, int kind)
    {
        // True if any bit of kind is set; a kind of 0 always yields false.
        return (flags & kind) != 0;
    }

    /**
     * Represents the given attributes as abbreviates.
     * <br/><b>Test cases</b><br/>
     * <pre>{@code
     * toStringAttributes(0) = "----- ---- --- ----"
     * toStringAttributes(A_HIDDEN) = "----- ---- --- -h--"
     * toStringAttributes(A_SYSTEM) = "----- ---- --- --s-"
     * toStringAttributes(A_DIRECTORY|P_READ_OTHERS) = "d---- ---- r-- ----"
     * toStringAttributes(A_DIRECTORY|P_READ_OTHERS|P_EXEC_OTHERS) = "d---- ---- r-x ----"
     * toStringAttributes(A_SYM_LINK) = "l---- ---- --- ----"
     * toStringAttributes(A_ARCHIVE) = "----- ---- --- ---a"
     * toStringAttributes(P_SET_USER_ID) = "----s ---- --- ----"
     * toStringAttributes(A_ALL|P_ALL) = "lrwxs rwxs rwx bhsa"
     * }</pre>
     *
     * @param attrs attributes
     * @return a visual presentation of the attributes
     * @see #isSet(int, int)
     */
    public static final String toStringAttributes(int attrs)
    {
        // The result is always 19 characters: four groups separated by single spaces.
        StringBuilder buf = new StringBuilder(18);

        // Directory, link, device
        if (isSet(attrs, A_SYM_LINK))
            buf.append('l');
        else
            buf.append(isSet(attrs, A_DIRECTORY) ? 'd' :'-');
        buf.append(isSet(attrs, P_READ_USER)  ? 'r' :'-');
        buf.append(isSet(attrs, P_WRITE_USER) ? 'w' :'-');
        buf.append(isSet(attrs, P_EXEC_USER)  ? 'x' :'-');
        buf.append(isSet(attrs, P_SET_USER_ID)  ? 's' :'-');
        buf.append(' ');
        buf.append(isSet(attrs, P_READ_GROUP)  ? 'r' :'-');
        buf.append(isSet(attrs, P_WRITE_GROUP) ? 'w' :'-');
        buf.append(isSet(attrs, P_EXEC_GROUP)  ? 'x' :'-');
        buf.append(isSet(attrs, P_SET_GROUP_ID)  ? 's' :'-');
        buf.append(' ');
        buf.append(isSet(attrs, P_READ_OTHERS)  ? 'r' :'-');
        buf.append(isSet(attrs, P_WRITE_OTHERS) ? 'w' :'-');
        buf.append(isSet(attrs, P_EXEC_OTHERS)  ? 'x' :'-');
        buf.append(' ');
        buf.append(isSet(attrs, P_RESTRICT) ? 'b' : '-');
        buf.append(isSet(attrs, A_HIDDEN)  ? 'h' : '-');
        buf.append(isSet(attrs, A_SYSTEM) ? 's' : '-');
        buf.append(isSet(attrs, A_ARCHIVE) ? 'a' : '-');
        return buf.toString();
    }

    /** The name of this file (cannot be changed). */
    private final String name;
    /** Size (cannot be changed). */
    private final long size;
    /** Last modified time (can be changed). */
    private final long lastModified;
    /** Various flags (can be changed). */
    private final int attributes;

    /**
     * @param name         name or path of a file or directory - cannot be null.
     * @param attributes   attributes linked to the underlying file system.
     * @param size         size of file (can be zero) - must not be less than -1.
     * @param lastModified last modified time
     */
    public FileInfo(String name, int attributes, long size, long lastModified)
    {
        if (name == null)
            throw new NullPointerException("name");
        // -1 is the lowest accepted size; zero and positive sizes pass unchanged.
        if (size < -1)
            throw new IllegalArgumentException("Negative file size:" + size);
        // Any bit outside the A_ and P_ constants is rejected. For example, 2 fails because no
        // attribute or permission constant uses that bit, so field selectors such as ATTRIBUTES
        // must not be passed here.
        if ((attributes & ~ALL_FLAGS) != 0)
            throw new IllegalArgumentException("Unknown attributes: " + attributes);
        // The name is stored through PathSegmentPool.intern.
        this.name = PathSegmentPool.intern(name);
        this.size = size;
        this.lastModified = lastModified;
        this.attributes = attributes;
    }

    public final int attributes()
    {
        return attributes;
    }

    /**
     * Returns a copy with the given attributes.
     */
    public FileInfo cloneUsingNewAttributes(int attributes)
    {
        // These copy methods build a plain FileInfo, so a subclass instance copied through them
        // loses its extra fields unless the subclass overrides them.
        return new FileInfo(name, attributes, size, lastModified);

    }

    /**
     * Returns a copy with the given attributes and last modified time.
     */
    public FileInfo cloneUsingNewAttributesAndLastModifiedTime(int attributes, long lastModified)
    {
        return new FileInfo(name, attributes, size, lastModified);

    }

    public FileInfo cloneUsingNewLastModifiedTime(long lastModifiedTime)
    {
        return new FileInfo(name, attributes, size, lastModifiedTime);
    }

    public FileInfo cloneUsingNewName(String name)
    {
        if (name == null)
            throw new NullPointerException("name");
        return new FileInfo(name, attributes, size, lastModified);

    }

    /**
     * Compares all {@link FileInfo fields}.
     */
    @Override
    public boolean equals(Object o)
    {
        // Uses instanceof, so a FileInfo and a FileInfoEx with the same four fields compare equal.
        // Subclass fields are not compared.
        if (!(o instanceof FileInfo))
            return false;
        FileInfo other = (FileInfo) o;
        return name.equals(other.name)
            && size == other.size
            && lastModified == other.lastModified
            && attributes == other.attributes;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, size, lastModified, attributes);
    }

    /**
     * @return true if the settable fields (last modified time and attributes)
     *         are equal
     */
    public boolean equalsSettable(FileInfo o)
    {
        if (o == null)
            return false;
        // Name and size are ignored; null yields false.
        return lastModified == o.lastModified && attributes == o.attributes;
    }

    /**
     * @param bitOrMask one or several {@link #P_EXEC_OTHERS exec}, {@link #P_WRITE_GROUP write}, {@link #P_READ_USER read} or
     *                  {@link #A_ARCHIVE archive} flags connected by a or.
     * @return true if all flags are set otherwise false
     */
    public final boolean hasPermission(int bitOrMask)
    {
        // Requires every bit of the mask. For example, P_READ needs the user, group and others
        // read bits all set.
        return (attributes & bitOrMask) == bitOrMask;
    }

    /**
     * @return true if the {@code archive} attribute is set, otherwise false
     */
    public final boolean isArchive()
    {
        return isSet(A_ARCHIVE);
    }

    /**
     * @return true if the {@link #A_DIRECTORY directory} flag is set, otherwise false
     */
    public final boolean isDirectory()
    {
        return isSet(A_DIRECTORY);
    }

    /**
     * @return true if the {@code hidden} attribute is set, otherwise false
     */
    public final boolean isHidden()
    {
        return isSet(A_HIDDEN);
    }

    /**
     * @return true if the {@link #P_READ_USER readable} bit is set, otherwise false
     */
    public final boolean isReadable()
    {
        // Only the user bit is checked, not the group or others bits.
        return hasPermission(P_READ_USER);
    }

    /**
     * @return true the field is set otherwise false
     */
    protected final boolean isSet(int field)
    {
        return (attributes & field) != 0;
    }

    /**
     * @return true if the {@link #A_SYM_LINK symbolic link} bit is set, otherwise false
     */
    public final boolean isSymbolicLink()
    {
        return isSet(A_SYM_LINK);
    }

    /**
     * @return true if the {@link #A_SYSTEM system} flag is set, otherwise false
     */
    public final boolean isSystem()
    {
        return isSet(A_SYSTEM);
    }

    /**
     * @return true if the {@link #P_WRITE_USER writable} bit is set, otherwise false
     */
    public final boolean isWritable()
    {
        return hasPermission(P_WRITE_USER);
    }

    /**
     * @return last modified time of the file
     */
    public final long lastModifiedTime()
    {
        return lastModified;
    }

    /**
     * @return the file name (can be a path but not the absolute one)
     */
    public final String name()
    {
        return name;
    }

    /**
     * @return the permission bits of the attributes
     */
    public final int permissions()
    {
        // Strips the A_ attribute bits and leaves only the P_ bits.
        return attributes & P_ALL;
    }

    /**
     * @return size for files; 0  for directories
     */
    public final long size()
    {
        // Can be -1, since the constructor accepts that value.
        return size;
    }

    @Override
    public String toString()
    {
        return "'" + name + "', size=" + size + ", lastModifiedTime=" + DateFormatUtil.formatTechnical(lastModified)
            + ", attr=" + toStringAttributes(attributes);
    }
}
