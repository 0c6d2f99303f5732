package mata.analytics.crawler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Posts the crawler's documents to the collection's index at posturl (configrun.cfg). While the
 * collection rebuilds, documents wait in pending.txt in the crawler folder.
 */
public class Post {

	private String postUrl;
	private File pendingFile;
	
	public Post() throws Exception {
		String crawlerDir = Logger.crawlerDir();
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(crawlerDir + "/configrun.cfg")) {
			prop.load(in);
		}
		postUrl = prop.getProperty("posturl", "").trim();
		pendingFile = new File(crawlerDir + "/pending.txt");
	}
	
	/** Sends the file to the index; throws when the answer is not 2xx. */
	public void run(String filePath) throws Exception {
		byte[] content = Files.readAllBytes(new File(filePath).toPath());
		HttpURLConnection con = (HttpURLConnection) new URL(postUrl).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(content);
		}
		int code = con.getResponseCode();
		con.disconnect();
		if (code < 200 || code > 299)
			throw new Exception("Posting " + filePath + " to " + postUrl + " failed with HTTP " + code);
	}
	
	public void addPendingFile(String filePath) throws Exception {
		FileUtils.writeLines(pendingFile, "UTF-8", List.of(filePath), true);
	}
	
	/** Posts every pending file and keeps in pending.txt only those that could not be posted. */
	public void runPendingFile() throws Exception {
		if (!pendingFile.isFile())
			return;
		List<String> failed = new ArrayList<String>();
		for (String filePath : FileUtils.readLines(pendingFile, StandardCharsets.UTF_8)) {
			if (filePath.isEmpty())
				continue;
			try {
				run(filePath);
			} catch (Exception e) {
				new Logger().writeStackTrace(e);
				failed.add(filePath);
			}
		}
		FileUtils.writeLines(pendingFile, "UTF-8", failed, false);
	}
}
