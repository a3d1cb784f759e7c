/*
 * Streams a response body into the file given at construction, creating it or truncating existing
 * content, with buffering on both sides.
 */
package com.norvabex.net.http;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.Checker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

class FileResponseEntity implements IHttpResponseEntity
{
    private final Path file;

    public FileResponseEntity(final Path file)
    {
        this.file = Checker.notNull(file, "file");
    }

    @Override
    public void writeResponse(final InputStream in, final int bufferSize, final ISyncProgressMonitor pm) throws IOException
    {
        // A zero or negative size falls back to 64 KiB, e.g. bufferSize 0 gives 65536, and that
        // one size is used for both buffers and the copy.
        final int bufSize = (bufferSize > 0) ? bufferSize : (64 * 1024);
        // Resources close in reverse order, so the buffered output is flushed before the file
        // closes; the caller's input stream is closed as well.
        try (OutputStream rawOut = Files.newOutputStream(file, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
             OutputStream out = new BufferedOutputStream(rawOut, bufSize);
             InputStream bufferedIn = new BufferedInputStream(in, bufSize))
        {
            StreamUtil.copyStream(bufferedIn, out, bufSize, pm);
        }
    }
}
