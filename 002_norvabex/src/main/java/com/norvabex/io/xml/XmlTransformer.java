/*
 * Parses an XML string into a XOM document and returns it either as canonical XML or
 * pretty-printed with two-space indentation. transform builds a new parser for every call, so
 * calls share no parser state. createBuilder connects a namespace-aware SAX reader to XOM with
 * external entity and external DTD loading turned off. The chosen operation writes the tree to an
 * in-memory buffer, which is then decoded as UTF-8.
 */
package com.norvabex.io.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;
import nu.xom.Serializer;
import nu.xom.ValidityException;
import nu.xom.canonical.Canonicalizer;

public class XmlTransformer {

	public enum Op {
		CANONICALIZE, PRETTIFY
	}

	private static String canonicalize(Document doc) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Canonicalizer canon = new Canonicalizer(os);
		canon.write(doc);
		// XOM's canonical output is UTF-8 bytes, so decoding with the same charset gives back the
		// original characters.
		return os.toString("UTF-8");
	}

	private static String prettify(Document doc) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Serializer serializer = new Serializer(os);
		serializer.setIndent(2);
		serializer.write(doc);
		// Flushing pushes any output the serializer still holds into os before the buffer is read.
		serializer.flush();
		return os.toString("UTF-8");
	}

	private static Builder createBuilder() {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			Builder builder = new Builder(reader);
			// External entities and the external DTD are switched off so that parsing does not
			// read files or URLs referenced by the input. Set after new Builder, which turns them on.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return builder;
		} catch (ParserConfigurationException | SAXException e) {
			// If the reader rejects any of the three features it throws a SAXException, so such a
			// parser shows up here as an IllegalStateException rather than as a checked exception.
			throw new IllegalStateException(e);
		}
	}

	public static String transform(String content, Op op) throws ValidityException, ParsingException, IOException {
		Builder builder = createBuilder();
		Document doc = builder.build(content, null);
		// Any op other than CANONICALIZE, including null, takes the prettify branch.
		if (op == Op.CANONICALIZE) {
			return canonicalize(doc);
		} else {
			return prettify(doc);
		}
	}

	private XmlTransformer() {
	}
}
