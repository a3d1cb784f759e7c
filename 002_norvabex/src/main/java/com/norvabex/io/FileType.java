package com.norvabex.io;

import java.util.HashMap;
import java.util.Map;

/**
 * File type.
 * <br/>
 * <b>INFO:</b><br/>
 * <i>Has nothing related to the UI file type.</i>
 */
public enum FileType
{
    /** A normal file (human readable). */
    FILE("File", "icons/full/elcl16/file.png"),
    /** Is not a file (human readable). */
    FOLDER("Folder", "icons/full/elcl16/folder.png"),
    /** Unknown (default). */
    UNKNOWN("Unknown", "");

    /**
     * Map for getting FileType enum from a string.
     */
    private static final Map<String, FileType> strToEnum = new HashMap<>();

    /**
     * Runs after the enum constants are created, so values() returns all of them here.
     */
    static
    {
        // Initialize map from constants to name
        for (FileType t : values())
        {
            // Keyed by display name ("File", "Folder", "Unknown"), not by constant name, so
            // fromString("FILE") returns UNKNOWN.
            strToEnum.put(t.name, t);
        }
    }

    /** Compares two types: FOLDER is greater than FILE. */
    public static int compare(FileType t1, FileType t2)
    {
        // Only FILE and FOLDER are ordered; equal types and any pair involving UNKNOWN give 0.
        if (t1 == FOLDER && t2 == FILE)
            return 1;
        if (t1 == FILE && t2 == FOLDER)
            return -1;
        return 0;
    }

    /**
     * Getting the FileType enum
     * @param str string
     * @return file type
     */
    public static FileType fromString(String str)
    {
        // The lookup is case-sensitive; null or an unmatched string yields UNKNOWN.
        FileType fType = strToEnum.get(str);
        return fType == null ? UNKNOWN : fType;
    }

    private final String imagePath;
    private final String name;

    FileType(String name, String path)
    {
        this.name = name;
        this.imagePath = path;
    }

    /** @return human readable name (uppercase, first letter) */
    public String displayName()
    {
        return name;
    }

    public String imagePath()
    {
        return imagePath;
    }

    public boolean isFile()
    {
        if (this == FILE)
            return true;
        return false;
    }

    public boolean isFolder()
    {
        if (this == FOLDER)
            return true;
        return false;
    }

    public boolean isUnknown()
    {
        if (this == UNKNOWN)
            return true;
        return false;
    }

    /** @return human readable name (uppercase, first letter) */
    @Override
    public String toString()
    {
        return name;
    }
}
