package com.norvabex.net.http;

import com.norvabex.net.DecodeException;
import com.norvabex.util.Checker;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class HttpParamList
{
    private static final String PARAMETER_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";

    private final List<HttpParam> params;

    private HttpParamList(final Builder builder)
    {
        Checker.notNull(builder.params, "params");
        // The copy is immutable and detached from the builder, so later builder calls do not
        // affect this list.
        params = List.copyOf(builder.params);
    }

    @Override
    public String toString()
    {
        return params.toString();
    }

    public final boolean isEmpty()
    {
        return params.isEmpty();
    }

    /**
     * Forms an URL-encoded String for this list.
     *
     * @param charset
     *         the charset to use (required)
     * @return the URL encoded String, or an empty String if this list is empty
     */
    public final String formUrlEncode(Charset charset)
    {
        Checker.notNull(charset, "charset");
        final StringBuilder b = new StringBuilder();
        for (HttpParam param : params)
        {
            // Every param writes at least "key=", so the buffer is non-empty after the first
            // param. For example, [a=1, b=2] gives "a=1&b=2".
            if (!b.isEmpty())
            {
                b.append(PARAMETER_SEPARATOR);
            }
            param.formUrlEncode(charset, b);
        }
        return b.toString();
    }


    /**
     * Gets the value of the parameter with the passed key. In case multiple values with the same key are available, the first one is returned.
     *
     * @param key
     *         the key to search, required
     * @param isCaseSensitive
     *         if set to TRUE, case-sensitive search will be used, or case insensitive otherwise
     * @return value for the parameter with the passed key.
     * @throws DecodeException
     *         if no matching parameter was found
     */
    public final String getValue(final String key, final boolean isCaseSensitive) throws DecodeException
    {
        // HttpParam values are never null, so null here always means no match.
        final String value = getValueOpt(key, isCaseSensitive);
        if (value == null)
        {
            throw new DecodeException("No parameter with key=" + key);
        }
        return value;
    }

    /**
     * Gets the value of the parameter with the passed key. In case multiple values with the same key are available, the first one is returned.
     *
     * @param key
     *         the key to search, required
     * @param isCaseSensitive
     *         if set to TRUE, case-sensitive search will be used, or case insensitive otherwise
     * @return value for the parameter with the passed key, or <b>NULL</b> if no matching parameter was found.
     */
    public final String getValueOpt(final String key, final boolean isCaseSensitive)
    {
        Checker.notEmpty(key, "key");
        for (HttpParam param : params)
        {
            if (param.isKey(key, isCaseSensitive))
            {
                return param.getValue();
            }
        }

        //there is no key/value pair in here
        return null;
    }

    /**
     * Repeated keys collect their values in order. For example, a=1, b=2, a=3 gives {a:[1,3],
     * b:[2]}. Keys are compared case-sensitively and keep first-seen order.
     */
    public final Map<String, String[]> toMap()
    {
        final Map<String, String[]> map = new LinkedHashMap<>();
        for (HttpParam param : params)
        {
            String[] values = map.get(param.getKey());
            if (values == null)
            {
                values = new String[1];
            } else
            {
                // The array grows by one per duplicate, so the newest value always goes into the
                // last slot.
                values = Arrays.copyOf(values, values.length + 1);
            }
            values[values.length - 1] = param.getValue();
            map.put(param.getKey(), values);
        }
        return map;
    }

    public static final class Builder
    {
        private final List<HttpParam> params = new LinkedList<>();

        public Builder param(final String key, final String value)
        {
            final HttpParam param = new HttpParam(key, value);
            this.params.add(param);
            return this;
        }

        /**
         * A null key or value in the map is rejected by HttpParam. Params are appended in the
         * map's iteration order.
         */
        public Builder params(final Map<String, String> raw)
        {
            Checker.notNull(raw, "raw");
            for (Map.Entry<String, String> entry : raw.entrySet())
            {
                param(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * Parses a list of URL parameters from the query string of the passed URL.
         *
         * @param uri
         *         (required)
         * @return self
         */
        public Builder parseFromUri(final URI uri) throws DecodeException
        {
            // Defaults to ISO-8859-1 for decoding escapes.
            return parseFromUri(uri, StandardCharsets.ISO_8859_1);
        }

        /**
         * Parses a list of URL parameters from the query string of the passed URL.
         *
         * @param uri
         *         (required)
         * @param charset
         *         the charset to use for URL-decoding (e.g. {@link StandardCharsets}.{@link StandardCharsets#ISO_8859_1 ISO_8859_1}
         * @return self
         * @throws DecodeException
         *         in case the URL could not be parsed
         */
        public Builder parseFromUri(final URI uri, final Charset charset) throws DecodeException
        {
            Checker.notNull(uri, "uri");
            Checker.notNull(charset, "charset");

            // The raw query keeps percent-escapes, so an encoded '&' or '=' inside a value does
            // not split pairs. Decoding happens only after splitting.
            final String query = uri.getRawQuery();
            if ((query != null) && (query.length() > 0))
            {
                final Scanner scanner = new Scanner(query);
                scanner.useDelimiter(PARAMETER_SEPARATOR);
                while (scanner.hasNext())
                {
                    final String strPair = scanner.next();
                    // Exactly one '=' is accepted, and "a=" gives an empty value. "a" and "a=b=c"
                    // throw. Params parsed before a bad pair stay in the builder.
                    final String[] pair = strPair.split(KEY_VALUE_SEPARATOR, -1);
                    if (pair.length != 2)
                    {
                        throw new DecodeException("Bad parameter " + strPair);
                    }
                    // '+' decodes to a space and malformed escapes throw. For example, "b=x%26y"
                    // yields key "b" and value "x&y".
                    final String key = URLDecoder.decode(pair[0], charset);
                    final String value = URLDecoder.decode(pair[1], charset);
                    param(key, value);
                }
            }
            return this;
        }

        public HttpParamList build()
        {
            return new HttpParamList(this);
        }
    }
}
