/*
 * Empty marker interface shared by request and response entity interfaces.
 */
package com.norvabex.net.http;

public interface IHttpBaseEntity
{
}
