/*
 * Runs one small document through both XmlTransformer operations and compares the exact text of
 * each result. It then checks that malformed markup, and a document declaring an entity on a real
 * file, each end in a ParsingException.
 */
package com.norvabex.io.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nu.xom.ParsingException;

class XmlTransformerTest {

	private static final String DOC = "<?xml version='1.0'?><r b='2' a=\"1\"><e/><!--c--><t>x &amp; y</t></r>";

	@Test
	void canonicalizeAndPrettify() throws Exception {
		// Canonical form drops the declaration, sorts attributes by name and writes the empty
		// element as a start tag and an end tag.
		assertEquals("<r a=\"1\" b=\"2\"><e></e><!--c--><t>x &amp; y</t></r>",
				XmlTransformer.transform(DOC, XmlTransformer.Op.CANONICALIZE));
		// Pretty form keeps the attribute order, adds an encoding, indents by two spaces and ends
		// every line with CRLF.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<r b=\"2\" a=\"1\">\r\n  <e/>\r\n  <!--c-->\r\n"
				+ "  <t>x &amp; y</t>\r\n</r>\r\n", XmlTransformer.transform(DOC, XmlTransformer.Op.PRETTIFY));
	}

	@Test
	void rejectsBadInputAndSkipsExternalEntities(@TempDir Path dir) throws Exception {
		assertThrows(ParsingException.class, () -> XmlTransformer.transform("<r><a></r>", XmlTransformer.Op.PRETTIFY));
		Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
		String doc = "<!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toUri() + "\">]><r>&x;</r>";
		// The entity names an existing file, yet the test expects the parse to fail rather than
		// bring that file's text into the result.
		assertThrows(ParsingException.class, () -> XmlTransformer.transform(doc, XmlTransformer.Op.CANONICALIZE));
	}

}
