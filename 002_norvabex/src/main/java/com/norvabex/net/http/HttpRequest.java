/*
 * Describes an outgoing request as an immutable method, URL, header list and ordered list of body
 * entities, assembled through the Builder. The builder defaults the method to GET, accepts only
 * http and https URLs, and keeps entities in call order. Headers and URL have no defaults and are
 * checked as required by the constructors.
 */
package com.norvabex.net.http;

import com.norvabex.util.Checker;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class HttpRequest extends HttpMessage
{
    private final HttpMethod method;
    private final URL url;
    private final List<IHttpRequestEntity> requestEntities;

    private HttpRequest(final Builder builder)
    {
        super(builder);
        this.method = Checker.notNull(builder.method, "method");
        this.url = Checker.notNull(builder.url, "url");
        // An empty entity list becomes the shared empty list; otherwise List.copyOf gives an
        // unmodifiable copy, so later builder calls don't reach a built request.
        this.requestEntities = builder.requestEntities.isEmpty()
                ? Collections.emptyList()
                : List.copyOf(builder.requestEntities);
    }

    @Override
    public String toString()
    {
        return method + " " + url;
    }

    public final HttpMethod getMethod()
    {
        return method;
    }

    public final URL getUrl()
    {
        return url;
    }

    public final List<IHttpRequestEntity> getRequestEntities()
    {
        return requestEntities;
    }

    public static final class Builder extends HttpMessage.Builder
    {
        private HttpMethod method = HttpMethod.GET;
        private URL url;
        private final List<IHttpRequestEntity> requestEntities = new LinkedList<>();

        public HttpRequest.Builder method(final HttpMethod method)
        {
            this.method = Checker.notNull(method, "method");
            return this;
        }

        public HttpRequest.Builder url(final URL url)
        {
            this.url = Checker.notNull(url, "url");
            switch (url.getProtocol())
            {
                case "http":
                case "https":
                    return this;
                default:
                    throw new IllegalArgumentException("Invalid URL " + url);
            }
        }

        @Override
        public HttpRequest.Builder headers(HttpHeaderList headers)
        {
            // Overridden only to narrow the return type, so chained calls keep the request
            // builder's methods.
            return (HttpRequest.Builder) super.headers(headers);
        }

        public HttpRequest.Builder requestEntity(final IHttpRequestEntity entity)
        {
            Checker.notNull(entity, "entity");
            this.requestEntities.add(entity);
            return this;
        }

        public HttpRequest build()
        {
            return new HttpRequest(this);
        }
    }
}
