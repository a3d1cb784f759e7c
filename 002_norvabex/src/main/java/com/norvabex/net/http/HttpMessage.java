/*
 * Holds the header list shared by requests and responses. Subclass builders set headers through
 * the base builder, and the constructor requires that they were set.
 */
package com.norvabex.net.http;

import com.norvabex.util.Checker;

public abstract class HttpMessage
{
    final HttpHeaderList headers;

    HttpMessage(final Builder builder)
    {
        Checker.notNull(builder, "builder");
        this.headers = Checker.notNull(builder.headers, "headers");
    }

    public final HttpHeaderList getHeaders()
    {
        return headers;
    }

    public static class Builder
    {
        protected HttpHeaderList headers;

        Builder headers(final HttpHeaderList headers)
        {
            this.headers = Checker.notNull(headers, "headers");
            return this;
        }
    }
}
