package mata.analytics.crawler;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	private String logFile;
	
	/** The crawler's main log, log.txt in the crawler folder. */
	public Logger() {
		this(crawlerDir() + "/log.txt");
	}
	
	public Logger(String logFile) {
		this.logFile = logFile;
	}
	
	/** The folder of the jar the crawler runs from, found as TwitterBluemixDownloader finds it. */
	static String crawlerDir() {
		return new File(System.getProperty("java.class.path")).getAbsoluteFile().getParent();
	}
	
	public void writeLog(String message) {
		append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message, null);
	}
	
	public void writeStackTrace(Exception e) {
		append(null, e);
	}
	
	// Several loggers, in main and in the watchdog, may write the same file at once.
	private void append(String line, Exception e) {
		synchronized (Logger.class) {
			try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
				if (line != null)
					out.println(line);
				if (e != null)
					e.printStackTrace(out);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
