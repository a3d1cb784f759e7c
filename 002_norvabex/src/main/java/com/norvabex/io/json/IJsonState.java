/*
 * Declares two-way conversion of an object's state to and from a JSON value, each of which may
 * throw JsonException.
 */
package com.norvabex.io.json;

public interface IJsonState {
	public void toJson(Object o) throws JsonException;
	public void fromJson(Object o) throws JsonException;
}
