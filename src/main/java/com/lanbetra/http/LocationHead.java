/*
 * Answers a request by sending an HTTP HEAD request to the address in the "url" parameter and
 * reporting the response code, content type and Location header as a single-quoted object literal.
 * doGet reads the parameters and optionally wraps the output in a JSONP-style callback. getHead
 * does the network call, and escapeJs makes the header values fit to embed.
 */
package com.lanbetra.http;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A Servlet to perform a HEAD request and return the resulting code.
 *
 */
public class LocationHead extends HttpServlet {
	private static final String VERSION = "ver. 1.1";
	private static final String CPR = "(c) Vendor. mailto:info@vendor.example";
	private static String URL = "url";
	private static String CALLBACK = "callback";
	private static String USER_AGENT = "agent";
	private static String NEWLINE = "\n";
	private static String separator = "/";
	private ServletContext context;	

	/**
	 * Replaces the static NEWLINE and separator values with the running JVM's line and file
	 * separators, and keeps the servlet context.
	 */
	public void init( ServletConfig config ) throws ServletException { 
		super.init( config );
		context = config.getServletContext();
		NEWLINE = System.getProperty("line.separator");
		separator = System.getProperty( "file.separator" );
	}

	/**
	 * POST is served exactly like GET, so parameters may come from either the query string or a
	 * form body.
	 */
	public void doPost( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		doGet( request, response );
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		String url = request.getParameter( URL );
		String callback = request.getParameter( CALLBACK );
		String userAgent = request.getParameter( USER_AGENT );
		response.setContentType("text/plain");
		PrintWriter writer = response.getWriter();
		
		// A callback is kept only if it looks like a dotted identifier such as "app.handle_1".
		// Otherwise it is set to null and the object is written unwrapped.
		if( callback != null && !callback.matches( "[A-Za-z_$][A-Za-z0-9_$.]*" ) ) callback = null;
		if( callback != null ) writer.println( callback + "(" );	      
		writer.println( getHead( url, userAgent ) );
		if( callback != null ) writer.println( ");" );
		
		writer.flush();
		writer.close();
	}

	private String getHead( String url, String userAgent ) {
		// This 500 result is returned unchanged when the URL is malformed or null, when the
		// address check rejects it, or when any exception is thrown and silently caught.
		String head = "{'responseCode':'500','contentType':'unknown','location':''}";
		try {
			URL target = new URL( url );
			if( !TitleServlet.isPublicWebAddress( target ) ) return head;
			HttpURLConnection conn = ( HttpURLConnection )target.openConnection();
			// Redirects are not followed, so for a 3xx response the code and Location describe the
			// first hop rather than its target.
			conn.setInstanceFollowRedirects( false );
			if( userAgent != null ) conn.setRequestProperty( "User-Agent", userAgent );
			conn.setRequestMethod( "HEAD" );
			int responseCode = conn.getResponseCode();
			String contentType = conn.getContentType();
			String location = conn.getHeaderField( "Location" );
			if( location == null ) location="";
			// A null content type becomes the text "null" through String.valueOf before escaping.
			head = "{'responseCode':'"+responseCode+"','contentType':'"+escapeJs( String.valueOf( contentType ) )+"','location':'"+escapeJs( location )+"'}";
		} catch( Exception e ) {}
		return head;
	}

	static String escapeJs( String s ) {
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			if( c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029' ) {
				String hex = Integer.toHexString( c );
				sb.append( "\\u" );
				for( int k = hex.length(); k < 4; k++ ) sb.append( '0' );
				sb.append( hex );
			} else {
				sb.append( c );
			}
		}
		return sb.toString();
	}

	// Decodes percent-encoded UTF-8 text, treating '+' as a space; a '%' too near the end stays as it is
	private String decodeURIComponent( String component ) {
		StringBuffer sb = new StringBuffer();
		int bytes = 0;
		int more = -1;
		for( int i = 0; i < component.length(); i++ ) {
			char c = component.charAt( i );
			int v;
			if( c == '%' && i + 2 < component.length() ) {
				i++;
				int ch = component.charAt( i );
				// Each hex digit is turned into its value, so 'c' gives 10 + 2 = 12. Masking with
				// 0xF keeps any non-hex character within 0 to 15.
				v = Character.isDigit( ch ) ? ch - '0' : 10 + Character.toLowerCase( ch ) - 'a';
				v &= 0xF;
				ch = component.charAt( ++i );
				int v1 = Character.isDigit( ch ) ? ch - '0' : 10 + Character.toLowerCase( ch ) - 'a';
				v1 &= 0xF;
				v = ( v << 4 ) | v1;
			} else if( c == '+' ) {
				v = ' ';
			} else {
				v = c;
			}
			// Continuation bytes add six bits each. "%C3%A9" sets bytes to 0x03 with one byte to
			// come, then (0x03 << 6) | 0x29 = 0xE9, so 'é' is appended.
			if( ( v & 0xc0 ) == 0x80 ) {
				bytes = ( bytes << 6 ) | ( v & 0x3f );
				more--;
				if( more == 0 ) {
					sb.append( (char) bytes );
				}
			} else if( ( v & 0x80 ) == 0x00 ) {
				sb.append( (char) v );
			} else if( ( v & 0xe0 ) == 0xc0 ) {
				bytes = v & 0x01f;
				more = 1;
			} else if( ( v & 0x0f0 ) == 0x0e0 ) {
				bytes = v & 0x00f;
				more = 2;
			} else if( ( v & 0x0f8 ) == 0x0f0 ) {
				bytes = v & 0x007;
				more = 3;
			} else if( ( v & 0x0fc ) == 0x0f8 ) {
				bytes = v & 0x003;
				more = 4;
			} else {
				bytes = v & 0x001;
				more = 5;
			}
		}
		return sb.toString();
	}

}
