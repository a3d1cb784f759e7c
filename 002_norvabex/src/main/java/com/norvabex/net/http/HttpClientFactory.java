/*
 * Creates HTTP clients; each call returns a new UrlConnectionHttpClient.
 */
package com.norvabex.net.http;

public class HttpClientFactory
{
    public static final IHttpClient createClient()
    {
        return new UrlConnectionHttpClient();
    }
}
