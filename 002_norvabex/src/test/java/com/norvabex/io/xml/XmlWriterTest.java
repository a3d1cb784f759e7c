/*
 * Drives XmlWriter through a document with attributes, text, empty elements and a SAX attribute
 * list, and compares the written text with and without the declaration and indentation.
 */
package com.norvabex.io.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

class XmlWriterTest {

	@Test
	void writesIndentedDocument() throws Exception {
		StringWriter out = new StringWriter();
		// The second test passes false and 0 here and gets neither a declaration nor indentation,
		// so these arguments turn both on with a width of 2.
		XmlWriter xml = new XmlWriter(out, true, 2);
		xml.startDocument();
		xml.startElementAttr("doc", "id", "7", "lang", "de");
		xml.textElement("title", "Tom & \"Jerry\"");
		// A null text gives an empty element that still carries its attribute, and the < in the
		// value is escaped.
		xml.textElement("note", "kind", "a<b", null);
		xml.emptyElementAttr("img", "src", "a.png");
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute(null, null, "n", "CDATA", "1");
		xml.emptyElement("br", atts);
		xml.addElement("p", "text");
		xml.endElement("doc");
		xml.endDocument();
		// Line ends are normalized first, so the expectation holds whichever separator the writer
		// emits; no newline follows the declaration.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc id=\"7\" lang=\"de\">\n"
				+ "  <title>Tom &amp; \"Jerry\"</title>\n  <note kind=\"a&lt;b\"/>\n  <img src=\"a.png\"/>\n"
				+ "  <br n=\"1\"/>\n  <p>text</p>\n</doc>\n", out.toString().replace("\r\n", "\n"));
	}

	@Test
	void withoutDeclarationOrIndent() throws Exception {
		StringWriter out = new StringWriter();
		XmlWriter xml = new XmlWriter(out, false, 0);
		xml.startDocument();
		xml.startElement("a");
		xml.textElement("b", "x");
		xml.endElement("a");
		xml.endDocument();
		assertEquals("<a><b>x</b></a>", out.toString());
	}

}
