/*
 * Turns a document stream into plain text, picking a parser by the given content type. Office
 * formats go through a POI extractor, PDFs through PDFBox's text stripper, and RTF through Swing's
 * RTF kit into a styled document whose text is read back; other types are logged and yield null.
 */
package com.garmedor.docreader.internal;

import com.garmedor.interfaces.ICompoundDocReader;
import com.norvabex.io.ContentType;
import com.norvabex.io.StreamUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.eclipse.osgi.util.NLS;

public class CompoundDocReader implements ICompoundDocReader {
	private static final Logger LOG = LoggerFactory.getLogger(CompoundDocReader.class);

	@Override
	public String extractText(InputStream is, ContentType cType) throws Throwable {
		// A null cType makes the switch throw before any reading.
		switch(cType) {
			case OFFICE:
			case OFFICE2007: {
				// closing the extractor also closes its document file system
				try (POITextExtractor extractor = ExtractorFactory.createExtractor(is)) {
					return extractor.getText();
				}
			}
			case PDF: {
				PDDocument pdDoc = null;	
				try {
					pdDoc = PDDocument.load(is);
			      	PDFTextStripper stripper = new PDFTextStripper();
	
			      	return stripper.getText(pdDoc);
				} finally {
			      	// Runs whether loading or stripping fails, releasing any loaded document.
			      	StreamUtil.closeSilently(pdDoc);
				}
			}
			case TEXT_RTF: {
				DefaultStyledDocument dsd = new DefaultStyledDocument();
				RTFEditorKit rtfEditorKit = new RTFEditorKit();
				// Decodes bytes with the platform default charset; this branch does not close the
				// stream.
				Reader reader = new BufferedReader(new InputStreamReader(is));
				rtfEditorKit.read(reader, dsd, 0);
				return dsd.getText(0,dsd.getLength());
			}
			
			default: {
				// Falls out of the switch to the null return below.
				LOG.warn(NLS.bind("Text extraction is not supported for {0}.", cType.toString()));
			}
		}
		
		return null;
	}
	
}
