/*
 * Maps known header names to their exact wire spelling, which toString and toProto both return.
 */
package com.norvabex.net.http;

import com.norvabex.util.Checker;

public enum HttpHeaderKey
{
    ContentType("Content-Type"),
    UserAgent("User-Agent"),
    CacheControl("Cache-Control"),

    ;

    private final String forProto;

    HttpHeaderKey(String forProto)
    {
        this.forProto = forProto;
    }

    @Override
    public String toString()
    {
        return forProto;
    }

    String toProto()
    {
        return forProto;
    }

    final boolean isHeaderKey(final String key)
    {
        Checker.notNull(key, "key");
        // Names compare case-insensitively, so "content-type" matches ContentType.
        return forProto.equalsIgnoreCase(key);
    }

    final boolean isHeaderKey(final HttpHeader header)
    {
        Checker.notNull(header, "header");
        return isHeaderKey(header.getKey());
    }
}
