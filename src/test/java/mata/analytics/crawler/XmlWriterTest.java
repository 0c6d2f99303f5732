/*
 * Checks that XmlWriter writes a root element with one child per name from getElementToWrite, in
 * that order, escaping each value. It sets java.class.path to a jar path in a temporary folder so
 * the downloader reads the configrun.cfg written there.
 */
package mata.analytics.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class XmlWriterTest {

	@TempDir
	Path crawlerDir;

	@Test
	void writesOneElementPerNameInOrder() throws Exception {
		Files.writeString(crawlerDir.resolve("configrun.cfg"), "token=user:secret\n");
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", crawlerDir.resolve("crawler.jar").toString());
		try {
			String[] names = new TwitterBluemixDownloader().getElementToWrite();
			ArrayList<String> values = new ArrayList<String>();
			for (int i = 0; i < names.length; i++)
				values.add("v" + i);
			// Value 1 mixes an entity with a numeric character reference: the file keeps "&amp;"
			// but drops the reference, so the parsed text is "fish & chips x". Value 2 is null and
			// must give an empty element.
			values.set(1, "fish &amp; chips &#128512;x");
			values.set(2, null);
			Path file = crawlerDir.resolve("TW_1.txt");
			new XmlWriter(file.toString(), crawlerDir.toString()).xmlWriter(values);

			String xml = Files.readString(file);
			assertTrue(xml.contains("fish &amp; chips x"), xml);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
			assertEquals("root", root.getTagName());
			NodeList children = root.getElementsByTagName("*");
			// getElementsByTagName("*") counts all descendants, so 25 also checks that no child
			// element nests another.
			assertEquals(25, children.getLength());
			for (int i = 0; i < names.length; i++) {
				assertEquals(names[i], children.item(i).getNodeName());
				String expected = i == 1 ? "fish & chips x" : i == 2 ? "" : "v" + i;
				assertEquals(expected, children.item(i).getTextContent());
			}
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}
}
