package com.norvabex.net.http;

import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

/**
 * The shown implementations either buffer data in memory or write it to a file.
 */
public interface IHttpResponseEntity extends IHttpBaseEntity
{
    /**
     * Let this HTTP response (entity) handle the available data by reading the data from the passed source.
     *
     * @param in
     *         read the data from this specific stream
     * @param bufferSize
     *         the buffer size to use for the read / write operation, or <= 0 to use any internally defined default value
     * @param pm
     *         progress monitor for the transfer
     *
     */
    void writeResponse(InputStream in, int bufferSize, ISyncProgressMonitor pm) throws IOException;
}
