/*
 * Parses XML text into a DOM document and writes a document or a single element back to text with
 * no XML declaration. XmlHelper relies on this pair: it copies a document by writing it out and
 * parsing it again, and it hands out single elements as XML fragments.
 */
package com.symbol.a.a;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A provisioning document parsed from XML; toString writes it back as XML without a declaration.
 */
public class XmlDocument
{
	final Document document;

	public XmlDocument(String xml)
	{
		try
		{
			this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			// Any parse failure becomes IllegalArgumentException, including the
			// NullPointerException a null string causes inside the try.
			throw new IllegalArgumentException("Not a well-formed XML document", e);
		}
	}

	/**
	 * Writes a document or one of its elements as XML.
	 */
	static String write(Node node)
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Without the declaration, an element's text can be placed inside another document.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot write the XML document", e);
		}
	}

	public String toString()
	{
		return write(this.document);
	}
}
