package com.privotec.mobile.services;

import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlService {

	/**
	 * Reads the whole file as UTF-8; any failure, including a missing file, gives null rather than
	 * an exception.
	 */
	public static String getStringFromPlist(String path) {
		try {
			return FileUtils.readFileToString(new File(path), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The product ids that an MKStoreKit config lists under "Non-Consumables", in order; null when
	 * the text can't be parsed.
	 */
	public static Vector<String> getInAppItemsIDs(String xml) {
		Vector<String> ids = new Vector<String>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The plist's DOCTYPE names a DTD on the web, which is not fetched.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// Only the first array after the key counts, so ids in any later array are skipped; a
			// config without the key gives an empty vector, not null.
			NodeList strings = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
					"//key[.='Non-Consumables']/following-sibling::array[1]/string", document, XPathConstants.NODESET);
			for (int i = 0; i < strings.getLength(); i++) {
				ids.add(strings.item(i).getTextContent().trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ids;
	}
}
