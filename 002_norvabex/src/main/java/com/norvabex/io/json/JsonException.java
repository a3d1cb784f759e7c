package com.norvabex.io.json;

import org.json.JSONException;

/**
 * A failure to read or write JSON.
 */
public class JsonException extends JSONException {

	private static final long serialVersionUID = 1L;

	public JsonException(String message) {
		super(message);
	}

	public JsonException(String message, Throwable cause) {
		super(message, cause);
	}

}
