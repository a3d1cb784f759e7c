package com.norvabex.net.http;

import com.norvabex.util.Checker;

import java.net.URLEncoder;
import java.nio.charset.Charset;

public class HttpParam
{
    private final String key;
    private final String value;

    public HttpParam(String key, String value)
    {
        // An empty key is rejected, but an empty value is allowed.
        this.key = Checker.notEmpty(key, "key");
        this.value = Checker.notNull(value, "value");
    }

    @Override
    public String toString()
    {
        return key + "=" + value;
    }

    public final String getKey()
    {
        return key;
    }

    public final String getValue()
    {
        return value;
    }

    /**
     * Tells whether or not this {@link HttpParam} is for the passed URL parameter key.
     *
     * @param key
     *         the key to compare, required
     * @param isCaseSensitive
     *         set to <b>TRUE</b> for a case-sensitive compare, or <b>FALSE</b> for case-insensitive compare
     * @return TRUE if this {@link HttpParam} is for the requested key
     */
    public final boolean isKey(final String key, final boolean isCaseSensitive)
    {
        Checker.notEmpty(key, "key");
        if (isCaseSensitive)
        {
            // Case-sensitive match, e.g. "Id" does not match "id".
            return key.equals(this.key);
        }

        return key.equalsIgnoreCase(this.key);
    }

    /**
     * Uses form encoding, where a space becomes '+'. For example, key "a b" with value "x&y"
     * appends "a+b=x%26y".
     */
    final void formUrlEncode(Charset charset, StringBuilder b)
    {
        b.append(URLEncoder.encode(key, charset));
        b.append('=');
        b.append(URLEncoder.encode(value, charset));
    }
}
