package com.lanbetra.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the web app as it ships (src/main/webapp with its web.xml) in Jetty on loopback,
 * and serves the pages it fetches from a loopback server, which is also the JVM's HTTP proxy,
 * so that public names (see src/test/resources/hosts) reach it.
 */
public class WebAppTest {
  private static final String TITLED = "<html><head><title>\n  Say \"hi\"\nin Stra\u00dfe C:\\  \n</title></head><body></body></html>";
  private static final String FEEDS = "<html><head><title>Feeds</title>\n"
      + "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"C:\\News\" href=\"/rss.xml\">\n"
      + "<LINK REL=\"alternate\" TYPE=\"application/atom+xml\" TITLE=\"Atom\" HREF=\"/atom.xml\">\n"
      + "<link rel=\"stylesheet\" type=\"text/css\" href=\"/site.css\">\n"
      + "</head><body><link rel=\"alternate\" type=\"application/rss+xml\" title=\"Body\" href=\"/body.xml\"></body></html>";
  private static final String FEED_LIST = "[{\"title\":\"C:\\u005cNews\",\"rel\":\"alternate\",\"type\":\"application/rss+xml\",\"href\":\"/rss.xml\"},"
      + "{\"title\":\"Atom\",\"rel\":\"alternate\",\"type\":\"application/atom+xml\",\"href\":\"/atom.xml\"}]";
  private static final String NO_TITLE = "{\"title\":\"\",\"length\":0}";
  private static final Map<String, String> PAGES = new HashMap<>();
  private static final Map<String, String> REDIRECTS = new HashMap<>();
  private static final Map<String, HttpExchange> seen = new ConcurrentHashMap<>();
  private static Server server;
  private static HttpServer pages;
  private static String app;
  private static String local;

  @BeforeClass
  public static void start() throws Exception {
    pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    pages.createContext("/", WebAppTest::serve);
    pages.start();
    int pagePort = pages.getAddress().getPort();
    local = "http://127.0.0.1:" + pagePort;
    PAGES.put("/feeds", FEEDS);
    PAGES.put("/nohead", "<html><body><link rel=\"alternate\" type=\"application/rss+xml\" href=\"/rss.xml\"></body></html>");
    PAGES.put("/titled", TITLED);
    REDIRECTS.put("/redirect", local + "/titled?a=1&b=2");
    REDIRECTS.put("/moved", "http://www.example.com/feeds");
    REDIRECTS.put("/tolocal", "http://localhost:" + pagePort + "/feeds");
    // as a machine's proxy: loopback addresses are reached directly, all others through the page server
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(pagePort));

    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    WebAppContext context = new WebAppContext("src/main/webapp", "/");
    server.setHandler(context);
    server.start();
    app = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    pages.stop(0);
  }

  private static void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    seen.put(path, exchange);
    String location = REDIRECTS.get(path);
    String page = PAGES.get(path);
    if(location != null) {
      exchange.getResponseHeaders().set("Location", location);
      exchange.sendResponseHeaders(302, -1);
    } else if(page == null) {
      exchange.sendResponseHeaders(404, -1);
    } else if("login".equals(exchange.getRequestURI().getQuery()) && !exchange.getRequestHeaders().containsKey("Authorization")) {
      exchange.sendResponseHeaders(401, -1);
    } else {
      byte[] body = page.getBytes(UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  private static String get(String path, String... params) throws IOException {
    StringBuilder query = new StringBuilder(path);
    for(int i = 0; i < params.length; i += 2) {
      query.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    try(InputStream in = new URL(app + query).openStream()) {
      return new BufferedReader(new InputStreamReader(in, UTF_8)).lines().collect(Collectors.joining());
    }
  }

  private static String basic(String name, String password) {
    return "Basic " + Base64.getEncoder().encodeToString((name + ":" + password).getBytes(UTF_8));
  }

  @Test
  public void feedListsTheHeadFeedsWithBasicLogin() throws Exception {
    String answer = get("/feed", "url", "http://www.example.com/feeds", "callback", "cb", "name", "reader", "password", "s3cret");
    assertEquals("cb(" + FEED_LIST + ");", answer);
    assertEquals(basic("reader", "s3cret"), seen.get("/feeds").getRequestHeaders().getFirst("Authorization"));
  }

  @Test
  public void feedFollowsPublicRedirectsOnlyAndAnswersAnEmptyArrayElse() throws Exception {
    assertEquals(FEED_LIST, get("/feed", "url", "http://www.example.com/moved"));
    assertEquals("[]", get("/feed", "url", "http://www.example.com/tolocal"));
    assertEquals("[]", get("/feed", "url", local + "/feeds"));
    assertEquals("[]", get("/feed", "url", "file:///tmp/feeds.html", "callback", "alert(1)"));
    assertEquals("[]", get("/feed", "url", "http://www.example.com/nohead"));
  }

  @Test
  public void headReportsTheRedirectItselfOnTheFirstRequest() throws Exception {
    String answer = get("/head", "url", "http://www.example.com/redirect?q=a%2Bb", "agent", "probe/1.0");
    assertTrue(answer, answer.contains("'responseCode':'302'"));
    assertTrue(answer, answer.contains("'location':'" + local + "/titled?a=1\\u0026b=2'"));
    assertEquals("probe/1.0", seen.get("/redirect").getRequestHeaders().getFirst("User-Agent"));
    assertEquals("q=a%2Bb", seen.get("/redirect").getRequestURI().getRawQuery());
    String failed = "{'responseCode':'500','contentType':'unknown','location':''}";
    assertEquals(failed, get("/head", "url", "ftp://www.example.com/file"));
    assertEquals(failed, get("/head", "url", local + "/redirect"));
  }

  @Test
  public void titleOfAPublicPageIsTrimmedAndEscapedWithItsLength() throws Exception {
    String answer = get("/title", "url", "http://www.example.com/titled", "callback", "cb", "name", "j\u00fcrgen", "password", "pw");
    assertEquals("cb({\"title\":\"Say \\u0027hi\\u0027\\u000ain Stra\u00dfe C:\\u005c\",\"length\":" + TITLED.getBytes(UTF_8).length + "});", answer);
    assertEquals(basic("j\u00fcrgen", "pw"), seen.get("/titled").getRequestHeaders().getFirst("Authorization"));
  }

  @Test
  public void titleFollowsPublicRedirectsAndRefusesLocalAddresses() throws Exception {
    assertEquals("{\"title\":\"Feeds\",\"length\":" + FEEDS.getBytes(UTF_8).length + "}",
        get("/title", "url", "http://www.example.com/moved"));
    assertEquals(NO_TITLE, get("/title", "url", "http://www.example.com/tolocal"));
    assertEquals(NO_TITLE, get("/title", "url", local.replace("127.0.0.1", "localhost") + "/titled"));
    assertEquals(NO_TITLE, get("/title", "url", "http://unique-local.example.com/titled"));
  }

  @Test
  public void answersAreKeptPerLoginButNotWhenTheFetchFailed() throws Exception {
    String page = "http://www.example.com/later?login";
    assertEquals("[]", get("/feed", "url", page, "name", "reader", "password", "s3cret"));
    assertEquals(NO_TITLE, get("/title", "url", page, "name", "reader", "password", "s3cret"));
    PAGES.put("/later", FEEDS);
    assertEquals(FEED_LIST, get("/feed", "url", page, "name", "reader", "password", "s3cret"));
    assertEquals("{\"title\":\"Feeds\",\"length\":" + FEEDS.getBytes(UTF_8).length + "}",
        get("/title", "url", page, "name", "reader", "password", "s3cret"));
    // without the login, the page server refuses the page
    assertEquals("[]", get("/feed", "url", page));
    assertEquals(NO_TITLE, get("/title", "url", page));
  }
}
