package com.selraRen.parser;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of a parsed XML document (DOM), used to read the survey .lss export: the
 * root is opened with its expected name, then child elements are looked up by name.
 */
public class Xml {

	private final Element element;

	/** Parses the stream; the document element must be named rootName. */
	public Xml(InputStream in, String rootName) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
				.getDocumentElement();
		if (!root.getNodeName().equals(rootName))
			throw new IllegalArgumentException("root is <" + root.getNodeName() + ">, expected <"
					+ rootName + ">");
		element = root;
	}

	private Xml(Element element) {
		this.element = element;
	}

	/** The first child element with this name, or null when there is none. */
	public Xml child(String name) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				return new Xml((Element) n);
		return null;
	}

	/** All child elements with this name, in document order (empty when there are none). */
	public ArrayList<Xml> children(String name) {
		ArrayList<Xml> list = new ArrayList<Xml>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				list.add(new Xml((Element) n));
		return list;
	}

	/** Whether the optional child element is present. */
	public boolean option(String name) {
		return child(name) != null;
	}

	/** The optional child element, or null when it is absent. */
	public Xml optChild(String name) {
		return child(name);
	}

	/** The text of this element, CDATA sections included. */
	public String content() {
		return element.getTextContent();
	}
}
