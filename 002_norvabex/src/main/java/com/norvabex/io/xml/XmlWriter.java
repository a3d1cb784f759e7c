/*
 * Streams XML to a Writer by pushing SAX events into an identity TransformerHandler, which
 * serializes them as UTF-8 text. The constructor fixes the output properties (indentation and the
 * XML declaration) and binds the Writer. The caller then issues startDocument, balanced start and
 * end element calls with text in between, and endDocument. The convenience overloads all lead to
 * the handler's startElement and endElement, mostly passing null for the namespace URI and local
 * name so that only the qualified name is used.
 */
package com.norvabex.io.xml;

import com.norvabex.StringUtil;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlWriter {

	/**
	 * One factory is shared by all instances; each constructor call takes its own handler from it.
	 */
	private static final SAXTransformerFactory factory = (SAXTransformerFactory)TransformerFactory.newInstance();

	private final TransformerHandler transformerHandler;

	/**
	 * Cleared and refilled by each emptyElementAttr and startElementAttr call, so attributes from
	 * an earlier call never carry into the next. Two calls running at once on one instance would
	 * overwrite each other's values.
	 */
	private final AttributesImpl atCache = new AttributesImpl();

	public XmlWriter(Writer writer, boolean addDeclaration, int indent) {

		try {
			transformerHandler = factory.newTransformerHandler();
		} catch (TransformerConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Transformer transformer = transformerHandler.getTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Only a positive indent turns indentation on; 0 or a negative value gives output with no
		// added whitespace. For indent 4 the amount is passed as the string "4".
		if (indent > 0) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			String strIndent = String.valueOf(indent);
			// The amount is set under two namespace-qualified keys. JAXP lets an implementation
			// ignore qualified properties it does not recognise, so setting both does not fail on
			// either kind of processor.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", strIndent);
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", strIndent);
		} else {
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
		}
		// The flag is inverted because the property asks whether to omit the declaration:
		// addDeclaration true sets it to "no".
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, addDeclaration ? "no" : "yes");

		StreamResult streamResult = new StreamResult(writer);
		// Binding the result here lets events be sent right after construction, starting with
		// startDocument.
		transformerHandler.setResult(streamResult);

	}

	public void addElement(String qName, String chars) throws SAXException {
		startElement(qName);
		characters(chars);
		endElement(qName);
	}

	/**
	 * Unlike characters(String), this passes the array slice straight to the handler without going
	 * through StringUtil.makeSafe.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		transformerHandler.characters(ch, start, length);
	}

	public void characters(String text) throws SAXException {
		char[] chars = StringUtil.makeSafe(text).toCharArray();
		transformerHandler.characters(chars, 0, chars.length);
	}

	public void emptyElement(final String qName, final Attributes atts) throws SAXException {
		emptyElement(null, null, qName, atts);
	}

	public void emptyElement(final String uri, final String localName, final String qName, final Attributes atts)
			throws SAXException {
		startElement(uri, localName, qName, atts);
		endElement(uri, localName, qName);
	}

	public void emptyElementAttr(String qName, String attrName, String attrValue) throws SAXException {
		// Clearing first drops attributes left over from the previous helper call. Each attribute
		// is typed CDATA with a null URI and local name.
		atCache.clear();
		atCache.addAttribute(null, null, attrName, "CDATA", attrValue);
		emptyElement(null, null, qName, atCache);
	}

	public void emptyElementAttr(String qName, String attrName1, String attrValue1, String attrName2, String attrValue2)
			throws SAXException {
		atCache.clear();
		atCache.addAttribute(null, null, attrName1, "CDATA", attrValue1);
		atCache.addAttribute(null, null, attrName2, "CDATA", attrValue2);
		emptyElement(null, null, qName, atCache);
	}

	public void endDocument() throws SAXException {
		transformerHandler.endDocument();
	}

	public void endElement(String qName) throws SAXException {
		transformerHandler.endElement(null, null, qName);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		transformerHandler.endElement(uri, localName, qName);
	}

	public void setDocumentLocator(Locator locator) {
		transformerHandler.setDocumentLocator(locator);
	}

	public void startDocument() throws SAXException {
		transformerHandler.startDocument();
	}

	public void startElement(String qName) throws SAXException {
		startElement(null, null, qName, null);
	}

	public void startElement(String qName, final Attributes atts) throws SAXException {
		startElement(null, null, qName, atts);
	}

	public void startElement(String uri, String localName, String qName) throws SAXException {
		startElement(uri, localName, qName, null);
	}

	public void startElement(String uri, String localName, String qName, final Attributes atts) throws SAXException {
		transformerHandler.startElement(uri, localName, qName, atts);
	}

	public void startElementAttr(String qName, String attrName, String attrValue) throws SAXException {
		atCache.clear();
		atCache.addAttribute(null, null, attrName, "CDATA", attrValue);
		startElement(null, null, qName, atCache);
	}

	public void startElementAttr(String qName, String attrName1, String attrValue1, String attrName2,
			String attrValue2) throws SAXException {
		atCache.clear();
		atCache.addAttribute(null, null, attrName1, "CDATA", attrValue1);
		atCache.addAttribute(null, null, attrName2, "CDATA", attrValue2);
		startElement(null, null, qName, atCache);
	}

	public void startElementAttr(String qName, String attrName1, String attrValue1, String attrName2,
			String attrValue2, String attrName3, String attrValue3) throws SAXException {
		atCache.clear();
		atCache.addAttribute(null, null, attrName1, "CDATA", attrValue1);
		atCache.addAttribute(null, null, attrName2, "CDATA", attrValue2);
		atCache.addAttribute(null, null, attrName3, "CDATA", attrValue3);
		startElement(null, null, qName, atCache);
	}

	public void textElement(String qName, final String attrName, final String attrValue, final String text)
			throws SAXException {
		// startElementAttr fills atCache with the single attribute. The text goes through
		// characters(String), so it passes through makeSafe before output.
		startElementAttr(qName, attrName, attrValue);
		characters(text);
		transformerHandler.endElement(null, null, qName);
	}

	public void textElement(String qName, final String text) throws SAXException {
		// The null third argument resolves to the Attributes overload, so the handler receives
		// null attributes.
		textElement(qName, text, null);
	}

	public void textElement(String qName, final String text, final Attributes attrs) throws SAXException {

		// Same start, text and end sequence as addElement, but the given attributes go straight to
		// the handler.
		transformerHandler.startElement(null, null, qName, attrs);
		characters(text);
		transformerHandler.endElement(null, null, qName);
	}

}
