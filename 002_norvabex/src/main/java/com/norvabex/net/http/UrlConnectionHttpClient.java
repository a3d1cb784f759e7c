/*
 * Sends HTTP requests over the platform's HttpURLConnection and turns each reply into an
 * HttpResponse. The public methods only build an HttpRequest (method, URL, headers and at most one
 * body entity) and pass it to executeRequest. executeRequest opens a connection, lets writeRequest
 * configure it and stream the body, then lets readResponse collect status, headers and body, and
 * disconnects whether or not these steps succeed. Upload and file download pass their progress
 * monitor through to the entities that copy the bytes, and a file download also passes a
 * FileResponseEntity so the body goes to disk instead of into a string. No state is kept between
 * calls, so close has nothing to release.
 */
package com.norvabex.net.http;

import com.norvabex.StringUtil;
import com.norvabex.data.MimeType;
import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.zip.GZIPInputStream;

final class UrlConnectionHttpClient implements IHttpClient {
    private static final Logger LOG = LoggerFactory.getLogger(UrlConnectionHttpClient.class);

    /**
     * Buffer size in bytes handed to each entity for copying: 64 * 1024 = 65536.
     */
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * Timeouts in milliseconds, as HttpURLConnection expects them: 20 s gives 20000 to connect and
     * 1 min gives 60000 between reads, and both fit in an int.
     */
    private static final int CONNECT_TIMEOUT = (int) Duration.ofSeconds(20).toMillis();
    private static final int READ_TIMEOUT = (int) Duration.ofMinutes(1).toMillis();

    /**
     * Posts the whole file as one body whose length is fixed before sending, with Cache-Control
     * set to no-cache. contentType is not checked here and goes to FileRequestEntity as given. The
     * monitor gets the write progress and, on a 200 reply with a known length, the read progress
     * of the reply.
     */
    @Override
    public final HttpResponse uploadFile(
        final Path file, final MimeType contentType, final URL url,
        final ISyncProgressMonitor pm) throws NullPointerException, IOException
    {
        Checker.notNull(file, "file");
        Checker.notNull(url, "url");

        final IHttpRequestEntity entity = new FileRequestEntity(file, contentType);
        final HttpHeaderList headers = new HttpHeaderList.Builder()
            .header(HttpHeaderKey.CacheControl, "no-cache")
            .header(HttpHeaderKey.UserAgent,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.102 Safari/537.36")
            .build();
        final HttpRequest request = new HttpRequest.Builder()
            .method(HttpMethod.POST)
            .url(url)
            .headers(headers)
            .requestEntity(entity)
            .build();

        if (LOG.isInfoEnabled()) {
            LOG.info("Start Uploading " + file + " -> " + url);
        }
        return executeRequest(request, pm, null);
    }

    /**
     * Plain GET whose reply is buffered in memory and returned as the body string; no monitor is
     * passed, so no progress is reported. Unlike the other methods, url is not checked here before
     * the builder gets it.
     */
    @Override
    public final HttpResponse getRequest(final URL url)
        throws NullPointerException, IllegalArgumentException, IOException
    {
        final HttpHeaderList headers = new HttpHeaderList.Builder()
            .header(HttpHeaderKey.UserAgent,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.102 Safari/537.36")
            .build();
        final HttpRequest request = new HttpRequest.Builder()
            .method(HttpMethod.GET).url(url).headers(headers).build();

        if (LOG.isInfoEnabled()) {
            LOG.info("Start GET request: " + request);
        }
        return executeRequest(request, null, null);
    }

    /**
     * Downloads srcUrl into dstPath through a FileResponseEntity, so the returned response carries
     * status and headers but no body string. The gzip request header is paired with the unpacking
     * in readResponse, so the file receives the decoded bytes.
     */
    @Override
    public HttpResponse getFileRequest(final URL srcUrl, Path dstPath, ISyncProgressMonitor pm)
        throws IllegalArgumentException, IOException
    {
        Checker.notNull(srcUrl, "srcUrl");
        Checker.notNull(dstPath, "dstPath");

        final HttpHeaderList headers = new HttpHeaderList.Builder()
            .header("Connection", "keep-alive")
            .header("Accept-Encoding", "gzip")
            .header(HttpHeaderKey.UserAgent, HttpUtil.garmeDorDownloadUserAgent())
            .build();
        final HttpRequest request = new HttpRequest.Builder()
            .method(HttpMethod.GET).url(srcUrl).headers(headers).build();

        final IHttpResponseEntity responseEntity = new FileResponseEntity(dstPath);
        if (LOG.isInfoEnabled()) {
            LOG.info("Start GET file request: " + request + " to file " + dstPath);
        }
        return executeRequest(request, pm, responseEntity);
    }

    @Override
    public final HttpResponse postRequest(final URL url, final HttpParamList params)
        throws NullPointerException, IllegalArgumentException, IOException
    {
        Checker.notNull(url, "url");
        Checker.notNull(params, "params");

        // Parameters are form-encoded using UTF-8 and the result is sent as US-ASCII bytes, so
        // this relies on the encoded form holding only ASCII characters.
        final String content = params.formUrlEncode(StandardCharsets.UTF_8);
        final IHttpRequestEntity entity = new ByteRequestEntity(content.getBytes(
            StandardCharsets.US_ASCII), HttpUtil.FORM_URL_ENCODED_CT);

        final HttpHeaderList headers = new HttpHeaderList.Builder()
            .header(HttpHeaderKey.CacheControl, "no-cache")
            .header(HttpHeaderKey.UserAgent,
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.102 Safari/537.36")
            .build();
        final HttpRequest request = new HttpRequest.Builder()
            .method(HttpMethod.POST)
            .url(url)
            .headers(headers)
            .requestEntity(entity)
            .build();

        if (LOG.isInfoEnabled()) {
            LOG.info("Start POST params: " + params);
        }
        return executeRequest(request, null, null);
    }

    @Override
    public void close()
        throws IOException
    {
        // NOP
    }

    /**
     * The connection lives only for this call. readResponse has the entity consume the whole body
     * before disconnect runs, and disconnect also runs when writing or reading throws.
     */
    private HttpResponse executeRequest(
        final HttpRequest request, final ISyncProgressMonitor pm,
        final IHttpResponseEntity responseEntity)
        throws IOException
    {
        final URL url = request.getUrl();
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            writeRequest(request, pm, conn);
            return readResponse(conn, pm, responseEntity);
        }
        finally {
            conn.disconnect();
        }
    }

    private void writeRequest(final HttpRequest request, final ISyncProgressMonitor pm,
        final HttpURLConnection conn)
        throws IOException
    {
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Redirects are not followed, so a 3xx reply comes back to the caller as is. Caching is
        // off, so every call reaches the server.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod(request.getMethod().getProtoStr());
        request.getHeaders().forEach((final HttpHeader httpHeader) -> {
            conn.setRequestProperty(httpHeader.getKey(), httpHeader.getValue());
        });

        // Only one entity is supported; a request with more fails here, before anything is sent.
        // With an entity, Content-Type comes from it and fixed-length streaming uses its length,
        // so the entity must write exactly that many bytes.
        final List<IHttpRequestEntity> entities = request.getRequestEntities();
        IHttpRequestEntity entity = null;
        if (!entities.isEmpty()) {
            if (entities.size() > 1) {
                throw new IllegalArgumentException("Not implemented more than one entity " + request);
            }

            entity = entities.get(0);
            conn.setRequestProperty(HttpHeaderKey.ContentType.toProto(), //
                entity.getContentType().toString());
            conn.setFixedLengthStreamingMode(entity.getContentLength());
        }

        // All headers and the streaming mode must be set before this point, because they cannot
        // change once the connection is open.
        conn.connect();
        if (entity != null) {
            // The output stream is closed even if writing fails, which completes the request body
            // before the response is read.
            final OutputStream os = conn.getOutputStream();
            try {
                entity.writeRequest(os, CHUNK_SIZE, pm);
            }
            finally {
                StreamUtil.closeSilently(os);
            }
        }
    }

    private final HttpResponse readResponse(final HttpURLConnection conn,
        final ISyncProgressMonitor pm, IHttpResponseEntity responseEntity)
        throws IOException
    {
        final HttpResponse.Builder builder = new HttpResponse.Builder();
        // getResponseCode waits for the reply, so the status and headers are known before any body
        // byte is copied, even for error replies.
        final int statusCode = conn.getResponseCode();
        final String statusMessage = StringUtil.makeSafe(conn.getResponseMessage());
        // An empty status message is recorded as "Empty".
        builder.statusCode(statusCode).statusMessage(statusMessage.isEmpty() ? "Empty" : statusMessage);

        final HttpHeaderList headers = new HttpHeaderList.Builder()
            .headers(conn.getHeaderFields()).build();
        builder.headers(headers);

        // Without a caller entity, the body is buffered in memory and later turned into the body
        // string.
        if (responseEntity == null) {
            responseEntity = new ByteResponseEntity();
        }

        // Progress starts only for a 200 reply whose length is known and positive. A length of -1
        // or 0, or any other status, leaves the monitor without beginTask, although the entity
        // still receives it. Uploads use the same "GET" label.
        if ((pm != null) && (statusCode == HttpURLConnection.HTTP_OK)) {
            final long contentLength = conn.getContentLengthLong();
            if (contentLength > 0) {
                pm.beginTask("GET", contentLength, 1);
            }
        }

        // Error statuses (400 and above) are read from the error stream; every other status,
        // including other 2xx codes and unfollowed 3xx, from the input stream.
        InputStream is = (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getErrorStream()
            : conn.getInputStream();
        // An error reply without a body has no error stream.
        if (is == null) {
            is = InputStream.nullInputStream();
        }
        // A body the server compressed, as asked for by file downloads, is unpacked here.
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
            is = new GZIPInputStream(is);
        }
        // The input stream is closed even when the entity fails while copying.
        try {
            responseEntity.writeResponse(is, CHUNK_SIZE, pm);

        }
        finally {
            StreamUtil.closeSilently(is);
        }

        // Only in-memory bodies become the body string, decoded with the charset named in the
        // headers, with "UTF-8" passed as the default. File downloads leave the body unset.
        if (responseEntity instanceof ByteResponseEntity) {
            final String charset = headers.getCharset("UTF-8");
            builder.body(((ByteResponseEntity) responseEntity).getDataAsString(charset));
        }

        final HttpResponse response = builder.build();
        if (LOG.isInfoEnabled()) {
            LOG.info("<- Receive response: " + response);
        }
        return response;
    }
}
