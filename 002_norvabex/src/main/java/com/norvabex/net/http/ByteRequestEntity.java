package com.norvabex.net.http;

import com.norvabex.data.MimeType;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.Checker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP request entity based on provided byte array.
 * <br><br>
 * Synchronization: Thread-safe.
 */
public class ByteRequestEntity extends BaseRequestEntity
{
    private final byte[] content;

    /**
     * HTTP request entity based on provided byte array.
     * <br><br>
     * Synchronization: Thread-safe.
     *
     * @param content     (required)
     * @param contentType (required)
     */
    public ByteRequestEntity(byte[] content, MimeType contentType)
    {
        super(contentType);
        this.content = Checker.notNull(content, "content");
    }

    @Override
    public String toString()
    {
        return super.toString() + ", length=" + getContentLength();
    }

    @Override
    public final long getContentLength()
    {
        // This always equals the number of bytes writeRequest sends, because both read the same
        // array.
        return content.length;
    }

    @Override
    public final void writeRequest(final OutputStream out, final int bufferSize, final ISyncProgressMonitor pm) throws IOException
    {
        // Each call opens a fresh stream over the same array, so the entity can be written more
        // than once.
        StreamUtil.copyStream(new ByteArrayInputStream(content), out, bufferSize, pm);
    }
}
