package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ContentTypeTest {

	@Test
	void docTypeKeysAreTheStateKeys() {
		assertEquals(List.of(StateKey.DOC_TYPE_ARCHIVE, StateKey.DOC_TYPE_BINARY, StateKey.DOC_TYPE_FOLDER,
				StateKey.DOC_TYPE_IMAGE, StateKey.DOC_TYPE_IWORK, StateKey.DOC_TYPE_OFFICE, StateKey.DOC_TYPE_PDF,
				StateKey.DOC_TYPE_PREVIEW, StateKey.DOC_TYPE_TEXT, StateKey.DOC_TYPE_HTML, StateKey.DOC_TYPE_RTF,
				StateKey.DOC_TYPE_XML, StateKey.DOC_TYPE_UNKNOWN),
				List.of(ContentType.ARCHIVE_ZIP, ContentType.VIDEO_MP4, ContentType.FOLDER, ContentType.IMAGE_PNG,
						ContentType.IWORK, ContentType.OFFICE2007, ContentType.PDF, ContentType.PREVIEW,
						ContentType.TEXT, ContentType.TEXT_HTML, ContentType.TEXT_RTF, ContentType.TEXT_XML,
						ContentType.UNKNOWN).stream().map(ContentType::docTypeKey).toList());
		assertEquals("text/xml", ContentType.TEXT_XML.toString());
	}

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
		assertFalse(ContentType.BINARY.isText(false) || ContentType.BINARY.isUnknown());
		assertTrue(ContentType.UNKNOWN.isUnknown());
	}

}
