/*
 * Runs a polling crawler that queries a message search service over HTTP, turns each returned
 * tweet into a 25-value record and passes each record to XmlWriter and then to Post. The main loop
 * is steered by files in the crawler's own directory. configrun.cfg supplies the query, page size,
 * date range, delay and credential, and start.cfg is re-read on every pass, so setting startcrawl
 * to stop ends the loop. status.collection decides whether a file is posted at once or queued as
 * pending. Ids already written are reloaded from the output file names before each request, so a
 * tweet is not written twice, and a pass with at least one new tweet skips the sleep before the
 * next request.
 */
package mata.analytics.crawler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the crawl settings and per-pass state for one crawler instance; main creates a single
 * instance and every other method is a helper called from its loop.
 */
public class TwitterBluemixDownloader 
{  		
	private static final String KLOUT_KEY = "YOUR_KLOUT_API_KEY";
	private static final String SOURCE = "Twitter";
	
	private String outputDir = null;
	private Logger logger = null;
	private Logger tweetCountLogger = null;
	private Logger tweetCountRecentlyLogger = null;
	private String crawlerDir = null;
	private String query = null;
	private String outputChildDir = null; 
	private String count = null;
	/**
	 * Last startcrawl value read by loadConfigStart; it keeps its previous value when start.cfg
	 * cannot be read.
	 */
	private String start = "";
	/**
	 * Refilled from output file names at the start of each pass, extended as files are written
	 * during the pass, and cleared at the end of the pass.
	 */
	private HashSet<String> existIds = null;
	/**
	 * processContent adds the values of each record in exactly this order, 25 in all, so the two
	 * lists must change together; the id column actually receives the tweet's link.
	 */
	private String[] elementToWrite = {
		    "id",
		 	"screenname",
		 	"name",
		 	"gender",
		 	"location",
		 	"followercount",
		 	"friendcount",
		 	"statuscount",
		    "latitude",
		    "longitude",
		    "coordinate",
		    "geoname",
		    "country",
		    "countrycode",
		    "postingdate",
		    "crawlingdate",
		    "body",
		    "retweet",
		    "score",
		    "joindate",
		    "source",
		    "followerkloutratio",
		    "sourceapp",
			"followerstatusratio",
			"query"		    
	};
	/**
	 * Crawler directory with a trailing dot, uppercase letters, underscore and digits suffix
	 * removed; isCollectionRebuilding reads status.collection from here.
	 */
	private String collectionDirPath = null;
	private int delayBetweenRequest = 900000; // by default use 15mins
	private String token = null;
	private String basicEncodedCred = null;
	/**
	 * When set, getComposedUrl returns it unchanged instead of building a query URL;
	 * processContent resets it to null whenever a response carries no next link.
	 */
	private String nextUrl = null;
	/**
	 * processContent sets it to false when the last batch had new tweets, which makes main skip
	 * its sleep; main sets it to true when no response was read.
	 */
	private boolean isApplyDelay = true;
	private String since = null;
	private String until = null;
	private String encodedQuery = null;
	
	/**
	 * Every path is derived from the class path, so configrun.cfg and start.cfg must sit beside
	 * the program. loadConfigProperties has to run before the credential is built, because that
	 * line encodes token, and a configrun.cfg without a token leaves it null so the encoding
	 * throws.
	 */
	public TwitterBluemixDownloader()	{
    	// getting crawler directory absolute path
		File f = new File(System.getProperty("java.class.path"));
        // With java -jar the class path is the jar itself, so this is the folder holding the jar.
        File dir = f.getAbsoluteFile().getParentFile();
        crawlerDir = dir.toString(); 	        
        
        // for example, get the collection path C:\folder from C:\folder.TW_1
        collectionDirPath = crawlerDir.replaceAll("\\.[A-Z]+_[0-9]+", "");
                                        
    	outputDir = crawlerDir + "/outputcrawler";	    	
    	logger = new Logger();
    	tweetCountLogger = new Logger(crawlerDir + "/crawled.txt");
    	tweetCountRecentlyLogger =  new Logger(crawlerDir + "/recentlycrawled.txt");
    	existIds = new HashSet<String>();
    	
    	loadConfigProperties();
    	
    	// Base64 of token's bytes in the platform default charset, prefixed with Basic; it is sent
    	// only with search requests, never with the gender or score lookups.
    	basicEncodedCred = "Basic " + Base64.getEncoder().encodeToString(token.getBytes());				    	    	    	
    }
    
    /**
     * Marks start.cfg as started with this process id, starts WatchDog, then repeats request,
     * process and optional sleep while startcrawl reads start, and finally writes stop and clears
     * pid.
     */
    public static void main(String[] args) 
    {
    	// The endpoint can be overridden with the baseurl system property; getComposedUrl appends
    	// each parameter only when it is not already in the URL.
    	String baseUrl = System.getProperty("baseurl", "https://cdeservice.mybluemix.net:443/api/v1/messages/search");    	
    	String data = null;
    	String toLog = null;
    	String composedUrl = null;
    	        
    	// create the crawler
    	TwitterBluemixDownloader td = new TwitterBluemixDownloader();
    	
    	// change the crawler start status to start
    	td.writeConfigStart("startcrawl", "start");
    	// Stored beside startcrawl so start.cfg shows which process is running; it is cleared
    	// again after the loop.
    	td.writeConfigStart("pid", td.getPid());
    	td.resetTweetCountRecentlyFile();
    	
    	// run watchdog
    	WatchDog wd = new WatchDog(td.crawlerDir, td.logger);
    	wd.start();
    	
        // isStart re-reads start.cfg on every check, so an external edit takes effect at the next
        // check.
        while (td.isStart().equalsIgnoreCase("start"))        	       
        {            	
    		// Reloading from disk each pass makes files written in earlier passes or earlier runs
    		// count as already seen.
    		if (td.outputDir != null && !td.outputDir.isEmpty())
    			td.loadExistIds(td.outputDir);

    		composedUrl = td.getComposedUrl(baseUrl); // get the url
    		data = td.getData(composedUrl, td.basicEncodedCred); // get the data
    		
    		// getData turns HTTP failures into a short JSON text such as { errorCode:403}. A 403
    		// is treated as a quota lock and the same URL is requested again at once, with no
    		// pause, until another result comes back. Any other code leaves the wait, and the
    		// error text goes on to processContent.
    		if (data != null && data.contains("errorCode:"))
    		{
    			toLog = "Waiting for quota lock..";
    			System.out.println(toLog);
    			td.logger.writeLog(toLog);
    			while (data != null && data.contains("errorCode:"))
    			{
    				// org.json accepts the unquoted key in getData's error text, so errorCode
    				// parses as an int.
    				JSONObject error = new JSONObject(data);
    				if (error.getInt("errorCode") != 403)
    					break;
    				
    				// A null result ends this wait through the loop condition.
    				data = td.getData(composedUrl, td.basicEncodedCred);    				
    			}
    		}
    		
    		System.out.println(composedUrl);
    		td.logger.writeLog(composedUrl);
    		// getData returns null when the service cannot be reached: nothing is read, and the
    		// pass waits before the next try.
    		if (data != null)
    			td.processContent(data);
    		else
    			td.isApplyDelay = true;
    		// check the crawler if user has stop the crawler
    		if (td.isStart().equalsIgnoreCase("stop"))
    			break;
    		
    		// Cleared after the stop check; loadExistIds refills it before the next request, and
    		// that reload also picks up the files written during this pass.
    		td.existIds.clear();
    		
    		// Skipped when the last batch had new tweets, so a backlog of pages is fetched back to
    		// back.
    		if (td.isApplyDelay)
    		{
    			toLog = "Waiting for next batch..";
    			System.out.println(toLog);
    			td.logger.writeLog(toLog);
    			try {    				
        			// An interrupted sleep is logged and the loop goes on to the next pass.
        			Thread.sleep(td.delayBetweenRequest);
    			} catch (Exception e) {				
    				e.printStackTrace();
    				td.logger.writeStackTrace(e);				
    			}	
    		}    		    		    			
        }
        // after we finish, clear the start status
        td.writeConfigStart("startcrawl", "stop");
        // Reached after a stop, or once isStart returns any value other than start.
        td.writeConfigStart("pid", "");
        
        Thread.currentThread().interrupt();
    }    
    
    /**
     * Reads only startcrawl from start.cfg. A missing file is logged and leaves start unchanged,
     * while a file without startcrawl sets start to null.
     */
    private void loadConfigStart()
    {    	    	 
    	InputStream in = null;
 
    	try 
    	{    		    		    		    		
    		String path = crawlerDir + "/start.cfg";
    		
    		in = new FileInputStream(path);
 
    		Properties prop = new Properties();
 
    		prop.load(in);  		
    		
    		start = prop.getProperty("startcrawl");  		
    	} catch(Exception ex) 
    	{
    		ex.printStackTrace();
    		logger.writeStackTrace(ex);    		
    	}
    	finally {
    		try {
    			if (in != null) in.close();    			
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			logger.writeStackTrace(ex);
    		}
    	}
    }
    
    /**
     * Copies the six known keys, query, count, delaybetweenrequest, since, until and token, from
     * configrun.cfg into fields and ignores any other key. Values are trimmed and blank ones are
     * skipped, so a blank entry keeps the field's default. A missing file is logged and leaves
     * query, count, since, until and token null.
     */
    private void loadConfigProperties()
    {
    	InputStream in = null;
 
    	try 
    	{    		    	
    		String path = crawlerDir + "/configrun.cfg";  		
    		in = new FileInputStream(path);
    		Properties prop = new Properties();
 
    		prop.load(in);  
    		
    		@SuppressWarnings("rawtypes")
    		Enumeration em = prop.keys();
    		
    		// load the properties
    		while (em.hasMoreElements())
    		{
    		      String key = (String) em.nextElement();
    		      String value = prop.get(key).toString().trim();
    		      if (value == null || value.isEmpty())
    		    	  continue;
    		      
    		      if (key.equals("query"))
    		      {
    		    	  this.query = value;
    		    	  // Form-encoded once here, so a query of a b reaches the URL as a+b; the raw
    		    	  // query is kept for the record's query column.
    		    	  this.encodedQuery = URLEncoder.encode(query, "UTF-8"); 
    		      }    		    		
    		    else if (key.equals("count"))    		    	 
    		    	this.count = value;
    		    else if (key.equals("delaybetweenrequest"))
    		    {
    		    	try {
    		    		// A non-numeric value is ignored and the default kept; the value is in
    		    		// milliseconds, as passed to Thread.sleep.
    		    		this.delayBetweenRequest = Integer.parseInt(value);
    		    	} catch (Exception ex) {
    		    	}    		    		
    		    }
    		    else if (key.equals("since"))
    		    	this.since = value;
    		    else if (key.equals("until"))
    		    	this.until = value;
    		    else if (key.equals("token"))
    		    	this.token = value;		    		  			    		    		    
    		}    		    
    	} catch(Exception ex) 
    	{
    		ex.printStackTrace();
    		logger.writeStackTrace(ex);    		
    	}
    	finally {
    		try {
    			if (in != null) in.close();    			
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			logger.writeStackTrace(ex);
    		}
    	}
    }    
    
    
    /**
     * While nextUrl is null, builds a first-page URL by appending q, size and posted, each only
     * when the base lacks it and a value exists. For base B, query a b, count 100, since S and
     * until U this gives B?q=a+b&size=100&posted=S,U. With no until it gives just posted=S, and an
     * until without a since adds no posted at all.
     */
    private String getComposedUrl(String url)
    {
    	String composedUrl = url;
    	
    	if (nextUrl == null)
    	{
    		if (!composedUrl.contains("?q=") && this.query != null)
        		composedUrl += "?q=" + this.encodedQuery;
        	if (!composedUrl.contains("&size=") && this.count != null)
        		composedUrl += "&size=" + this.count;
        	if (!composedUrl.contains("&posted="))
        	{
        		if (since != null && until != null)
                	composedUrl += "&posted=" + since + "," + until;
                else if (since != null)
                	composedUrl += "&posted=" + since;
        	}
    	}
    	else
    		composedUrl = nextUrl;
    	    	    	    	    	  	
    	return composedUrl;
    }
	
    /**
     * Reduces a display name to at most two alphanumeric parts and asks a name-based gender web
     * service, sending no credential. First Last gives the path First/Last. A single part, or a
     * pair in which one part is empty after stripping symbols, uses the non-empty part twice: for
     * example, " Kim" splits into an empty part and Kim and gives Kim/Kim. Any failure, including
     * a reply without a gender field, gives unknown.
     */
    private String getUserGender(String user)
    {    	
    	String gender = "unknown";    	
    	String apiUrl = "http://api.namsor.com/onomastics/api/json/gendre/";
    	
    	String namesPath = "";
		// check if the name contains more than one name (firstname lastname)
		if (user.contains(" "))
		{
			// String.split drops trailing empty parts, so a name such as "Kim " with only trailing
			// spaces yields one part.
			String[] firstTwoParts = user.split(" ");
			// if the length is 1, there's only one part before the spaces
			if (firstTwoParts.length == 1)
			{
				String name = firstTwoParts[0].replaceAll("[^A-Za-z0-9]", "");
				// if the name still not empty after removing symbols, then append to url				
				if (!name.isEmpty()) namesPath = name + "/" + name; 
				// otherwise, do nothing
			}
			else // if the length greater than 1
			{
				String name1 = firstTwoParts[0].replaceAll("[^A-Za-z0-9]", "");
				String name2 = firstTwoParts[1].replaceAll("[^A-Za-z0-9]", "");
				
				if (name1 != null && name2 != null && !name1.isEmpty() && !name2.isEmpty())				
					namesPath = name1 + "/" + name2;
				else if (name1 != null && !name1.isEmpty() && (name2 == null || name2.isEmpty()))
					namesPath = name1 + "/" + name1;
				else if ((name1 == null || name1.isEmpty()) && !name2.isEmpty() && name2 != null)
					namesPath = name2 + "/" + name2;
			}		
		}
		else // it doesn't has firstname lastname
		{
			// A name made only of symbols becomes empty here, giving the path /, which the check
			// below skips, so the result stays unknown.
			String name = user.replaceAll("[^A-Za-z0-9]", "");
			namesPath = name + "/" + name;
		}
		    		
    	namesPath = namesPath.trim();
    	if (!namesPath.isEmpty() && !namesPath.equals("/"))
    	{
	    	try 
	    	{
	    		// An error text or a null from getData makes the parse or the gender lookup throw,
	    		// which the catch turns into unknown.
	    		String data = getData(apiUrl + namesPath, null);
		    	JSONObject obj = new JSONObject(data); 
		    	gender = obj.getString("gender");		    	
			} catch (Exception e) {
				gender = "unknown";
			}
    	}
		return gender;
    }
        
    /**
     * Parses one search response in two passes over its tweets. The first pass counts unseen
     * tweets, which sets isApplyDelay and the log lines; then, if the collection is idle, queued
     * files go to Post.runPendingFile. The second pass builds a 25-value record for each unseen
     * tweet, writes TW_<id>.txt into today's folder and then posts or queues it. A response
     * without a tweets array throws before isApplyDelay is set, so that flag keeps its previous
     * value.
     */
    private void processContent(String content) 
    {    
    	int newTweet = 0;
    	Formatter fm = new Formatter(crawlerDir);
    	
    	JSONObject root = new JSONObject(content);
    	
    	try {
    		// A missing related, next or href lands in the catch, so the last page sends the next
    		// pass back to the first-page URL.
    		nextUrl = root.getJSONObject("related").getJSONObject("next").getString("href");    		
    	} catch (Exception e) {
    		nextUrl = null;
    	}    	  	    	
    	
        try 
        {            
	    	JSONArray tweets = root.getJSONArray("tweets");	    
	    			
            if (tweets != null)
            {
            	// first, detect and load all the new tweets
            	for (int i = 0; i < tweets.length(); i++)
            	{
            		JSONObject row = tweets.getJSONObject(i);    		
    	    		JSONObject message = row.getJSONObject("message");
    	    		// The id is the third colon-separated part of message.id; an id with fewer
    	    		// parts throws, and that ends the whole batch.
    	    		String tweetId = message.getString("id").split(":")[2].trim();
    	    		// isTweetExist also sets outputChildDir to today's folder, which the write
    	    		// below depends on.
    	    		if (!isTweetExist(tweetId))
    	    		{
    	    			newTweet++;    	    					    	    				    	
        			}
            	}
        	    			
	    		// if there's new tweet, do not wait
	    		if (newTweet > 0)
	    		{
	    			// The next request follows immediately, without the configured delay.
	    			isApplyDelay = false;
	    			String toLog = "New tweet(s) found: " + newTweet;
	    			System.out.println(toLog);
	    			writeTweetCount(toLog);
	    			logger.writeLog(toLog);
	    		}
	    		else
	    			isApplyDelay = true; // otherwise, wait
	    		
	    		// before posting, check if collection is being rebuild
	    		// if it is, posting method will be ignored
	    		if (!isCollectionRebuilding())
	    		{
	    			// try to post the pending file
	    			try {
			    		// Pending files go to Post before this batch's files are written; a
			    		// failure is only logged.
			    		Post p = new Post();
						p.runPendingFile();
			    	} catch (Exception e) {				    						    	
						logger.writeStackTrace(e);					    					    	
					}
	    		}
	    		else
	    		{
	    			String toLog = "Collection is rebuilding index, pending posting file.";
					System.out.println(toLog);
					logger.writeLog(toLog);
	    		}	    		
	    				    			    			    			
    			// then, write the tweets			
            	for (int i = 0; i < tweets.length(); i++)            	
            	{            		            		            	            	            		
            		JSONObject row = tweets.getJSONObject(i);    		
    	    		JSONObject message = row.getJSONObject("message");    	    		    	    
    	    		String tweetId = message.getString("id").split(":")[2];    	    		    	    		
    	    		// Ids added to existIds during this loop make a repeated id in the same batch
    	    		// count as seen.
    	    		if (!isTweetExist(tweetId))            			
        			{        				
    	    			// create a list for holding element values
            			ArrayList<String> valueToWrite = new ArrayList<String>();            								
            					            				        			
    	    			JSONObject actor = message.getJSONObject("actor");    	    		                    
    	             	// This first value fills the id column with the tweet's link.
    	             	valueToWrite.add(message.getString("link"));                    	             	
                                                                        	
    	            	// screenname
    	             	String screenname = actor.getString("preferredUsername");
    	            	// Gender is looked up from the display name, or from the screen name when
    	            	// the display name is empty, and is an empty string when both are empty;
    	            	// each lookup is one HTTP request per new tweet.
    	            	String name = actor.getString("displayName");
    	            	valueToWrite.add(screenname);
    	            	
    	            	// name                    	             	
    	            	valueToWrite.add(name);
    	            	
    	            	// add the gender according to the name
    	            	if (name != null && !name.isEmpty())
        					valueToWrite.add(getUserGender(name));
        				else if (screenname != null && !screenname.isEmpty())
        					valueToWrite.add(getUserGender(screenname));
        				else valueToWrite.add("");
    	            	
    	             	// A missing location adds a null, so the later columns keep their
    	             	// positions.
    	             	try 
        				{
        					JSONObject location = actor.getJSONObject("location");
        					valueToWrite.add(location.getString("displayName"));
        				} catch (Exception e) { // if there's no location, then add null
        					valueToWrite.add(null);
        				}
    	             	    	             			                   	                    
                    	// The follower, friend and status counts are kept as ints because both
                    	// ratios further down reuse them.
                    	int followersCount = actor.getInt("followersCount");
                    	valueToWrite.add(Integer.toString(followersCount));
                    	    	        
                    	int friendsCount = actor.getInt("friendsCount");    	        
                    	valueToWrite.add(Integer.toString(friendsCount));
    	        
                    	int statusesCount = actor.getInt("statusesCount");    
                    	valueToWrite.add(Integer.toString(statusesCount));
                    	    	                    	    	        
        				// This block always adds exactly six values, three for coordinates and
        				// then three for the address. Each inner catch fills its own three, and a
        				// failure before them, such as no gnip object or no profile location,
        				// fills all six.
        				try 
        				{    					
        					JSONObject gnip = message.getJSONObject("gnip");
        					JSONArray profileLocations = gnip.getJSONArray("profileLocations");
        					JSONObject geolocation = profileLocations.getJSONObject(0);    				
            				JSONObject geo = geolocation.getJSONObject("geo");

            				try
            				{            					            						
            					JSONArray coordinates = geo.getJSONArray("coordinates");
            					// Element 1 is read as latitude and element 0 as longitude, so
            					// [10.5, -2.25] gives latitude -2.25, longitude 10.5 and
            					// coordinate -2.25,10.5.
            					String latitude = Double.toString(coordinates.getDouble(1));
                				String longitude = Double.toString(coordinates.getDouble(0));                				
    	    		        	valueToWrite.add(latitude);
    	    		        	valueToWrite.add(longitude);                    	        
    	    		        	valueToWrite.add(latitude + "," + longitude);
            				} catch (Exception ex)
            				{            					
            					for (int j = 0; j < 3; j++)
            						valueToWrite.add(null);
            				}            				           	    		        	
        					
        					try
            				{
        						JSONObject address = geolocation.getJSONObject("address");    	    		        	    	    		        	
                				String placeName = null;
                				String countryName = null;
                				String countryCode = null;
                				                				                				
                				try {
                					placeName = address.getString("locality");                        	
            		        		valueToWrite.add(placeName);
                				} catch (Exception e) // if there's no locality
            	        		{
            	        			valueToWrite.add(null);            	        			
            	        		}
                				
                        		try {
                        			countryName = address.getString("country");  
                        			valueToWrite.add(countryName);
                        		} catch (Exception e) {
                        			valueToWrite.add(null);
                        			
                        		}
                        		
                        		try {    
                        			countryCode = address.getString("countryCode");
                        			valueToWrite.add(countryCode);
                        		} catch (Exception e) {
                        			valueToWrite.add(null);                        			
                        		}                        		                        		                        		                        		                        		                        		
            				} catch (Exception ex)
            				{
            					// add null to all address 
            					for (int j = 0; j < 3; j++)
            						valueToWrite.add(null);
            				}
        				}
        				catch (Exception ex)
        				{
        					// add null to all coordinate and address values
        					for (int j = 0; j < 6; j++)
        						valueToWrite.add(null);
        				}
        			
        				
        				// write the posting date
        				String date = fm.dateFormat(message.getString("postedTime"));        				
        				// postedTime, body, retweetCount and generator are read outside any inner
        				// try, so a missing one throws and ends the batch for the tweets still
        				// unprocessed.
        				valueToWrite.add(date);        				        		               	
                    	
                    	// crawling date
        				valueToWrite.add(getDateCrawler());
                    	
                    	// write tweet text
                    	valueToWrite.add(message.getString("body"));
                    	                    	                  	
                    	// write how many retweet that a tweet has
                    	int retweetCount = message.getInt("retweetCount");    	    
                    	valueToWrite.add(Integer.toString(retweetCount));
                    	                    							
                    	// klout score                    	
                    	Double influenceScore = getUserInfluenceScore(screenname);
                    	// A null score, from an error reply or a failed lookup, adds null both
                    	// here and in the follower/score ratio column.
                    	if (influenceScore != null)
                    		valueToWrite.add(Double.toString(influenceScore));
                    	else
                    		valueToWrite.add(null);
                    	
                    	// join date                    	
                    	String joinDate = fm.dateFormat(actor.getString("postedTime"));
                    	valueToWrite.add(joinDate);
                    	
        				// write the source
                    	valueToWrite.add(SOURCE);
                    	    
        				// follower klout ratio
                    	float followerkloutratio = 0;    					
        				if (influenceScore != null && influenceScore > 0.0)
        				{
        					// Int followers divided by the Double score: 1000 / 50.0 = 20.0,
        					// written as 20.00. String.format uses the default locale, so the
        					// decimal separator follows it.
        					followerkloutratio = (float) (followersCount / influenceScore);
        					
        					valueToWrite.add(String.format("%.2f", followerkloutratio));                    	
        				}
        				else
        					valueToWrite.add(null);
        			    
        			    // write the application that is used to create the tweet
        			    JSONObject generator = message.getJSONObject("generator");
        			    valueToWrite.add(generator.getString("displayName"));
        			
        			    // user follower-status ratio
        				float followerstatusratio = (float) followersCount / statusesCount;
        				// 1000 followers over 400 statuses gives 2.5000. A statusesCount of 0
        				// gives Infinity, or NaN when followers is also 0, without throwing.
        				valueToWrite.add(String.format("%.4f", followerstatusratio));
        				
        				// query
        				valueToWrite.add(this.query);
    	    		                   
    	    			// then write to text and post it
    	    			String filePath = outputChildDir + "/TW_" + tweetId + ".txt";
    	    			    	    			
    	    			// write to xml
    	    			XmlWriter xmlWriter = new XmlWriter(filePath, this.crawlerDir);
    					// The file is written before its path is handed to Post below.
    					xmlWriter.xmlWriter(valueToWrite);
    					
    					// for preventing the file re-written and another post/update
    					existIds.add(tweetId);
    					
    					// before posting, check if collection is being rebuild    					
    	    			// if it is true, then the file wont be posted but added to the pending files
    	    			if (!isCollectionRebuilding())
    	    			{
    	    				// post the file
	    	    			try {
	    			    		Post p = new Post();
	    						// Rebuilding state is checked again for each tweet, so a rebuild
	    						// that starts mid-batch sends the later files to the pending list.
	    						p.run(filePath);
	    			    	} catch (Exception e) {				    						    	
	    						logger.writeStackTrace(e);					    					    	
	    					}
    	    			}
    	    			else
    	    			{
    	    				String toLog = "Collection is rebuilding index, pending posting file.";
    						System.out.println(toLog);
    						logger.writeLog(toLog);
    						
    						// add to pending posting file
    						try {
    				    		Post p = new Post();
    							p.addPendingFile(filePath);
    				    	} catch (Exception e) {				    						    	
    							logger.writeStackTrace(e);					    					    	
    						}
    	    			}
                    	    						
        			}
            	} // end for tweets            	
                // end if tweets
            }                          
        }
    	catch (Exception e) 
        {					
			e.printStackTrace();
			logger.writeStackTrace(e);
		}                           
    }            	        
    
  //method to check if tweet already exist, to prevent duplicate
    private boolean isTweetExist(String tweetId)
    {    	    
    	// Creates outputcrawler when it is absent. For an unseen id it also creates today's folder
    	// and stores its path in outputChildDir; a seen id returns before that happens.
    	File dir = new File(outputDir);
    	if (!dir.isDirectory())
    		dir.mkdirs();

    	if (existIds.contains(tweetId))
    		return true;
    	
        String dateDir = getCurrentDateDash();
    	outputChildDir = outputDir + "/" + dateDir;
    	File childDir = new File(outputChildDir);
    	if (!childDir.isDirectory())
    		childDir.mkdirs();
    	    	
    	return false;
    }
    
    /**
     * Uses the local date, so a run that crosses midnight starts a new folder, while loadExistIds
     * scans every folder, so ids still match across days.
     */
    private String getCurrentDateDash()
    {   
    	// For example, we have date "2011/02/01". Then the string will be "2011-02-01"
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		
		return dateFormat.format(date).replace("/", "-");
    }
    
    /**
     * Formats the current time in the JVM's default time zone; the Z is a literal character, not
     * an offset.
     */
    private String getDateCrawler()
    {
    	// convert to YYYY-MM-DDThh:mm:ssZ format
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		Date date = new Date();
		
		return dateFormat.format(date);
    }
    
    /**
     * GETs url and returns the body with its line breaks removed, because readLine drops them and
     * nothing re-adds them. cred is sent as the Authorization header only when it is non-empty. On
     * failure it returns { errorCode:<status>} when the connection can still report a status, and
     * null when it cannot, as with a bad URL.
     */
    private String getData(String url, String cred)
	{
		BufferedReader in = null;
		StringBuffer response = null;
		String dataString = null;
		HttpURLConnection con = null;
				
		try {
			URL obj = new URL(url);
			con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			if (cred != null && !cred.isEmpty())
				con.setRequestProperty("Authorization", cred);
			
			in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
							
			String inputLine;			
			response = new StringBuffer();
			
			while ((inputLine = in.readLine()) != null) {			
				response.append(inputLine);
			}
			
			dataString = response.toString();
		} catch (Exception e) {
			// return the code
			logger.writeStackTrace(e);
			try {
				dataString = "{ errorCode:" + Integer.toString(con.getResponseCode()) + "}";
			} catch (Exception ex) {
				logger.writeStackTrace(e);
			}
		}
		finally {			
			try {
				if (in != null) in.close();
			} catch (Exception e) {					
				logger.writeStackTrace(e);				
			}
		}
		
		return dataString;
	}
    
    /**
     * Re-reads start.cfg on every call before returning start.
     */
    private String isStart() { loadConfigStart();  return start; }
    
    public String[] getElementToWrite() { return elementToWrite; }
    
    /**
     * Writes the same line to crawled.txt and recentlycrawled.txt; only the second is emptied at
     * startup.
     */
    private void writeTweetCount(String countString)
    {    	
    	tweetCountLogger.writeLog(countString);
    	tweetCountRecentlyLogger.writeLog(countString);
    }
    
    /**
     * Overwrites recentlycrawled.txt with an empty string before any count is written this run; a
     * failure is logged and the run continues.
     */
    private void resetTweetCountRecentlyFile()
    {
    	String tweetCountRecentlyFile = crawlerDir + "/recentlycrawled.txt";
    	// write empty character to the file   	
    	try {
    		File file = new File(tweetCountRecentlyFile);
    		FileUtils.write(file, "", false);
		} catch (Exception e) {
			e.printStackTrace();
			logger.writeStackTrace(e);
		}
    }
  
    /**
     * Walks every file under outputDir, dated subfolders included, and takes the second part of
     * each name split on _ or a dot as an id. TW_12345.txt gives 12345, which matches the names
     * processContent writes.
     */
    private void loadExistIds(String outputDir)  
	{		
		File outputDirFile = new File(outputDir);
		List<File> existFiles = null;
		
		if (outputDirFile.isDirectory())
		{
			existFiles = (List<File>) FileUtils.listFiles(outputDirFile, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);  
			for (File file : existFiles)
			{
				existIds.add(file.getName().split("_|\\.")[1]);
			}
		}
	}
    
  	/**
  	 * Reads status from status.collection: idle means not rebuilding, and any other value means
  	 * rebuilding. A missing file or a missing status key is logged and counts as not rebuilding,
  	 * so posting goes ahead.
  	 */
  	private boolean isCollectionRebuilding()
    {
    	boolean isRebuilding = false;
 	
    	InputStream in = null;
 
    	try 
    	{    		    		    		    		
    		String collectionStateFilePath = collectionDirPath + "/status.collection";    		
    		
    		in = new FileInputStream(collectionStateFilePath);
 
    		Properties prop = new Properties();
 
    		prop.load(in);  		
    		
    		if (prop.getProperty("status").equals("idle"))
    			isRebuilding = false;
    		else
    			isRebuilding = true;
    		
    	} catch(Exception ex) 
    	{
    		ex.printStackTrace();
    		logger.writeStackTrace(ex);    		
    	}
    	finally {
    		try {
    			if (in != null) in.close();    			
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			logger.writeStackTrace(ex);
    		}
    	}
    	
    	return isRebuilding;
    }
  	
  	/**
  	 * Loads every key of start.cfg, changes one and stores the whole set back with a comment
  	 * header, so the other keys survive. If start.cfg cannot be read, nothing is written.
  	 */
  	private void writeConfigStart(String param, String value)
    {   	  	  
    	InputStream in = null;
    	FileOutputStream out = null;
 
    	try 
    	{    		    		    		    		
    		in = new FileInputStream(crawlerDir + "/start.cfg");
 
    		Properties prop = new Properties();
 
    		prop.load(in);
    		
    		prop.setProperty(param, value);
    		
    		out = new FileOutputStream(crawlerDir + "/start.cfg");
    		prop.store(out, "Last updated by TwitterBluemixDownloader.java");
    		    		    		
    	} catch(Exception ex) 
    	{
    		ex.printStackTrace();
    		logger.writeStackTrace(ex);    		
    	}
    	finally {
    		try {
    			if (in != null) in.close();    			
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			logger.writeStackTrace(ex);
    		}
    		
    		try {
    			if (out != null) out.close();
    		} catch (Exception ex) {
    			ex.printStackTrace();
    			logger.writeStackTrace(ex);
    		}
    	}
    }
  	
  	/**
  	 * Returns the runtime bean's name string unchanged; on common JVMs it has the form pid@host.
  	 */
  	private String getPid()
  	{
  		return ManagementFactory.getRuntimeMXBean().getName();
  	}
  
    /**
     * Makes two requests: the first maps the screen name to an id, and the second fetches that
     * id's score. Only the first reply is checked for errorCode, so a failing second request shows
     * up as a parse error. Either case is logged and returns null.
     */
    private Double getUserInfluenceScore(String screenname)
    {
    	Double score = null;
    	String apiUrl = "http://api.klout.com/v2/identity.json/twitter?" +
				"screenName=" + screenname + "&" +
				"key=" + KLOUT_KEY;
    	
    	String json = null;
    	
    	try {    		
    		json = getData(apiUrl, null);    		

    		if (json != null && !json.isEmpty() && !json.contains("errorCode"))
        	{
    			JSONObject obj = new JSONObject(json);
    			String id = obj.getString("id");
    			String apiUrl2 = "http://api.klout.com/v2/user.json/"+ id +"/score" +
    					"?key=" + KLOUT_KEY;
    			String json2 = getData(apiUrl2, null);    			
    			obj = new JSONObject(json2);
    			score = obj.getDouble("score");    			    			    					
        	}
		} catch (Exception e) {			
			logger.writeStackTrace(e);			
		}    	    				
    	
    	return score;
    }    
}
