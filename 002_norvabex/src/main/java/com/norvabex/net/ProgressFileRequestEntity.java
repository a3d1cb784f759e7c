package com.norvabex.net;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Entity which copies entire content from given file while http-request is being sent.
 * Content-Length is the length of the file.
 */
public class ProgressFileRequestEntity implements RequestEntity {
	protected final String contentType;
    protected final File file;
	protected final ISyncProgressMonitor pm;

    /**
     * A null file is rejected here, so the other methods never see one.
     */
    public ProgressFileRequestEntity(File file, String contentType, ISyncProgressMonitor pm) throws NullPointerException {
		if (file == null)
			throw new NullPointerException("file");

		this.file = file;
		this.contentType = contentType;
		this.pm = pm;
    }

    @Override
    public long getContentLength() {
        // The length is read on every call rather than stored, so it follows the file's current
        // size.
        return file.length();
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable holds because writeRequest reopens the file each time instead of reusing a
        // stream.
        return true;
    }

	/**
	 * <p> Copies content from file to socket. <p>
     * <p> Opens file and copy it to socket.
     */
    @Override
    public void writeRequest(OutputStream out) throws IOException {
		assert out != null;

		InputStream is = new FileInputStream(file);
		try {
			StreamUtil.copyStream(is, out, 32768, pm);
		}
		finally {
			// Closing in finally releases the file even when the copy throws.
			StreamUtil.closeSilently(is);
		}
    }
}
