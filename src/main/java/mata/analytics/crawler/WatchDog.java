package mata.analytics.crawler;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Watches start.cfg every 5 seconds. Once startcrawl is no longer "start", or start.cfg can't be
 * read, it interrupts the thread that created it, so a wait between batches ends at once.
 */
public class WatchDog extends Thread {

	private static final long CHECK_INTERVAL = 5000;
	
	private String crawlerDir;
	private Logger logger;
	private Thread owner;
	
	public WatchDog(String crawlerDir, Logger logger) {
		this.crawlerDir = crawlerDir;
		this.logger = logger;
		this.owner = Thread.currentThread();
		setDaemon(true);
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				return;
			}
			String status = null;
			try (InputStream in = new FileInputStream(crawlerDir + "/start.cfg")) {
				Properties prop = new Properties();
				prop.load(in);
				status = prop.getProperty("startcrawl");
			} catch (Exception e) {
				logger.writeStackTrace(e);
			}
			if (!"start".equalsIgnoreCase(status)) {
				logger.writeLog("Watchdog: startcrawl is " + status + ", stopping the crawler.");
				owner.interrupt();
				return;
			}
		}
	}
}
