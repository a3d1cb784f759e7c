/*
 * One HTTP header as an immutable key and value pair.
 */
package com.norvabex.net.http;

import com.norvabex.util.Checker;

public class HttpHeader
{
    private final String key;
    private final String value;

    public HttpHeader(String key, String value)
    {
        // A null key throws NullPointerException and an empty one IllegalArgumentException, but an
        // empty value is accepted.
        this.key = Checker.notEmpty(key, "key");
        this.value = Checker.notNull(value, "value");
    }

    @Override
    public String toString()
    {
        // Header line form, e.g. "Accept: text/html".
        return key + ": " + value;
    }

    public final String getKey()
    {
        return key;
    }

    public final String getValue()
    {
        return value;
    }
}
