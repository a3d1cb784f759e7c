package com.garmedor.interfaces;

import com.norvabex.io.ContentType;

import java.io.InputStream;

/**
 * Extracts the plain text of a compound document (office, PDF, RTF).
 */
public interface ICompoundDocReader {

	/**
	 * @return the text, or null when the content type is not handled
	 */
	String extractText(InputStream is, ContentType cType) throws Throwable;

}
