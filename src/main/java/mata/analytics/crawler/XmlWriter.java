/*
 * Builds a one-level XML document and writes it, indented and without a declaration, to the file
 * given at construction. The element names come from TwitterBluemixDownloader, and the values are
 * matched to them by list position. Entity text in each value is decoded first, because the
 * transformer escapes text again when it serializes. Parser and transformer failures are logged,
 * not thrown.
 */
package mata.analytics.crawler;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlWriter {

	private String outputFile;
	private Logger logger;
	
	public XmlWriter(String outputFile, String crawlerDir) {
		this.outputFile = outputFile;
		this.logger = new Logger();
	}
	
	/**
	 * The list needs at least as many entries as there are element names; a shorter list throws
	 * IndexOutOfBoundsException, which is not caught here. Null or empty entries give empty
	 * elements.
	 */
	public void xmlWriter(ArrayList<String> valueToWrite) {
		String[] elementToWrite = new TwitterBluemixDownloader().getElementToWrite();
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("root");
			doc.appendChild(rootElement);
			for(int i = 0; i < elementToWrite.length; i++) {
				Element childElement = doc.createElement(elementToWrite[i]);
				String toWrite = valueToWrite.get(i);
				if (toWrite != null && !toWrite.isEmpty())
					childElement.appendChild(doc.createTextNode(deEscapeXml(toWrite)));
				else
					childElement.appendChild(doc.createTextNode(""));
				rootElement.appendChild(childElement);
			}
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer =  transformerFactory.newTransformer();
			// This transformer-specific property, together with INDENT below, sets two spaces per
			// nesting level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","2");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			DOMSource source = new DOMSource(doc);
			// Any existing file at this path is overwritten.
			StreamResult result = new StreamResult(new File(outputFile));
			transformer.transform(source, result);
		} catch (ParserConfigurationException e) {
			logger.writeStackTrace(e);
		} catch (TransformerException e) {
			logger.writeStackTrace(e);
		}
	}
	
	/**
	 * Null or empty input is returned as it is.
	 */
	private String deEscapeXml(String xmlValue){
		String newValue = xmlValue;
		if (xmlValue != null && !xmlValue.isEmpty()) {
			if (newValue.contains("&gt;"))
				newValue = newValue.replace("&gt;", ">");
			if (newValue.contains("&lt;"))
				newValue = newValue.replace("&lt;", "<");
			if (newValue.contains("&apos;"))
				newValue = newValue.replace("&apos;", "'");
			if (newValue.contains("&quot;"))
				newValue = newValue.replace("&quot;", "\"");
			// Numeric character references are removed rather than decoded.
			newValue = newValue.replaceAll("&#[0-9]+;", "");
			// Ampersand goes last, so the entity text that it leaves is not decoded again.
			if (newValue.contains("&amp;"))
				newValue = newValue.replace("&amp;", "&");
		}
		return newValue;
	}
	
}
