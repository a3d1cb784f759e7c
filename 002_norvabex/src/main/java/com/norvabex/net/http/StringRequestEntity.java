/*
 * Sends a string as a request body of UTF-8 bytes, keeping the original string for getContent.
 */
package com.norvabex.net.http;

import com.norvabex.data.MimeType;

import java.nio.charset.StandardCharsets;

public class StringRequestEntity extends ByteRequestEntity
{
    private final String content;

    public StringRequestEntity(final String content, final MimeType contentType)
    {
        // A null content throws NullPointerException here, before the base class checks run.
        super(content.getBytes(StandardCharsets.UTF_8), contentType);
        this.content = content;
    }

    public final String getContent()
    {
        return content;
    }
}
