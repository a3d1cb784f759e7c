package com.norvabex.net.http;

import com.norvabex.StringUtil;
import com.norvabex.data.MimeType;
import com.norvabex.data.MimeTypeParseException;
import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class HttpHeaderList
{
    private static final Logger LOG = LoggerFactory.getLogger(HttpHeaderList.class);

    private final List<HttpHeader> headers;

    private HttpHeaderList(List<HttpHeader> headers)
    {
        // The list is unmodifiable and keeps insertion order, so duplicate keys stay in the order
        // they were added.
        this.headers = List.copyOf(headers);
    }

    @Override
    public String toString()
    {
        final StringBuilder b = new StringBuilder();
        for (HttpHeader header : headers)
        {
            b.append("   ")
                    .append(header)
                    .append('\n');
        }
        return b.toString();
    }

    /**
     * Visits every header in order, including repeated keys.
     */
    public void forEach(final Consumer<HttpHeader> consumer)
    {
        Checker.notNull(consumer, "consumer");
        headers.forEach(consumer);
    }

    /**
     * Gets the first header value matching the passed key.
     *
     * @param key
     *         (required)
     * @return the proto value of the selected header if a matching entry was found, or <b>NULL</b> otherwise
     */
    public String getHeader(final String key) throws NullPointerException
    {
        Checker.notEmpty(key, "key");
        for (HttpHeader header : headers)
        {
            // Comparison ignores case. Only the first match is returned, so later headers with the
            // same name are not visible here.
            if (header.getKey().equalsIgnoreCase(key))
            {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Gets the first header value matching the passed {@link HttpHeaderKey}.
     *
     * @param key
     *         (required)
     * @return the proto value of the selected header if a matching entry was found, or <b>NULL</b> otherwise
     */
    public String getHeader(HttpHeaderKey key) throws NullPointerException
    {
        Checker.notNull(key, "key");
        return getHeader(key.toProto());
    }

    /**
     * Gets the <b>Content-Type</b> header (if available). This may return any type of content data.
     *
     * @param defContentType
     *         The default value to return if the header is not available. If a non-NULL value is passed, this method will always return a MimeType instance.
     * @return The {@link MimeType} for the <b>Content-Type</b> header, or <code>defContentType</code> if not set.
     */
    public final MimeType getContentType(final MimeType defContentType)
    {
        // A missing or empty header falls through to the default.
        final String strCT = StringUtil.makeSafe(getHeader(HttpHeaderKey.ContentType));
        if (!strCT.isEmpty())
        {
            try
            {
                // If parsing fails, the failure is logged and the default is returned, so bad
                // server data never throws from here.
                return MimeType.parse(strCT);
            } catch (MimeTypeParseException exc)
            {
                LOG.warn("Failed to decode content type " + strCT, exc);
            }
        }
        return defContentType;
    }

    /**
     * Gets the <b>charset</b> parameter of the <b>Content-Type</b> header if available.
     *
     * @param defCharset
     *         The default value to return if not available.
     * @return The charset data as returned by the header if set, or <code>defCharset</code> otherwise.
     */
    public final String getCharset(final String defCharset) throws IOException
    {
        // Passing null means an absent or unparsable Content-Type yields defCharset.
        final MimeType contentType = getContentType(null);
        return (contentType != null) ? contentType.getCharset(defCharset) : defCharset;
    }

    public static final class Builder
    {
        /**
         * Duplicates are allowed; each call appends a separate header.
         */
        private final List<HttpHeader> headers = new LinkedList<>();

        public Builder header(final String key, final String value)
        {
            final HttpHeader header = new HttpHeader(key, value);
            this.headers.add(header);
            return this;
        }

        public Builder header(final HttpHeaderKey key, final String value)
        {
            Checker.notNull(key, "key");
            final HttpHeader header = new HttpHeader(key.toProto(), value);
            this.headers.add(header);
            return this;
        }

        /**
         * Each non-null value becomes its own header. Null or empty keys and null values are
         * skipped. Headers are appended in the map's iteration order.
         */
        public Builder headers(final Map<String, List<String>> rawHeaders)
        {
            Checker.notNull(rawHeaders, "rawHeaders");
            for (Map.Entry<String, List<String>> entry : rawHeaders.entrySet())
            {
                final String key = entry.getKey();
                if (!StringUtil.isEmpty(key))
                {
                    // The value list itself must not be null.
                    final List<String> values = entry.getValue();
                    for (String value : values)
                    {
                        if (value != null)
                        {
                            header(key, value);
                        }
                    }
                }
            }
            return this;
        }

        public HttpHeaderList build()
        {
            return new HttpHeaderList(this.headers);
        }
    }
}
