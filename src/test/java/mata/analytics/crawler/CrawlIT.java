/*
 * Runs the packaged crawler jar end to end: each test starts the node server from stubs/server.js
 * on a free port, builds a collection folder and a crawler folder in a temporary directory, then
 * launches the jar in its own JVM with its search URL and HTTP proxy pointed at that server. The
 * tests then poll the crawler's log, its output folder, pending.txt and the server's /index
 * listing until a condition holds. They stop the crawler by rewriting start.cfg, as a user would.
 * The stub and crawler processes, the port and both folders are fields set by start and read by
 * the helpers and by stopAll.
 */
package mata.analytics.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** Runs target/crawler.jar as users do, against the stand-in in stubs/. */
class CrawlIT {

	/**
	 * The ids the first pass is expected to turn into documents; they are compared against the
	 * sorted keys of documents(), so the list must stay in ascending string order.
	 */
	private static final List<String> MATCHING = List.of("1001", "1002", "1003", "1004", "1009", "1010", "1012");

	/**
	 * Each test gets a fresh folder holding demo (the collection), demo.TW_1 (the crawler folder),
	 * and the stub.out and crawler.out process logs.
	 */
	@TempDir
	Path runDir;

	private Process stub;
	private Process crawler;
	/**
	 * Chosen in start and reused for the server, the crawler's URLs and index(), so it must be set
	 * before any of those run.
	 */
	private int port;
	private Path collection;
	private Path crawlerDir;

	/**
	 * Runs even after a failed assertion, so neither process outlives its test; null entries are
	 * skipped because a test can fail before start launched both.
	 */
	@AfterEach
	void stopAll() {
		for (Process p : new Process[] { crawler, stub })
			if (p != null)
				p.destroyForcibly();
	}

	@Test
	void crawlsEnrichesWritesAndPostsNewTweetsThenStops() throws Exception {
		// delaybetweenrequest is set to 600000, far longer than the test runs.
		start("idle", 600000);
		Properties startCfg = read(crawlerDir.resolve("start.cfg"));
		assertEquals("start", startCfg.getProperty("startcrawl"));
		// Only the prefix before "@" is compared with the launched process's pid.
		assertTrue(startCfg.getProperty("pid").startsWith(crawler.pid() + "@"), startCfg.getProperty("pid"));
		waitFor(() -> log().contains("Waiting for next batch.."), 60);

		Map<String, Element> docs = documents();
		assertEquals(MATCHING, docs.keySet().stream().sorted().collect(Collectors.toList()));
		Element john = docs.get("1001");
		assertEquals("http://twitter.com/john_s/statuses/1001", text(john, "id"));
		assertEquals("male", text(john, "gender"));
		assertEquals("London", text(john, "location"));
		assertEquals("51.5,-0.12", text(john, "coordinate"));
		assertEquals("GB", text(john, "countrycode"));
		assertEquals("2026-03-02T08:00:00Z", text(john, "postingdate"));
		assertEquals("2015-06-01T12:00:00Z", text(john, "joindate"));
		assertEquals("Morning coffee & toast", text(john, "body"));
		assertEquals("30.0", text(john, "score"));
		assertEquals("33.30", text(john, "followerkloutratio"));
		assertEquals("0.3330", text(john, "followerstatusratio"));
		assertEquals("coffee morning", text(john, "query"));
		Element mary = docs.get("1002");
		assertEquals("female", text(mary, "gender"));
		assertEquals("48.85", text(mary, "latitude"));
		// An empty string means the element is present but empty; a missing element would make
		// text() throw instead.
		assertEquals("", text(mary, "geoname"));
		assertEquals("Good morning! Coffee <3", text(mary, "body"));
		Element noLocation = docs.get("1003");
		assertEquals("unknown", text(noLocation, "gender"));
		assertEquals("", text(noLocation, "location"));
		assertEquals("", text(noLocation, "latitude"));
		assertEquals("", text(noLocation, "country"));
		assertEquals("0.0", text(noLocation, "score"));
		assertEquals("", text(noLocation, "followerkloutratio"));
		// without a geo the address is not read either
		Element noGeo = docs.get("1004");
		assertEquals("Oslo", text(noGeo, "location"));
		assertEquals("", text(noGeo, "coordinate"));
		assertEquals("", text(noGeo, "country"));

		// the pages were counted once; the pass after them found nothing new and so waits
		for (String file : new String[] { "crawled.txt", "recentlycrawled.txt" })
			assertEquals(7, Files.readAllLines(crawlerDir.resolve(file)).stream()
					.filter(l -> l.contains("New tweet(s) found: "))
					.mapToInt(l -> Integer.parseInt(l.replaceAll(".*: ", ""))).sum(), file);
		// One line per posted document, so seven lines means each of the seven was posted once.
		assertEquals(7, index().size());

		stopAndWait();
	}

	@Test
	void queuesDocumentsWhileRebuildingAndPostsThemOnceIdle() throws Exception {
		// --quota 2/1 is passed straight to the server, and the collection starts as rebuilding,
		// so documents must wait in pending.txt.
		start("rebuilding", 1000, "--quota", "2/1");
		waitFor(() -> log().contains("Waiting for next batch.."), 60);
		assertTrue(log().contains("Waiting for quota lock.."));
		assertEquals(7, documents().size());
		Path pending = crawlerDir.resolve("pending.txt");
		assertEquals(7, lines(pending).size());
		assertEquals(List.of(), index());

		// Going idle lets the crawler post the queue. The index fills before pending.txt empties,
		// because runPendingFile tries every entry before it rewrites the file.
		Files.writeString(collection.resolve("status.collection"), "status=idle\n");
		waitFor(() -> index().size() == 7, 30);
		waitFor(() -> lines(pending).isEmpty(), 10);
		stopAndWait();
	}

	@Test
	void keepsWaitingWhileTheServiceIsUnreachable() throws Exception {
		start("idle", 500);
		waitFor(() -> log().contains("Waiting for next batch.."), 60);
		// With the server gone, every later request fails to connect.
		stub.destroyForcibly().waitFor();
		// split takes a regex, so each "." matches any character; the array grows by one for each
		// new occurrence that has text after it.
		int waits = log().split("Waiting for next batch..").length;
		// waits + 1 requires at least two more waits after the server died, showing the crawler
		// keeps looping rather than exiting.
		waitFor(() -> log().split("Waiting for next batch..").length > waits + 1, 30);
		assertTrue(log().contains("ConnectException"));
		stopAndWait();
	}

	private void start(String status, int delay, String... stubOptions) throws Exception {
		// Binding port 0 and closing at once yields a port the server can then bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> stubCommand = new ArrayList<String>(List.of("node", "stubs/server.js", String.valueOf(port)));
		stubCommand.addAll(Arrays.asList(stubOptions));
		stub = new ProcessBuilder(stubCommand).redirectErrorStream(true)
				.redirectOutput(runDir.resolve("stub.out").toFile()).start();
		// Polls until a TCP connect succeeds, so the crawler never starts before the server
		// listens.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 20);

		collection = runDir.resolve("demo");
		crawlerDir = runDir.resolve("demo.TW_1");
		Files.createDirectories(collection);
		Files.createDirectories(crawlerDir);
		Files.writeString(collection.resolve("status.collection"), "status=" + status + "\n");
		// Logger.crawlerDir and Post find their folder from java.class.path, which under -jar is
		// this jar's path, so log.txt, pending.txt and configrun.cfg are read and written in
		// demo.TW_1.
		Files.copy(Paths.get("target/crawler.jar"), crawlerDir.resolve("crawler.jar"));
		Files.copy(Paths.get("config/start.cfg"), crawlerDir.resolve("start.cfg"));
		// posturl points at the server's /index, which index() later reads back; the trailing ""
		// ends the file with a newline.
		Files.writeString(crawlerDir.resolve("configrun.cfg"), String.join("\n",
				"query=coffee morning", "count=3", "delaybetweenrequest=" + delay,
				"since=2026-03-01", "until=2026-03-31", "token=crawler:secret",
				"posturl=http://127.0.0.1:" + port + "/index", ""));

		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The system properties send the search requests and any plain HTTP traffic to the local
		// server.
		crawler = new ProcessBuilder(java, "-Dbaseurl=http://127.0.0.1:" + port + "/api/v1/messages/search",
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port,
				"-jar", crawlerDir.resolve("crawler.jar").toString())
				.directory(runDir.toFile()).redirectErrorStream(true)
				.redirectOutput(runDir.resolve("crawler.out").toFile()).start();
		// A non-empty pid in start.cfg shows the crawler is up, so later assertions never race its
		// start.
		waitFor(() -> crawler.pid() > 0 && read(crawlerDir.resolve("start.cfg")).getProperty("pid", "").length() > 0, 30);
	}

	private void stopAndWait() throws Exception {
		Properties startCfg = read(crawlerDir.resolve("start.cfg"));
		startCfg.setProperty("startcrawl", "stop");
		// written whole, so that the crawler never reads a half-written start.cfg
		Path written = crawlerDir.resolve("start.cfg.new");
		try (var out = Files.newOutputStream(written)) {
			startCfg.store(out, null);
		}
		Files.move(written, crawlerDir.resolve("start.cfg"), StandardCopyOption.ATOMIC_MOVE);
		// WatchDog checks start.cfg every 5 seconds, so 20 seconds leaves room for several checks.
		assertTrue(crawler.waitFor(20, TimeUnit.SECONDS), "the crawler did not stop");
		startCfg = read(crawlerDir.resolve("start.cfg"));
		assertEquals("stop", startCfg.getProperty("startcrawl"));
		// The crawler is expected to clear its pid on the way out.
		assertEquals("", startCfg.getProperty("pid"));
	}

	/**
	 * Every file must sit in a yyyy-MM-dd folder; the same id in two folders would keep only the
	 * last one walked.
	 */
	private Map<String, Element> documents() throws Exception {
		Map<String, Element> docs = new HashMap<String, Element>();
		try (Stream<Path> files = Files.walk(crawlerDir.resolve("outputcrawler"))) {
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				assertTrue(file.getParent().getFileName().toString().matches("\\d{4}-\\d{2}-\\d{2}"), file.toString());
				// TW_1001.txt becomes "1001"; a name not matching the pattern is kept whole.
				String id = file.getFileName().toString().replaceAll("TW_(\\d+)\\.txt", "$1");
				docs.put(id, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement());
			}
		}
		return docs;
	}

	private static String text(Element doc, String name) {
		// item(0) is null when the element is absent, so this throws NullPointerException rather
		// than returning "".
		return doc.getElementsByTagName(name).item(0).getTextContent();
	}

	/**
	 * Exceptions are rethrown unchecked so this can run inside the BooleanSupplier lambdas given
	 * to waitFor.
	 */
	private List<String> index() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index").openConnection();
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), "UTF-8").lines().collect(Collectors.toList());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String log() {
		try {
			File log = crawlerDir.resolve("log.txt").toFile();
			// Returns "" until the crawler first writes log.txt, so conditions can be polled from
			// the start.
			return log.isFile() ? Files.readString(log.toPath()) : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static List<String> lines(Path file) {
		try {
			// Blank lines are dropped, so a pending.txt rewritten with nothing left counts as
			// empty.
			return Files.readAllLines(file).stream().filter(l -> !l.isEmpty()).collect(Collectors.toList());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Properties read(Path file) {
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(file.toFile())) {
			prop.load(in);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return prop;
	}

	private void waitFor(BooleanSupplier condition, int seconds) throws Exception {
		// For 60 seconds the deadline is 60000 ms from now; the condition is checked every 200 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				String out = Files.exists(runDir.resolve("crawler.out")) ? Files.readString(runDir.resolve("crawler.out")) : "";
				// Only the last 2000 characters of crawler.out are attached, enough to show why
				// the crawler stalled.
				throw new AssertionError("timed out; the crawler's last output: " + out.substring(Math.max(0, out.length() - 2000)));
			}
			Thread.sleep(200);
		}
	}
}
