/*
 * Describes a received response as status code, status message, headers and body text, built
 * through the package-private Builder. The constructor puts "<Unknown>" in place of a missing
 * message and an empty string in place of a missing body.
 */
package com.norvabex.net.http;

import com.norvabex.StringUtil;
import com.norvabex.util.Checker;

public final class HttpResponse extends HttpMessage
{
    private final int statusCode;
    private final String statusMessage;
    private final String body;

    private HttpResponse(final Builder builder)
    {
        super(builder);
        // statusCode stays 0 if statusCode() was never called; no range is checked.
        this.statusCode = builder.statusCode;
        this.statusMessage = (builder.statusMessage != null) ? builder.statusMessage : "<Unknown>";
        // An empty body is an empty reply, or body() was never called.
        this.body = StringUtil.makeSafe(builder.body);
    }

    @Override
    public String toString()
    {
        // Prints only the body length, e.g. "200 'OK', headers: ..., body: 512", not the body
        // text.
        return statusCode + " '" + statusMessage + "'"
                + ", headers: " + headers
                + ", body: " + body.length();
    }

    public final int getStatusCode()
    {
        return statusCode;
    }

    public final String getStatusMessage()
    {
        return statusMessage;
    }

    public final String getBody()
    {
        return body;
    }

    static final class Builder extends HttpMessage.Builder
    {
        private int statusCode;
        private String statusMessage;
        private String body;

        Builder statusCode(final int statusCode)
        {
            this.statusCode = statusCode;
            return this;
        }

        Builder statusMessage(final String statusMessage)
        {
            // Empty messages are rejected, so "<Unknown>" appears only when this setter was never
            // called.
            this.statusMessage = Checker.notEmpty(statusMessage, "statusMessage");
            return this;
        }

        @Override
        Builder headers(HttpHeaderList headers)
        {
            return (Builder) super.headers(headers);
        }

        Builder body(final String body)
        {
            this.body = Checker.notNull(body, "body");
            return this;
        }

        HttpResponse build()
        {
            return new HttpResponse(this);
        }
    }
}
