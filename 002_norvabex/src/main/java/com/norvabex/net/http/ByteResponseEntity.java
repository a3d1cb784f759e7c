/*
 * Collects a response body in memory: writeResponse copies the input stream into a shared byte
 * buffer, which getData and getDataAsString then read back.
 */
package com.norvabex.net.http;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

class ByteResponseEntity implements IHttpResponseEntity
{
    private final ByteArrayOutputStream os = new ByteArrayOutputStream();

    byte[] getData()
    {
        return os.toByteArray();
    }

    String getDataAsString(final String charset) throws UnsupportedEncodingException
    {
        return os.toString(charset);
    }

    @Override
    public void writeResponse(final InputStream in, final int bufferSize, final ISyncProgressMonitor pm) throws IOException
    {
        try
        {
            StreamUtil.copyStream(in, os, bufferSize, pm);
        } finally
        {
            // Closing a ByteArrayOutputStream has no effect on its contents, so the getters still
            // return the data after this.
            StreamUtil.closeSilently(os);
        }
    }
}
