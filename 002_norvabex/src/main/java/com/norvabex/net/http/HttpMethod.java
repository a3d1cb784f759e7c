/*
 * Lists supported HTTP methods; getProtoStr returns each name as sent.
 */
package com.norvabex.net.http;

public enum HttpMethod
{
    GET,
    POST,

    ;

    final String getProtoStr()
    {
        return name();
    }

}
