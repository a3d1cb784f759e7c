package com.norvabex.net.http;

import com.norvabex.data.MimeType;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.io.OutputStream;

public interface IHttpRequestEntity extends IHttpBaseEntity
{
    /**
     * Number of bytes writeRequest will write. The shown implementations know it before writing.
     */
    long getContentLength();

    MimeType getContentType();

    /**
     * Writes the data for this HTTP request (entity).
     *
     * @param out
     *         write the data to this specific stream
     * @param bufferSize
     *         the buffer size to use for the read / write operation, or <= 0 to use any internally defined default value
     * @param pm
     *         progress monitor for the transfer
     *
     */
    void writeRequest(OutputStream out, int bufferSize, ISyncProgressMonitor pm) throws IOException;
}
