/*
 * Defines a closeable HTTP client for file upload, plain GET, GET into a file and form POST, each
 * returning an HttpResponse; the variants that take a monitor report transfer progress.
 */
package com.norvabex.net.http;

import com.norvabex.data.MimeType;
import com.norvabex.interfaces.ISyncProgressMonitor;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

public interface IHttpClient extends Closeable
{
    HttpResponse uploadFile(Path source, MimeType contentType, URL destination, ISyncProgressMonitor pm) throws NullPointerException, IOException;

    HttpResponse getRequest(URL destination) throws IllegalArgumentException, IOException;

    HttpResponse getFileRequest(URL source, Path destination, ISyncProgressMonitor monitor) throws IllegalArgumentException, IOException;

    HttpResponse postRequest(URL action, HttpParamList parameters) throws IllegalArgumentException, IOException;

    @Override
    void close() throws IOException;
}
