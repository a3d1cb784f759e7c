package com.norvabex.net;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * Part/file which is uploaded while http-request is being sent.
 * Progress of the upload is reported to the given progress monitor.
 */
public class ProgressFilePart extends FilePart {
	private final File file;
	private final ISyncProgressMonitor pm;

	/**
	 * @param file file to be posted
	 * @param contentType MIME-type, may be null
	 * @param charset charset used to encode file, may be null
	 */
	public ProgressFilePart(File file, String contentType, String charset, ISyncProgressMonitor pm) throws NullPointerException, FileNotFoundException {
		// Calling file.getName() here makes a null file fail with NullPointerException before the
		// superclass constructor runs.
		super(file.getName(), file,contentType, charset);
		this.file = file;
		this.pm = pm;
	}

	/**
	 * Opens file and copy it to socket.
	 */
	@Override
	protected void sendData(OutputStream out) throws IOException {
		// An empty file is refused with an error instead of being sent as an empty part.
		if (lengthOfData() == 0) {
			throw new IOException("Try to upload empty file");
		}

		// The file is opened fresh on every send, so a resent request reads it from the start.
		InputStream is = new FileInputStream(file);
		try {
			StreamUtil.copyStream(is, out, 32768, pm);
		}
		finally {
			StreamUtil.closeSilently(is);
		}
	}
}
