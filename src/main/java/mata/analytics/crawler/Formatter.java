/*
 * Escapes the five XML special characters in a text value, and reformats ISO timestamps by
 * dropping their millisecond part. If parsing fails, the error is logged and the original string
 * comes back unchanged.
 */
package mata.analytics.crawler;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Formatter {
 
	private Logger logger;
	
	public Formatter(String crawlerDir) {
		logger = new Logger();
	}
	
	public String normalizeXmlValue(String value) {
		String[] forbiddenChar = {"&", ">", "<", "'", "\""};
		String[] normalizedChar = {"&amp;", "&gt;", "&lt;", "&apos;", "&quot;"};
		String normalizedValue = value;
		// The "&" is replaced first so the entities added by later steps are not escaped again;
		// "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		for (int i = 0; i < forbiddenChar.length; i++) {
			normalizedValue = normalizedValue.replace(forbiddenChar[i], normalizedChar[i]);
		}
		return normalizedValue;
	}
	
	public String dateFormat(String inputDate) {
		String inputFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		String outputFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		String dateName = inputDate;
		try {
			dateName = new SimpleDateFormat(outputFormat).format(new SimpleDateFormat(inputFormat).parse(inputDate));
		} catch (ParseException e) {
			logger.writeStackTrace(e); 
		}
		return dateName;
	}
	
}
