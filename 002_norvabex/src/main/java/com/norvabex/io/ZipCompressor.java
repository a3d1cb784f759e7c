package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;
import com.norvabex.util.logging.ToString;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Compress a file or a folder to the <b>ZIP</b> format.
 */
public final class ZipCompressor {

    /** The logger */
    private static final Logger LOG = LoggerFactory.getLogger(ZipCompressor.class);

    /** The maximum length of the ZIP comment */
    public static final int MAX_COMMENT_LENGTH = 0xffff / 3;

    /**
     * Compress folder {@code dir} that matches {@code filter} upto {@code maxLevel} to {@code zos}.<br>
     * You can check the folder {@code dir} exists and is a directory before with {@link File#isDirectory()}.
     * @param dir the parent folder
     * @param filter the global filter for a given folder
     * @param subPath the relative path updated when subfolders added, never null
     * @param strict throws the {@link IOException} when a file can't be added to compress
     * @param maxLevel for subdirectories, the maximum level
     * @param zos the ZIP output stream
     * @param pm the progress monitor
     * @param level the current recursion level (>=0)
     * @throws IOException on error if {@code strict} is set
     */
    private final void compressDir( //
            File dir, //
            FileFilter filter, //
            String subPath, //
            boolean strict, //
            int maxLevel, //
            ZipOutputStream zos, //
            ISyncProgressMonitor pm, //
            int level) throws IOException {

        // listFiles returns null when dir isn't a directory or can't be read. The filter applies
        // to files and subfolders at every level, but not to the items passed to compressPaths.
        File[] list = dir.listFiles(filter);
        if (list == null) {
            if (strict) {
                throw new IOException("Cannot list directory " + dir);
            }
            LOG.warn("Cannot list directory " + dir);
            return;
        }
        for (File item : list) {

            // The entry name is relative to the top folder and joined with '/', as ZIP requires on
            // every platform. For example, subPath "foo" and item "bar.txt" give "foo/bar.txt".
            String subPathCur = subPath.length() > 0 ? subPath + '/' + item.getName() : item.getName();

            if (item.isDirectory()) {
                // The top folder is level 0, and a subfolder is entered while its parent's level
                // is <= maxLevel. With maxLevel 0, the files of the top folder and of its direct
                // subfolders are kept; a negative maxLevel keeps only the top folder's files.
                // Folders get no entries of their own, so empty folders are not stored.
                if (level <= maxLevel) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info(new ToString(0, level) //
                                .append("+ Folder: ", item.getName()) //
                                .toString() //
                        );
                    }
                    compressDir(item, filter, subPathCur, strict, maxLevel, zos, pm, level + 1);
                }
            } else {
                compressFile(item, subPathCur, strict, zos, pm, level);
            }
        }
    }

    /**
     * Compress file to {@code zos}. <br>
     * The file {@code file} must exist. You can check it with {@link File#isFile()}
     * @param file the file to compress
     * @param subPath the file path inside the ZIP file
     * @param strict throws the {@link IOException} when a file can't be added to compress
     * @param zos the ZIP output stream
     * @param pm the progress monitor
     * @param level the recursion level (>=0)
     * @throws IOException on error if {@code strict} is set
     */
    private final void compressFile( //
            File file, //
            String subPath, //
            boolean strict, //
            ZipOutputStream zos, //
            ISyncProgressMonitor pm, //
            int level) throws IOException {

        if (LOG.isInfoEnabled()) {
            LOG.info(new ToString(0, level) //
                    .append("+ File: ", file.getName()) //
                    .toString() //
            );
        }
        try {
            /* add entry for file name - relative */
            ZipEntry entry = new ZipEntry(subPath);
            entry.setTime(file.lastModified());

            long size = file.length();
            entry.setSize(size);
            if (method == ZipOutputStream.STORED) {
                // A stored entry needs its CRC-32 and compressed size before putNextEntry.
                entry.setCompressedSize(size);
                entry.setCrc(FileUtils.checksumCRC32(file));
            }

            // A second entry with the same name, e.g. two listed files both named x.txt, fails
            // here with ZipException. When not strict, that file is logged and skipped.
            zos.putNextEntry(entry);

            FileInputStream fis = new FileInputStream(file);
            try {
                StreamUtil.copyStream( //
                        fis, //
                        zos, //
                        32 * 1024, //
                        pm //
                );

            } finally {
                StreamUtil.closeSilently(fis);
            }

        } catch (IOException e) {
            // When not strict, the file is logged and skipped, and compression goes on with the
            // next item.
            if (strict) {
                throw e;
            }
            LOG.warn("Cannot add to compress " + file, e);
        }
        // Progress counts one unit per file, including files skipped when not strict.
        if (pm != null) {
            pm.worked(1);
        }
    }

    /** The global filter to select paths to compress */
    private FileFilter filter = null;
    /** The level or -1 if not set */
    private int level = -1;
    /** The method or -1 if not set */
    private int method = -1;
    /** The optional ZIP comment */
    private String comment = null;
    /** The flag indicating whether file errors are strict or not */
    private boolean strict = true;
    /** The maximum level to observe for subdirectories */
    private int maxLevel = Integer.MAX_VALUE;

    /**
     * Compress a folder into a <b>ZIP</b> file.
     * @param inDir the local folder to compress. The path to the {@code folder} will be not inserted in the ZIP
     *            but its content. For example the structure like C:\temp\foo\bar.txt for {@code inDir = C:\temp}
     *            will have the ZIP entry foo/bar.txt
     * @param outFile the destination ZIP file to create
     * @param pm the progress monitor (can be null)
     * @throws IOException on I/O error
     */
    public final void compressFolder(File inDir, File outFile, ISyncProgressMonitor pm) throws IOException {

        /* fast check if the folder exists */
        if (!inDir.isDirectory()) {
            // Checked here, so a missing folder fails before outFile is created or truncated.
            throw new IOException("Not directory " + inDir);
        }
        compressPaths(Collections.singleton(inDir), outFile, pm);
    }

    /**
     * Compress the files into an <b>ZIP</b> file.
     * @param inList the absolute paths and files (if any) to compress.<br>
     *            For example {@code inList = ["c:\temp\foo", "c:\temp\bar.txt"]} will have the following structure:<br>
     *            .\foo<br>
     *            .\bar.txt
     * @param outFile the destination ZIP file to create
     * @param pm the progress monitor (can be null)
     * @throws IOException on I/O error
     * @throws NullPointerException on <code>null</code> parameters
     * @throws IllegalArgumentException if <code>inList</code> is empty
     */
    public final void compressPaths(Set<File> inList, File outFile, ISyncProgressMonitor pm) throws IOException, NullPointerException, IllegalArgumentException {
        // Arguments are checked before outFile is opened, so invalid input leaves an existing
        // outFile untouched.
        if (inList == null) {
            throw new NullPointerException("inList");
        }
        if (inList.size() <= 0) {
            throw new IllegalArgumentException("Empty list");
        }
        if (outFile == null) {
            throw new NullPointerException("outFile");
        }
        /* open the ZIP file */
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            /* create the Java ZIP object */
            ZipOutputStream zos = new ZipOutputStream(bos);
            try {
                // -1 keeps the ZipOutputStream default.
                if (level != -1) {
                    zos.setLevel(level);
                }
                if (method != -1) {
                    zos.setMethod(method);
                }
                if (comment != null) {
                    zos.setComment(comment);
                }

                for (File item : inList) {

                    // A top-level file is stored under its bare name and is not passed through the
                    // filter.
                    if (item.isFile()) {

                        compressFile( //
                                item, //
                                item.getName(),
                                strict, //
                                zos, //
                                pm, //
                                0 //
                        );

                    } else if (item.isDirectory()) {

                        // A top-level folder contributes its contents at the archive root, named
                        // relative to that folder and without the folder's own name. Two listed
                        // folders holding the same relative path therefore clash.
                        compressDir( //
                                item, //
                                filter, //
                                "", //
                                strict, //
                                maxLevel, //
                                zos, //
                                pm, //
                                0 //
                        );

                    } else {
                        // Items that are neither a file nor a folder are only logged, even when
                        // strict.
                        LOG.warn("Cannot add to archive missing item: " + item);
                    }
                }
                /* signal no more entries to add */
                zos.closeEntry();
                // Closing zos finishes the archive and flushes bos into fos; a failure there is
                // thrown, since the archive is then incomplete.
                zos.close();

            } finally {
                // After an earlier failure, the streams are closed without a further error.
                StreamUtil.closeSilently(zos);
            }

        } finally {
            // Closes the file even when creating the stream wrappers fails.
            StreamUtil.closeSilently(fos);
        }
    }

    /**
     * Set the optional comment
     * @param comment the comment or null
     * @throws IllegalArgumentException if the comment is longer than {@link #MAX_COMMENT_LENGTH}
     */
    public void setComment(String comment) {
        // A ZIP comment is limited to 0xffff bytes, and ZipOutputStream writes it as UTF-8, where
        // one char takes at most 3 bytes. So 0xffff / 3 = 21845 chars always fit.
        if (comment != null && comment.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("Comment too long " + comment.length());
        }
        this.comment = comment;
    }

    /**
     * Set the global filter for including a file or a folder
     * @param filter the filter to set
     */
    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    /**
     * Set the compression level.<br>
     * You should set this before the compression starts.
     * @param level the level from 0..9 or -1 by default
     * @throws IllegalArgumentException if the level is out of range and not -1
     */
    public void setLevel(int level) {
        // -1 restores the default level of the stream.
        if ((level >= 0 && level <= 9) || level == -1) {
            this.level = level;
        } else {
            throw new IllegalArgumentException("Compression level: " + level);
        }
    }

    /**
     * Set the maximum level to observe for subdirectories
     * @param maxLevel the level to set
     */
    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    /**
     * Set the compression method for the ZIP output stream as {@link ZipOutputStream#DEFLATED} or
     * {@link ZipOutputStream#STORED}. By default (-1) the method of the ZIP output stream is kept.<br>
     * You should set this before the compression starts.
     * @param method the method from the {@link ZipEntry#setMethod(int)}
     * @throws IllegalArgumentException if the method doesn't comply constants or -1 by default
     */
    public void setMethod(int method) {
        if (method == -1 || method == ZipOutputStream.DEFLATED || method == ZipOutputStream.STORED) {
            this.method = method;
        } else {
            throw new IllegalArgumentException("Compression method: " + method);
        }
    }

    /**
     * Set if whether file errors are strict or not. If the flag is set<code>IOException</code>s are thrown else they are
     * logged.
     * @param strict <code>true</code> if <code>IOException</code>s are thrown or <code>false</code> otherwise<br>
     *            By default the flag is set
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }
}
