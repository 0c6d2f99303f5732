/*
 * Checks Formatter's XML escaping of values and its date normalisation, including how an
 * unparseable date is handled.
 */
package mata.analytics.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatterTest {

	@TempDir
	Path crawlerDir;

	@Test
	void normalizeXmlValueEscapesAmpersandFirst() {
		Formatter fm = new Formatter(crawlerDir.toString());
		// The ampersand is escaped first, so "a&lt;" becomes "a&amp;lt;" and no ampersand produced
		// by a later escape is escaped again.
		assertEquals("a&amp;lt;", fm.normalizeXmlValue("a&lt;"));
		assertEquals("&lt;b&gt; &apos;c&apos; &quot;d&quot;", fm.normalizeXmlValue("<b> 'c' \"d\""));
	}

	@Test
	void dateFormatDropsMillisecondsAndLogsWhatItCannotParse() throws Exception {
		String classPath = System.getProperty("java.class.path");
		// Points java.class.path at a jar path in the temporary folder, where Logger's no-argument
		// constructor puts log.txt; finally restores it for other tests.
		System.setProperty("java.class.path", crawlerDir.resolve("crawler.jar").toString());
		try {
			Formatter fm = new Formatter(crawlerDir.toString());
			assertEquals("2026-03-02T08:00:00Z", fm.dateFormat("2026-03-02T08:00:00.120Z"));
			// Input that cannot be parsed comes back unchanged, with the ParseException logged.
			assertEquals("yesterday", fm.dateFormat("yesterday"));
			assertTrue(Files.readString(crawlerDir.resolve("log.txt")).contains("ParseException"));
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}
}
