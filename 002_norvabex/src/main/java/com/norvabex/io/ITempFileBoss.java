package com.norvabex.io;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files and deletes them again.
 */
public interface ITempFileBoss {

	void cleanup(long delayMillis);

	File createTempFile() throws IOException;

	boolean deleteTempFile(File file);

	void revalidate(long delayMillis);

}
