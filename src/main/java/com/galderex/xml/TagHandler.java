package com.galderex.xml;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML document and hands out the texts of its elements by name.
 */
public class TagHandler {

	InputStream	input;
	Document	document;

	public TagHandler(InputStream input) {
		this.input = input;
	}

	public void parseXml() throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
	}

	/**
	 * The texts of every element of that name, in document order.
	 */
	public String[] getElement(String name) {
		NodeList nodes = document.getElementsByTagName(name);
		String[] texts = new String[nodes.getLength()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = nodes.item(i).getTextContent();
		return texts;
	}
}
