/*
 * Checks ContentType's classification queries on a few constants: archives count as structure and
 * VFS, folders only as structure, IWORK as a compound document and VFS, images and audio as
 * binary. isText(true) is the stricter form, since PDF and PREVIEW pass only isText(false).
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContentTypeTest {

	@Test
	void classificationQueries() {
		assertTrue(ContentType.ARCHIVE_7Z.isArchive() && ContentType.ARCHIVE_7Z.isStructure()
				&& ContentType.ARCHIVE_7Z.isVfs());
		assertTrue(ContentType.FOLDER.isStructure() && !ContentType.FOLDER.isVfs() && !ContentType.FOLDER.isArchive());
		assertTrue(ContentType.IMAGE_GIF.isImage() && ContentType.IMAGE_GIF.isBinary());
		assertTrue(ContentType.AUDIO_MP3.isBinary() && !ContentType.AUDIO_MP3.isImage());
		assertTrue(ContentType.IWORK.isCompoundDoc() && ContentType.IWORK.isVfs());
		assertTrue(ContentType.TEXT_HTML.isText(true) && ContentType.TEXT_XML.isText(false));
		assertTrue(!ContentType.PDF.isText(true) && ContentType.PDF.isText(false));
		assertTrue(!ContentType.PREVIEW.isText(true) && ContentType.PREVIEW.isText(false));
		// BINARY answers false both to the loose text test and to isUnknown, which sets it apart
		// from UNKNOWN.
		assertFalse(ContentType.BINARY.isText(false) || ContentType.BINARY.isUnknown());
		assertTrue(ContentType.UNKNOWN.isUnknown());
	}

}
