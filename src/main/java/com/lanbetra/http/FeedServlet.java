package com.lanbetra.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a JSON array of the RSS and Atom links in the head of the page at the url parameter.
 * When a valid callback is given, the array is wrapped as name(...). Every hop of the fetch passes
 * the same public-address check as TitleServlet.
 */
public class FeedServlet extends HttpServlet {
	private static final String VERSION = "ver. 1.1";
	private static final String CPR = "(c) Example Vendor. mailto:info@vendor.example";
	//* these are just defaults.
	private static String URL = "url";
	private static String CALLBACK = "callback";
	private static String ENCODING = "encoding";
	private static String NAME = "name";
	private static String PASSWORD = "password";
	private static String TIMEOUT = "timeout";
	private static String PROXYHOST = "proxyHost";
	private static String PROXYPORT = "proxyPort";
	/**
	 * This is the context attribute name of the feed cache. TitleServlet uses another name, so the
	 * two caches never mix.
	 */
	private static String CACHE = "fdsrvltcj2011";
	private static String NEWLINE = "\n";
	private static String separator = "/";
	private ServletContext context;
	
	/**
	* initialize the servlet
	* @param config the servlet config
	*/
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		context = config.getServletContext();
		// NEWLINE is static, so every instance shares it, and it joins the fetched lines.
		NEWLINE = System.getProperty("line.separator");
		separator = System.getProperty("file.separator");
	}
	
	/**
	* process posts
	* @param request user request
	* @param response data response
	*/
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		doGet(request,response);
	}
	
	/**
	* this is the main method that processes all the requests.
	* @param request user request
	* @param response data response
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
		String url = request.getParameter(URL);
		String callback = request.getParameter(CALLBACK);
		// only plain identifiers are echoed back as the JSONP callback
		if(callback != null && !callback.matches("[\\w.$]+"))
			callback = null;
		// The charset must be set before getWriter is called, or the writer keeps the container
		// default.
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		if(callback != null)
			out.println(callback + "(");

		String encoding = request.getParameter(ENCODING);
		String name = request.getParameter(NAME);
		String password = request.getParameter(PASSWORD);

		// Timeout and proxy come from init parameters, never from the request.
		String timeout = this.getInitParameter(TIMEOUT);
		String proxyHost = this.getInitParameter(PROXYHOST);
		String proxyPort = this.getInitParameter(PROXYPORT);

		// The Hashtable lives in the servlet context and is shared by every request. Two requests
		// that miss at once both fetch, and the later put wins.
		Hashtable table = (Hashtable)context.getAttribute(CACHE);
		if(table == null) {
			table = new Hashtable();
			context.setAttribute(CACHE,table);
		}
		// answers are kept per url and login; one that found no feeds, as a failed fetch, is not kept
		Object key = Arrays.asList(url,name,password);
		Vector beans = (Vector)table.get(key);
		if(beans == null) {
			beans = getFeedBeans(url,encoding,name,password,timeout,proxyHost,proxyPort);
			if(beans.size() > 0)
				table.put(key,beans);
		}
		// A comma goes only between objects, so an empty result prints just the brackets.
		out.println("[");
		Iterator iterator = beans.iterator();
		FeedBean feedBean = null;
		while(iterator.hasNext()) {
			feedBean = (FeedBean)iterator.next();
			out.println("{");
			out.println(feedBean.getJSON());
			out.println("}");
			if(iterator.hasNext())
				out.println(",");
		}
		out.println("]");
		if(callback != null)
			out.println(");");
		out.flush();
		out.close();
	}
	/**
	* get a vector of fead beans.
	* @param url the url of feed to get
	* @param encoding the encoding to use
	* @param name the login name
	* @param password the login password
	* @param timeout the timeout period
	* @param proxyHost the proxy host
	* @param proxyPort the proxy host port
	*/
	private Vector getFeedBeans(String url,String encoding, String name, String password, String timeout, String proxyHost, String proxyPort) {
		// An unset, non-numeric, zero or negative timeout keeps the JVM defaults, because
		// doGetPost applies only values above zero.
		long lTimeout = -1;
		if(timeout != null) {
			try {
				lTimeout = Long.parseLong(timeout);
			}
			catch(Exception e) {
				lTimeout = -1;
			}
		}
		return doGetPost(url,encoding,name,password,lTimeout,proxyHost,proxyPort);
	}
	/**
	* decode HTTP URL encoding..
	* @param s the string to be decoded
	* @return the decoded string.
	*/
	private String decodeURIComponent(String s) {
		// Every '%' must be followed by two more chars, or charAt throws
		// StringIndexOutOfBoundsException. Example: "%C3%A9" gives lead 0xC3, which keeps 3 and
		// expects one more byte; 0xA9 then adds 0x29, giving 0xE9, "é".
		StringBuffer sbuf = new StringBuffer();
		int l = s.length();
		int ch = -1;
		int b, sumb = 0;
		for (int i = 0, more = -1; i < l; i++) {
			/* Get next byte b from URL segment s */
			switch (ch = s.charAt(i)) {
			case '%':
				ch = s.charAt(++i);
				// A hex digit turns into its value, so '7' gives 7 and 'b' or 'B' gives 11; the
				// mask keeps four bits.
				int hb = (Character.isDigit(ch) ? ch - '0'
							: 10 + Character.toLowerCase(ch) - 'a') & 0xF;
				ch = s.charAt(++i);
				int lb = (Character.isDigit(ch) ? ch - '0'
							: 10 + Character.toLowerCase(ch) - 'a') & 0xF;
				b = (hb << 4) | lb;
				break;
			case '+':
				b = ' ';
				break;
			default:
				b = ch;
			}
			/* Decode byte b as UTF-8, sumb collects incomplete chars */
			if ((b & 0xc0) == 0x80) { // 10xxxxxx (continuation byte)
				sumb = (sumb << 6) | (b & 0x3f); // Add 6 bits to sumb
				if (--more == 0){
					sbuf.append((char) sumb); // Add char to sbuf
				}
			}
			else if ((b & 0x80) == 0x00) { // 0xxxxxxx (yields 7 bits)
				sbuf.append((char) b); // Store in sbuf
			}
			else if ((b & 0xe0) == 0xc0) { // 110xxxxx (yields 5 bits)
				sumb = b & 0x1f;
				more = 1; // Expect 1 more byte
			}
			else if ((b & 0xf0) == 0xe0) { // 1110xxxx (yields 4 bits)
				sumb = b & 0x0f;
				more = 2; // Expect 2 more bytes
			}
			else if ((b & 0xf8) == 0xf0) { // 11110xxx (yields 3 bits)
				sumb = b & 0x07;
				more = 3; // Expect 3 more bytes
			}
			else if ((b & 0xfc) == 0xf8) { // 111110xx (yields 2 bits)
				sumb = b & 0x03;
				more = 4; // Expect 4 more bytes
			}
			else { // 1111110x (yields 1 bit)
				sumb = b & 0x01;
				more = 5; // Expect 5 more bytes
			}
			/* We don't test if the UTF-8 encoding is well-formed */
		}
		return sbuf.toString();
	}
	/**
	* this is the main method that gets the HTML page and parses the HTML Header looking for the feed links.
	* @param url the url of feed to get
	* @param encoding the encoding to use
	* @param name the login name
	* @param password the login password
	* @param timeout the timeout period
	* @param proxyHost the proxy host
	* @param proxyPort the proxy host port
	*/
	private Vector doGetPost(String url,String encoding,String name,String password,long timeout,String proxyHost,String proxyPort) {
		// These system properties are JVM-wide and are read in milliseconds. A timeout set here
		// applies to every later connection in the process.
		if(timeout > 0) {
			Properties props = System.getProperties();
			props.put("sun.net.client.defaultConnectTimeout",timeout + "");
			props.put("sun.net.client.defaultReadTimeout",timeout + "");
			System.setProperties(props);
		}
		// The proxy is set the same process-wide way, and only when both host and port are
		// configured.
		if(proxyHost != null && proxyPort != null) {
			Properties props = System.getProperties();
			props.put("proxySet","true");
			props.put("proxyHost",proxyHost);
			props.put("proxyPort",proxyPort);
			System.setProperties(props);
		}
		String html = doGetRequest(url,encoding,name,password);
		// upperCase keeps indices, so every position found in upper is used unchanged on html.
		String upper = TitleServlet.upperCase(html);

		Vector beans = new Vector();
		if(html.length() == 0) return beans;

		// Both copies are cut in step so their indices stay equal; 5 is the length of "<HEAD".
		int headStart = upper.indexOf("<HEAD");
		if(headStart < 0) return beans;
		html = html.substring(headStart + 5);
		upper = upper.substring(headStart + 5);

		// With no closing head tag nothing is returned, even if links were present.
		int headEnd = upper.indexOf("</HEAD>");
		if(headEnd < 0) return beans;
		// trim off after head end..
		html = html.substring(0,headEnd);
		upper = upper.substring(0,headEnd);
		// get the links..
		int linkStart = upper.indexOf("<LINK");
		// Each pass drops everything up to and including the "<LINK" just found, so the next
		// search starts past it. A tag's text runs from after "<LINK" to its first '>', and an
		// empty "<LINK>" gives end 0 and is skipped.
		while(linkStart >= 0 && html.length() > 0) {
			String line = upper.substring(linkStart + 5);
			String orig = html.substring(linkStart + 5);
			int end = line.indexOf(">");
			// trim off..
			html = html.substring(linkStart + 5);
			upper = upper.substring(linkStart + 5);
			linkStart = upper.indexOf("<LINK");
			if(end > 0) {
				FeedBean fb = getFeed(orig.substring(0,end));
				if(fb != null)
					beans.add(fb);
			} // end of if have good end
		} // end of while processing link..

		return beans;
	}
	/**
	* this method will perform an HTTP get call.
	* @param url the url of feed to get
	* @param encoding the encoding to use
	* @param name the login name
	* @param password the login password
	*/
	private String doGetRequest(String url,String encoding,String name,String password) {
		// A bad url, a non-public hop, an unknown encoding or an I/O error each give "", which the
		// caller reads as no feeds.
		String response = "";
		URLConnection connection;
		// ** Send url **//
		try{
			// follow redirects here, so that each address is checked to be a public web address
			URL target = new URL(url);
			// Each hop is checked before it is requested. The login goes only with the first
			// request, never to a redirect target. After MAX_REDIRECTS hops the last 3xx response
			// is read as the page.
			for(int redirects = 0; ; redirects++) {
				connection = target.openConnection();
				if(!TitleServlet.isPublicWebAddress(target))
					return "";
				connection.setDoInput(true);
				connection.setUseCaches(false);
				if(redirects == 0)
					setBasic(connection,name,password);
				// The cast holds because isPublicWebAddress passes only http and https urls.
				HttpURLConnection http = (HttpURLConnection)connection;
				http.setInstanceFollowRedirects(false);
				String location = http.getHeaderField("Location");
				if(http.getResponseCode() / 100 != 3 || location == null || redirects >= TitleServlet.MAX_REDIRECTS)
					break;
				http.disconnect();
				// A relative Location is resolved against the current url.
				target = new URL(target,location);
			}
		}
		catch(Exception e) {
			return "";
		}

		try {
			// A Content-Encoding containing "gzip" is unzipped before the text is decoded.
			String contentEncoding = connection.getContentEncoding();
			boolean gzipped = false;
			if (contentEncoding != null){
				if (contentEncoding.indexOf("gzip") >= 0){
					gzipped = true;
				}
			}
			BufferedReader reader = null;
			if (gzipped) {
				reader = new BufferedReader(getInputStreamReader(new GZIPInputStream(connection.getInputStream()),encoding));
			}
			else {
				reader = new BufferedReader(getInputStreamReader(connection.getInputStream(),encoding));
			}
			try {
				String data = null;
				// Each line gets NEWLINE appended, so line breaks become the platform separator. A
				// read error keeps the lines read so far.
				while ((data = reader.readLine()) != null){
					response += data + NEWLINE;
				}
			}
			catch(Exception e) {};
			reader.close();
			return response;
		}
		catch(Exception e) {
			return "";
		}
		
	}
	/**
	* this method will test a link and return a feed bean if it is a feed type. Eitehr RSS/RDF or ATOM.
	* @param link the link to evaluate
	* @return a feed bean.
	*/
	private FeedBean getFeed(String link) {
		String upper = TitleServlet.upperCase(link);
		// Only links whose text names the RSS or Atom media type become feeds; upperCase makes the
		// match case-insensitive.
		if(upper.indexOf("APPLICATION/RSS+XML") <= 0 && upper.indexOf("APPLICATION/ATOM+XML") <= 0)
			return null;

		FeedBean feed = new FeedBean();
		feed.setTitle(getTag("title",link,upper));
		feed.setRel(getTag("rel",link,upper));
		feed.setType(getTag("type",link,upper));
		feed.setHref(getTag("href",link,upper));

		return feed;
	}
	/**
	* this is the method that will extract the attribute values from the tags eg "<xxxx yyy=zzz" etc. It handles the quotes and complex html pages.
	* @param att the attribute to find the value for.
	* @param link the link source
	* @param upper the uppercase version of the link.
	* @return the tag value
	*/
	private String getTag(String att,String link,String upper) {
		// upper and link share indices, so a match in upper marks the value start in link.
		// Example: for type="application/rss+xml" href=feed.xml, "type" gives application/rss+xml
		// and "href" gives feed.xml.
		int start = upper.indexOf(TitleServlet.upperCase(att) + "=");
		if(start < 0) return "";

		String orig = link.substring(start + att.length() + 1);
		// A value opening with ' ends at the next '; any other value counts as quoted only if it
		// opens with ".
		String quote = orig.startsWith("'") ? "'" : "\"";
		boolean quoted = orig.startsWith(quote);
		if(quoted)
			orig = orig.substring(1);
		int end = quoted ? orig.indexOf(quote) : -1;
		if(end > 0)
			return orig.substring(0,end);

		// With no closing quote, or no quote at all, the value ends at the first space.
		end = orig.indexOf(" ");
		if(end > 0)
			return orig.substring(0,end);

		// an unquoted value that ends the tag
		return quoted ? "" : orig;
	}
	/**
	* this method will return an inputstreamreader given a stream and an encoding
	* @param IS the input stream
	* @param encoding the encoding
	* @return InputStreamReader wrapping the stream.
	*/
	private InputStreamReader getInputStreamReader(InputStream IS,String encoding) throws UnsupportedEncodingException {
		// With no encoding the JVM default charset is used. An unknown name throws
		// UnsupportedEncodingException.
		if(encoding == null)
			return new InputStreamReader(IS);
		else
			return new InputStreamReader(IS,encoding);
	}
	/**
	* this method will replace double quotes with single quotes.
	* @param str the string to be encoded
	* @return the string with quotes replaced.
	*/
	private String encodeString(String str) {
		return str.replaceAll("\"","'");
	}
	private static final char fillchar = '=';
	private static final String cvt = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	/**
	* trim whitespace off string both directions, left and right.
	* @param str the string to trim.
	* @return trimmed string.
	*/
	private String strim(String str) {
		// Each half first calls trim(), which removes every char up to ' ' from both ends.
		return ltrim(rtrim(str));
	}
	/**
	* remove whitespace left
	* @param source the string to trim.
	* @return trimmed string.
	*/
	private String ltrim(String source) {
		String result = source.trim();
		while(result.length() > 0) {
			char ch = result.charAt(0);
			switch(ch) {
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				break;
			default:
				return result;
			}
			result = result.substring(1);
		}
		return result;
	} // end of ltrim.
	/**
	* remove whitespace right
	* @param source the string to trim.
	* @return trimmed string.
	*/
	private String rtrim(String source) {
		String result = source.trim();
		while(result.length() > 0) {
			char ch = result.charAt(result.length() - 1);
			switch(ch) {
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				break;
			default:
				return result;
			}
			result = result.substring(0,result.length() - 1);
		}
		return result;
	}
	/**
	* this method will set the connection in basic login mode
	* @param connection the connection to use
	* @param name the login name
	* @param password the login password
	*/
	private void setBasic(URLConnection connection,String name,String password) {
		// The header is set only when both name and password are given.
		if(name == null || password == null) return;
		String up = encode64(name + ":" + password);
		connection.setRequestProperty("Authorization","Basic " + up);
	}
	/**
	* this method will encode a string in base 64. Used in basic login.
	* @param inStr the string to encode
	* @return the encoded string.
	*/
	private String encode64( String inStr ) {
		// The bytes come from getBytes with the platform default charset. Each 3 bytes become 4
		// chars of cvt. A tail of 2 or 1 bytes is zero-padded to 18 or 12 bits and closed with one
		// or two '='. Example: "Man" splits as 010011 010110 000101 101110, that is 19, 22, 5, 46,
		// giving "TWFu".
		StringBuffer outBuff = new StringBuffer();
		byte[] inBytes = inStr.getBytes();
		int len = inBytes.length;
 
		for ( int i=0; i<len; i+=3 ) {
			if ( i+2 < len ) {
				String binStr = toBinaryString(inBytes[i]) +
				                toBinaryString(inBytes[i+1]) +
				                toBinaryString(inBytes[i+2]);
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(0,6),2)) );
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(6,12),2)) );
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(12,18),2)) );
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(18,24),2)) );
			} else if ( i+1 < len ) {
				String binStr = toBinaryString(inBytes[i]) +
						    toBinaryString(inBytes[i+1]) +
						    "00";
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(0,6),2)) );
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(6,12),2)) );
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(12,18),2)) );
				outBuff.append( fillchar );
			} else {
				String binStr = toBinaryString( inBytes[i]) +
						    "0000";
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(0,6),2)) );
				outBuff.append( cvt.charAt(Integer.parseInt("00"+binStr.substring(6,12),2)) );
				outBuff.append( fillchar );
				outBuff.append( fillchar );
			}
		}
 
		return outBuff.toString();
	}
	// 8-digit binary string of a byte
	private String toBinaryString( byte n ){
		// Integer.toBinaryString sign-extends a negative byte to 32 digits, so only the last 8 are
		// kept. -1 gives "11111111" and 5 gives "00000101".
		String binStr = Integer.toBinaryString(n);
		if ( n < 0 ) binStr = binStr.substring(binStr.length()-8);
		while ( binStr.length() < 8 ) { binStr = "0" + binStr; }
		return binStr;
	}
}
