package com.norvabex.net.http;

import com.norvabex.data.MimeType;
import com.norvabex.util.Checker;

/**
 * Base class to implement HTTP request entities.
 */
abstract class BaseRequestEntity implements IHttpRequestEntity
{
    /**
     * Never null, since the constructor rejects null. Subclasses and toString can use it without a
     * null check.
     */
    private final MimeType contentType;

    /**
     * Base class to implement HTTP request entities.
     * <br><br>
     * Synchronization: Thread-safe.
     *
     * @param contentType (required)
     */
    protected BaseRequestEntity(MimeType contentType)
    {
        this.contentType = Checker.notNull(contentType, "contentType");
    }

    @Override
    public String toString()
    {
        return "type=" + contentType.toString();
    }

    @Override
    public MimeType getContentType()
    {
        return contentType;
    }
}
