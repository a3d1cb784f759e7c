package com.norvabex.net.http;

import com.norvabex.data.MimeType;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.Checker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * HTTP request entity based on provided file.
 * <br><br>
 * Synchronization: Thread-safe.
 */
public class FileRequestEntity extends BaseRequestEntity
{
    private final Path file;
    private final long size;

    /**
     * HTTP request entity based on provided file.
     * <br><br>
     * Synchronization: Thread-safe.
     *
     * @param file        (required)
     * @param contentType (required)
     * @throws IOException in case file access is not possible
     */
    public FileRequestEntity(Path file, MimeType contentType) throws IOException
    {
        super(contentType);
        this.file = Checker.notNull(file, "file");
        // The size is read once, here. If the file changes later, the reported length can differ
        // from the bytes actually written. A missing file fails with IOException at construction.
        this.size = Files.size(this.file);
    }

    @Override
    public long getContentLength()
    {
        return size;
    }

    @Override
    public void writeRequest(final OutputStream out, final int bufferSize, final ISyncProgressMonitor pm) throws IOException
    {
        // The file is reopened on each call, so the entity can be written repeatedly. The stream
        // is closed even when copying throws.
        final InputStream is = Files.newInputStream(file, StandardOpenOption.READ);
        try
        {
            StreamUtil.copyStream(is, out, bufferSize, pm);
        } finally
        {
            StreamUtil.closeSilently(is);
        }
    }
}
