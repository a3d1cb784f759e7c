/*
 * Read access to a sequence of bytes: single bytes, copies into caller arrays, and strings built
 * from a given offset in the default or a named charset.
 */
package com.norvabex.io;

import java.io.UnsupportedEncodingException;

/**
 * A readable sequence of bytes.
 */
public interface IByteSequence {

	int length();

	byte get(int offset);

	int get(int offset, int length, byte[] dstBytes, int dstOffset);

	int get(byte[] dstBytes);

	byte[] toByteArray(int offset);

	String toString(int offset);

	/**
	 * An unknown charset name surfaces as UnsupportedEncodingException.
	 */
	String toString(String charsetName, int offset) throws UnsupportedEncodingException;

}
