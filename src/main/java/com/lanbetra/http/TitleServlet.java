package com.lanbetra.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers {"title":...,"length":...} for the page at the url parameter. When a valid callback is
 * given, it is wrapped as name(...). Only http and https urls that resolve to public addresses are
 * fetched, on every redirect hop too.
 */
public class TitleServlet
extends HttpServlet
{
  //{{{ Source versions.
  private final static String VERSION = "ver. 1.1";
  private final static String CPR    = "(c) Acme Software. mailto:info@vendor.example";
  //}}}
  //{{{ Parameter names.
  private static String URL          = "url";
  private static String CALLBACK     = "callback";
  private static String ENCODING     = "encoding";
  private static String NAME         = "name";
  private static String PASSWORD     = "password";
  private static String TIMEOUT      = "timeout";
  private static String PROXYHOST    = "proxyHost";
  private static String PROXYPORT    = "proxyPort";
  /**
   * This is the context attribute name of the title cache; FeedServlet's cache uses another name.
   */
  private static String CACHE        = "ttlsrvltcj2010";
  //}}}
  //{{{ System dependent variables.
  private static String NEWLINE      = "\n";
  private static String separator    = "/";
  //}}}
  //{{{ Connection limits.
  // same number of redirects the platform follows by default
  final static int MAX_REDIRECTS = 20;
  //}}}
  //{{{ Class variables.
  private ServletContext context;
  //}}}
  //{{{ init()
  /**
   * Initialize the servlet.
   *
   * @param config A ServletConfig value.
   * @exception ServletException if the superclass initialization fails.
   */
  public void init(ServletConfig config)
    throws ServletException {
    super.init(config);
    context = config.getServletContext();
    // NEWLINE is static and so shared by every instance; it joins the fetched lines.
    NEWLINE   = System.getProperty("line.separator");
    separator = System.getProperty("file.separator");
  }
  //}}}
  //{{{ doPost()
  /**
   * Process a HTTP POST request.
   *
   * @param request a HttpServletRequest value.
   * @param response a HttpServletResponse value.
   * @exception ServletException if an error occurs.
   * @exception IOException if an error occurs.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    doGet(request, response);
  }
  //}}}
  //{{{ doGet()
  /**
   * Process a HTTP GET request.
   *
   * @param request a HttpServletRequest value.
   * @param response a HttpServletResponse value.
   * @exception ServletException if an error occurs.
   * @exception IOException if an error occurs.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    String url = request.getParameter(URL);
    String callback = request.getParameter(CALLBACK);
    // only accept plain JavaScript identifiers as JSONP callback
    if(callback != null && !callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
      callback = null;
    }
    
    // The charset is set before getWriter so UTF-8 takes effect.
    response.setContentType("text/plain; charset=UTF-8");
    PrintWriter writer = response.getWriter();
    if(callback != null) {
      writer.println(callback + "(");
    }
    
    String encoding = request.getParameter(ENCODING);
    String name = request.getParameter(NAME);
    String password = request.getParameter(PASSWORD);
    // Timeout and proxy come from init parameters, never from the request.
    String timeout = getInitParameter(TIMEOUT);
    String proxyHost = getInitParameter(PROXYHOST);
    String proxyPort = getInitParameter(PROXYPORT);
    
    // cache
    Hashtable cache = (Hashtable)context.getAttribute(CACHE);
    if(cache == null) {
      cache = new Hashtable();
      context.setAttribute(CACHE, cache);
    }
    
    // kept per url and login; a bean without title, as from a failed fetch, is not kept
    Object key = Arrays.asList(url, name, password);
    TitleBean bean = (TitleBean)cache.get(key);
    if(bean == null) {
      bean = getTitleBean(url, encoding, name, password, timeout, proxyHost, proxyPort);
      if(bean.getTitle().length() > 0) {
        cache.put(key, bean);
      }
    }
    
    // length is written as a bare number and is -1 when the server sent none.
    writer.println("{\"title\":\"" + encodeString(bean.getTitle()) + "\",\"length\":" + bean.getLength() + "}");
    if(callback != null) {
      writer.println(");");
    }
    
    writer.flush();
    writer.close();
    
  }
  //}}}
  //{{{ getTitleBean()
  private TitleBean getTitleBean(String url, String encoding, String name, String password, String timeout, String proxyHost, String proxyPort) {
    // An unset, non-numeric, zero or negative timeout keeps the JVM defaults.
    long numTimeout = -1;
    if(timeout != null) {
      try {
        numTimeout = Long.parseLong(timeout);
      } catch(Exception ex) {
        numTimeout = -1;
      }
    }
    
    return doGetPost(url, encoding, name, password, numTimeout, proxyHost, proxyPort);
  }
  
  //}}}
  //{{{ decodeURIComponent()
  private String decodeURIComponent(String url) {
    // Each '%' must be followed by two more chars, or charAt throws. Example: "%E2%82%AC" gives
    // lead 0xE2, which keeps 2 and expects two more bytes. 0x82 and 0xAC then add 0x02 and 0x2C,
    // giving 0x20AC, "€".
    StringBuffer str = new StringBuffer();
    int code;
    int byte_;
    int utf8length = -1;
    char ch;
    int index = 0;
    
    for(int i = 0; i < url.length(); i++) {
      ch = url.charAt(i);
      if(ch == '%') {
        byte_ = Character.isDigit(ch = url.charAt(++i))
          ? ch - '0'
          : 10 + Character.toLowerCase(ch) - 'a';
        byte_ &= 0xf;
        byte_ <<= 4;
        byte_ |= (Character.isDigit(ch = url.charAt(++i))
          ? ch - '0'
          : 10 + Character.toLowerCase(ch) - 'a') & 0xf;
        code = byte_;
      } else if(ch == '+') {
        code = ' ';
      } else {
        code = ch;
      }
      
      if((code & 0xc0) == 0x80) {
        utf8length--;
        code &= 0x3f;
        index <<= 6;
        index |= code;
        if(utf8length == 0) {
          str.append((char)index);
        }
      } else if((code & 0x80) == 0x00) {
        str.append((char)code);
      } else if((code & 0xe0) == 0xc0) {
        utf8length = 1;
        index = code & 0x1f;
      } else if((code & 0xf0) == 0xe0) {
        utf8length = 2;
        index = code & 0xf;
      } else if((code & 0xf8) == 0xf0) {
        utf8length = 3;
        index = code & 7;
      } else if((code & 0xfc) == 0xf8) {
        utf8length = 4;
        index = code & 3;
      } else {
        utf8length = 5;
        index = code & 1;
      }
    }
    
    return str.toString();
  }
  //}}}
  //{{{ doGetPost()
  private TitleBean doGetPost(String url, String encoding, String name, String password, long timeout, String proxyHost, String proxyPort) {
    // set the timeout if different from default
    if(timeout > 0) {
      // These system properties are JVM-wide and read in milliseconds. The value applies to every
      // later connection in the process, from any servlet.
      Properties props = System.getProperties();
      props.put("sun.net.client.defaultConnectTimeout", "" + timeout);
      props.put("sun.net.client.defaultReadTimeout", "" + timeout);
      System.setProperties(props);
      
    }
    
    // set the proxy if proxyHost and proxyPort are defined
    if((proxyHost != null) && (proxyPort != null)) {
      // The proxy is set the same process-wide way, and only when both host and port are
      // configured.
      Properties props = System.getProperties();
      props.put("proxySet", "true");
      props.put("proxyHost", proxyHost);
      props.put("proxyPort", proxyPort);
      System.setProperties(props);
    }
    
    // get the page content
    TitleBean bean = doGetRequest(url, encoding, name, password);
    
    // extract the title from the content
    String title = bean.getTitle();
    if(title.length() > 0) {
      // upperCase keeps indices, so positions in upper are used unchanged on title. Example:
      // "<title>Home</title>" gives tag 0, pos 7 just past the '>', end 11, and the title "Home".
      String upper = upperCase(title);
      int tag = upper.indexOf("<TITLE");
      String titleStr = "";
      
      if(tag >= 0) {
        // The scan to the first '>' skips any attributes of the title tag. With no '>', pos
        // reaches the end and the title stays "".
        int pos = tag + 5;
        while(pos < upper.length()) {
          if(upper.charAt(pos++) == '>') {
            break;
          }
        }
        
        int end = upper.indexOf("</TITLE>");
        // A closing tag at or before pos, or none at all, leaves the title empty.
        if(end > pos) {
          titleStr = strim(title.substring(pos, end));
        }
      }
      
      // The raw page is replaced by the title, or by "" when none is found, which keeps the bean
      // out of the cache.
      bean.setTitle(titleStr);
    }
    
    return bean;
  }
  //}}}
  //{{{ doGetRequest()
  private TitleBean doGetRequest(String url, String encoding, String name, String password) {
    String line = "";
    String content = "";
    TitleBean bean = new TitleBean();
    // The bean starts empty with length 0, and that is what each early failure returns.
    bean.setTitle("");
    bean.setLength(0);
    
    URLConnection connect = null;
    
    try {
      // get the connection, following redirects only to public web addresses
      URL target = new URL(url);
      int redirects = 0;
      while(true) {
        // This check runs before each request, so no hop reaches a non-public address.
        if(!isPublicWebAddress(target)) {
          return bean;
        }
        connect = target.openConnection();
        connect.setDoInput( true );
        connect.setUseCaches( false );
        
        // Credentials go only with the first request, never to a redirect target.
        if(redirects == 0) {
          setBasic(connect, name, password);
        }
        
        // This branch is never taken for http and https, which isPublicWebAddress has already
        // required.
        if(!(connect instanceof HttpURLConnection)) {
          break;
        }
        HttpURLConnection http = (HttpURLConnection)connect;
        http.setInstanceFollowRedirects(false);
        int code = http.getResponseCode();
        String location = http.getHeaderField("Location");
        // After MAX_REDIRECTS hops the last 3xx response is read as the page.
        if((code < 300) || (code > 399) || (location == null) || (redirects >= MAX_REDIRECTS)) {
          break;
        }
        redirects++;
        http.disconnect();
        // A relative Location is resolved against the current url.
        target = new URL(target, location);
      }
    } catch(Exception ex) {
      return bean;
    }
    
    // get the content
    try {
      String contentEncoding = connect.getContentEncoding();
      // getContentLength gives -1 when no length is sent. The length stays set even if opening the
      // stream fails below.
      bean.setLength(connect.getContentLength());
      
      boolean gz = ((contentEncoding != null) && (contentEncoding.indexOf("gzip") >= 0));
      
      BufferedReader bufstream = null;
      if(gz)
        bufstream = new BufferedReader(getInputStreamReader(new GZIPInputStream(connect.getInputStream()), encoding));
      else
        bufstream = new BufferedReader(getInputStreamReader(connect.getInputStream(), encoding));
      try {
        while((line = bufstream.readLine()) != null) {
          // Each line gets NEWLINE appended, so line breaks become the platform separator. A read
          // error keeps what was read so far.
          content += line + NEWLINE;
        }
      } catch(Exception ex1) {
        // ignore
      }
      
      bufstream.close();
    } catch(Exception ex) {
      return bean;
    }
    
    // the raw content is stored as title until parsed
    bean.setTitle(content);
    return bean;
  }
  //}}}
  //{{{ isPublicWebAddress()
  static boolean isPublicWebAddress(URL target) {
    // Only http and https with a non-empty host can pass.
    String protocol = target.getProtocol();
    if(!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
      return false;
    }
    String host = target.getHost();
    if((host == null) || (host.length() == 0)) {
      return false;
    }
    try {
      // Every address the host resolves to must pass. A host that cannot be resolved counts as not
      // public.
      InetAddress[] addresses = InetAddress.getAllByName(host);
      for(int i = 0; i < addresses.length; i++) {
        // Masking the first byte with 0xfe matches both 0xfc and 0xfd, which is fc00::/7.
        InetAddress a = addresses[i];
        // loopback, private (IPv4, and IPv6 unique local fc00::/7), link-local and multicast addresses are not public
        if(a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress()
           || a.isSiteLocalAddress() || a.isMulticastAddress()
           || ((a instanceof Inet6Address) && ((a.getAddress()[0] & 0xfe) == 0xfc))) {
          return false;
        }
      }
    } catch(Exception ex) {
      return false;
    }
    return true;
  }
  //}}}
  //{{{ upperCase()
  /**
   * Upper-case each char on its own, so that the result keeps the
   * indices of the string (String.toUpperCase writes "ß" as "SS").
   *
   * @param str a string (value).
   * @return a string (value).
   */
  static String upperCase(String str) {
    char[] chars = str.toCharArray();
    for(int i = 0; i < chars.length; i++) {
      chars[i] = Character.toUpperCase(chars[i]);
    }
    return new String(chars);
  }
  //}}}
  //{{{ getInputStreamReader()
  private InputStreamReader getInputStreamReader(InputStream stream, String encoding)
    throws UnsupportedEncodingException {
    // With no encoding the JVM default charset is used. An unknown name throws
    // UnsupportedEncodingException, and the fetch returns the empty bean.
    if(encoding == null) {
      return new InputStreamReader(stream);
    } else {
      return new InputStreamReader(stream, encoding);
    }
  }
  
  //}}}
  //{{{ encodeString()
  /**
   * Encode a String for JSON responses, replacing " as ' and escaping
   * what would break the string, such as a backslash or a line break.
   *
   * @param str a string (value).
   * @return a string (value).
   */
  private String encodeString(String str) {
    // write every " as ', then escape
    return LocationHead.escapeJs(str.replaceAll("\"", "'"));
  }
  //}}}
  //{{{ strim()
  /**
   * Trim the string on both sides.
   *
   * @param str a string (value).
   * @return a string (value).
   */
  private String strim(String str) {
    // Each half first calls trim(), which removes every char up to ' ' from both ends.
    return ltrim(rtrim(str));
  }
  //}}}
  //{{{ ltrim()
  private String ltrim(String str) {
    String substr = str.trim();
    
    while(substr.length() > 0) {
      char ch = substr.charAt(0);
      if((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n')) {
        substr = substr.substring(1);
      } else {
        break;
      }
    }
    
    return substr;
  }
  //}}}
  //{{{ rtrim()
  private String rtrim(String str) {
    String substr = str.trim();
    
    while(substr.length() > 0) {
      char ch = substr.charAt(substr.length() - 1);
      if((ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n')) {
        substr = substr.substring(0, substr.length() - 1);
      } else {
        break;
      }
    }
    
    return substr;
  }
  //}}}
  //{{{ setBasic()
  /**
   * Set the basic URL connection authentication.
   *
   * @param connect a URLConnection value.
   * @param name a String value.
   * @param password a String value.
   */
  private void setBasic(URLConnection connect, String name, String password) {
    if((name != null) && (password != null)) {
      // The header carries "name:password" in Base64, and is set only when both are given.
      connect.setRequestProperty("Authorization", "Basic " + encode64(name + ":" + password));
      
    }
  }
  //}}}
  //{{{ encode64
  /**
   * Encode a string using Base64.
   *
   * @param bstr a string (value).
   * @return a string (value).
   */
  private String encode64(String bstr) {
    StringBuffer sb = new StringBuffer();
    
    // The bytes come from the platform default charset. Each 3 bytes become 4 chars. A tail of 2
    // or 1 bytes is zero-padded to 18 or 12 bits and closed with one or two '='. Example: "Man"
    // splits as 010011 010110 000101 101110, that is 19, 22, 5, 46, giving "TWFu".
    byte[] tmp = bstr.getBytes();
    String str = null;
    int len = tmp.length;
    for(int i = 0; i < len; i += 3) {
      if((i + 2) < len) {
        str = toBinaryString(tmp[i]) + toBinaryString(tmp[i + 1]) + toBinaryString(tmp[i + 2]);
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(0, 6), 2)));
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(6, 12), 2)));
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(12, 18), 2)));
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(18, 24), 2)));
      } else if((i + 1) < len) {
        str = toBinaryString(tmp[i]) + toBinaryString(tmp[i + 1]) + "00";
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(0, 6), 2)));
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(6, 12), 2)));
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(12, 18), 2)));
        sb.append(fillchar);
      } else {
        str = toBinaryString(tmp[i]) + "0000";
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(0, 6), 2)));
        sb.append(cvt.charAt(Integer.parseInt("00" + str.substring(6, 12), 2)));
        sb.append(fillchar);
        sb.append(fillchar);
      }
    }
    
    return sb.toString();
  }
  //}}}
  //{{{ toBinaryString
  /**
   * Return the 8-bit binary string of a byte.
   *
   * @param b a byte value.
   * @return a string value.
   */
  private String toBinaryString(byte b) {
    // Integer.toBinaryString sign-extends a negative byte to 32 digits, so only the last 8 are
    // kept. -1 gives "11111111" and 5 gives "00000101".
    String result = Integer.toBinaryString(b);
    if(b < 0) {
      result = result.substring(result.length() - 8);
    }
    while(result.length() < 8) {
      result = "0" + result;
    }
    return result;
  }
  
  private final static char fillchar = '=';
  /**
   * This is the Base64 alphabet, indexed by each 6-bit value from 0 to 63.
   */
  private final static String cvt
    = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    + "abcdefghijklmnopqrstuvwxyz"
    + "0123456789+/";
  //}}}
  
}
