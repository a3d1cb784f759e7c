/*
 * Opens streams on one content; the flags choose buffered reading and appending when writing.
 */
package com.norvabex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens streams on a content.
 */
public interface IStreamProvider {

	InputStream createInputStream(boolean buffered) throws IOException;

	OutputStream createOutputStream(boolean append) throws IOException;

}
