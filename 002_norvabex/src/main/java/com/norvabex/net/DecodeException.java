package com.norvabex.net;

/**
 * A value could not be decoded from its protocol form.
 */
public class DecodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecodeException(String message) {
		super(message);
	}

	public DecodeException(String message, Throwable cause) {
		super(message, cause);
	}

}
