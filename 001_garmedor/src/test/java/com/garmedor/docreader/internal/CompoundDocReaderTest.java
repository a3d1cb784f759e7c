/*
 * Checks CompoundDocReader through its ICompoundDocReader interface by feeding it streams and
 * content types and inspecting the returned text. Word 97, docx, xls and PDF inputs come from a
 * classpath resource or are built in memory with POI and PDFBox, and the RTF input is an inline
 * string. Beyond the successful extractions, it checks that an unhandled type returns null and
 * logs exactly one warning. It also checks that bytes which are no document surface as the
 * parser's IOException rather than as null. All tests share one reader instance.
 */
package com.garmedor.docreader.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmedor.interfaces.ICompoundDocReader;
import com.norvabex.io.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

class CompoundDocReaderTest {

	private final ICompoundDocReader reader = new CompoundDocReader();

	/**
	 * Wraps the generated bytes in a stream, so documents built in memory never need a file.
	 */
	private String text(byte[] bytes, ContentType type) throws Throwable {
		return reader.extractText(new ByteArrayInputStream(bytes), type);
	}

	@Test
	void extractsWordSpreadsheetPdfAndRtfText() throws Throwable {
		try (InputStream doc = getClass().getResourceAsStream("hello.doc")) {
			assertTrue(reader.extractText(doc, ContentType.OFFICE).contains("Hello Word97"));
		}
		// One buffer holds each generated document in turn; the reset() calls below empty it so
		// the next document's bytes do not follow the previous one's.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XWPFDocument docx = new XWPFDocument()) {
			docx.createParagraph().createRun().setText("Hello docx");
			docx.write(out);
		}
		assertTrue(text(out.toByteArray(), ContentType.OFFICE2007).contains("Hello docx"));
		out.reset();
		try (HSSFWorkbook xls = new HSSFWorkbook()) {
			xls.createSheet("Sums").createRow(0).createCell(0).setCellValue("Hello cell");
			xls.write(out);
		}
		// The binary Excel workbook goes in under the same OFFICE type as the .doc resource, so
		// that one type must cover both formats.
		assertTrue(text(out.toByteArray(), ContentType.OFFICE).contains("Hello cell"));
		out.reset();
		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				// Places the text well inside the default page so it is drawn on the page; only
				// the text itself is asserted.
				cs.newLineAtOffset(50, 700);
				cs.showText("Hello PDF");
				cs.endText();
			}
			pdf.save(out);
		}
		// trim() drops any whitespace the extractor puts around the page text, so the comparison
		// is on the words alone.
		assertEquals("Hello PDF", text(out.toByteArray(), ContentType.PDF).trim());
		// The control words and braces must vanish from the result, and the bold group adds only
		// its text, leaving "Hello RTF".
		byte[] rtf = "{\\rtf1\\ansi Hello {\\b RTF}\\par}".getBytes(StandardCharsets.US_ASCII);
		assertEquals("Hello RTF", text(rtf, ContentType.TEXT_RTF).trim());
	}

	@Test
	void unhandledTypeLogsWarningAndGivesNull() throws Throwable {
		// getLogger returns the one logger registered under this name, so a handler attached here
		// receives what is logged under the reader's class name.
		Logger log = Logger.getLogger(CompoundDocReader.class.getName());
		List<String> warnings = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only WARNING records are kept, so the final assertion checks the warnings alone.
				if (record.getLevel() == Level.WARNING)
					warnings.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		log.addHandler(handler);
		try {
			// An empty stream is enough, since for text/html the test expects null without any
			// parsing.
			assertNull(text(new byte[0], ContentType.TEXT_HTML));
		} finally {
			// Removing the handler in finally keeps it off the shared logger for later tests, even
			// when the assertion fails.
			log.removeHandler(handler);
		}
		assertEquals(List.of("Text extraction is not supported for text/html."), warnings);
	}

	@Test
	void malformedDocumentThrowsTheParserError() {
		byte[] junk = "not a document".getBytes(StandardCharsets.US_ASCII);
		// The same non-document bytes must make both the Office and the PDF path throw IOException
		// rather than return null.
		assertThrows(IOException.class, () -> text(junk, ContentType.OFFICE));
		assertThrows(IOException.class, () -> text(junk, ContentType.PDF));
	}

}
