/*
 * IOException subtype carrying only a message, so callers can catch it separately.
 */
package com.norvabex.io;

import java.io.IOException;

public class CancelTransferException extends IOException {

	public CancelTransferException(String message) {
		super(message);
	}
}
