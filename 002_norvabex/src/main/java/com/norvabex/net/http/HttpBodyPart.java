/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.norvabex.net.http;

public abstract class HttpBodyPart
{
}
