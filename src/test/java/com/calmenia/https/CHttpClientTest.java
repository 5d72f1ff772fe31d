package com.calmenia.https;

import com.calmenia.common.io.CStreamUtil;
import com.calmenia.common.json.CJsonGenerationException;
import com.calmenia.common.logger.CLogger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jettison.json.JSONException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CHttpClientTest {

  private static final CLogger LOGGER = new CLogger(CHttpClientTest.class);
  private static final Recorder recorder = new Recorder();
  private static HttpServer server;
  private static String url;

  /**
   * Answers every request with the reply set in its fields and keeps what the last request sent.
   */
  static class Recorder implements HttpHandler {
    final Map<String, String> reply = new LinkedHashMap<>();
    String replyBody;
    String method;
    URI uri;
    Headers headers;
    String body;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      method = exchange.getRequestMethod();
      uri = exchange.getRequestURI();
      headers = exchange.getRequestHeaders();
      body = new String(CStreamUtil.toByteArray(exchange.getRequestBody()));
      reply.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
      exchange.sendResponseHeaders(200, replyBody.getBytes().length);
      exchange.getResponseBody().write(replyBody.getBytes());
      exchange.close();
    }
  }

  @BeforeAll
  static void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", recorder);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  @BeforeEach
  void reset() {
    recorder.reply.clear();
    recorder.reply.put("Content-Type", "text/plain");
    recorder.replyBody = "hello";
  }

  @Test
  void getReadsTheWholeResponse() {
    recorder.reply.put("X-Test", "v");
    CHttpResponse response = CHttpClient.get(LOGGER, new CHttpRequest(url));
    assertEquals("GET", recorder.method);
    assertEquals(200, response.getStatusCode());
    assertEquals("OK", response.getReasonPhrase());
    assertEquals("HTTP", response.getProtocol());
    assertEquals("text/plain", response.getEntityType().getValue());
    assertEquals(5L, response.getEntityLength());
    assertArrayEquals("hello".getBytes(), response.getEntityContent());
    assertEquals("hello", response.getEntityContentAsString());
    assertEquals("v", response.getHeaderValue("x-TEST"));
    assertEquals("", response.getHeaderValue("X-Missing"));
  }

  @Test
  void theConnectionIsClosedOnceTheResponseIsRead() throws Exception {
    try (ServerSocket listener = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      FutureTask<Integer> afterReply = new FutureTask<>(() -> {
        try (Socket socket = listener.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          while (!in.readLine().isEmpty()) {
          }
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
          socket.setSoTimeout(5000);
          return in.read();
        }
      });
      new Thread(afterReply).start();
      CHttpClient.get(LOGGER, new CHttpRequest("http://127.0.0.1:" + listener.getLocalPort()));
      assertEquals(-1, afterReply.get());
    }
  }

  @Test
  void queryParametersKeepTheirOrderRepeatAndAreEncoded() {
    CHttpClient.get(LOGGER, new CHttpRequest(url + "/a/./b/../c").addQueryParameter("x", 1)
            .addQueryParameter("y", "a b&c").addQueryParameter("x", 2).addQueryParameter("{z}", "{\"a\":1}%41"));
    assertEquals("/a/c?x=1&y=a%20b%26c&x=2&%7Bz%7D=%7B%22a%22%3A1%7D%2541", recorder.uri.toString());
  }

  @Test
  void postSendsTheBodyThatWasSet() {
    CHttpClient.post(LOGGER, new CHttpRequest(url).setStringEntity("{\"a\":1}", ContentType.APPLICATION_JSON));
    assertEquals("POST {\"a\":1}", recorder.method + " " + recorder.body);
    assertEquals("application/json; charset=UTF-8", recorder.headers.getFirst("Content-Type"));
    CHttpClient.post(LOGGER, new CHttpRequest(url).setUrlEncodedFormEntity(
            Arrays.asList(new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "x y"))));
    assertEquals("a=1&b=x+y", recorder.body);
    assertEquals("application/x-www-form-urlencoded", recorder.headers.getFirst("Content-Type"));
    CHttpClient.post(LOGGER, new CHttpRequest(url).setUrlEncodedFormEntity(Collections.singletonMap("c", "3")));
    assertEquals("c=3", recorder.body);
    CHttpClient.post(LOGGER, new CHttpRequest(url));
    assertEquals("", recorder.body);
    assertNull(recorder.headers.getFirst("Content-Type"));
  }

  @Test
  void putSendsTheBodyThatWasSet() {
    CHttpClient.put(LOGGER, new CHttpRequest(url).setStringEntity("new", ContentType.TEXT_PLAIN));
    assertEquals("PUT new", recorder.method + " " + recorder.body);
  }

  @Test
  void deleteSendsADelete() {
    assertEquals(200, CHttpClient.delete(LOGGER, new CHttpRequest(url + "/item")).getStatusCode());
    assertEquals("DELETE /item", recorder.method + " " + recorder.uri);
  }

  @Test
  void basicCredentialsStayOnTheSession() {
    CBasicSession session = new CBasicSession();
    CHttpClient.get(LOGGER, new CHttpRequest(session, url).setBasicCredentialsProvider("a", "b"));
    assertEquals("Basic YTpi", recorder.headers.getFirst("Authorization"));
    CHttpClient.get(LOGGER, new CHttpRequest(session, url));
    assertEquals("Basic YTpi", recorder.headers.getFirst("Authorization"));
  }

  @Test
  void sessionHeadersGoOutWithEveryRequestOnThatSession() {
    CBasicSession session = new CBasicSession();
    CHttpRequest first = new CHttpRequest(session, url, Arrays.asList(
            new BasicNameValuePair("X-Given", "1"), new BasicNameValuePair("Accept-Language", "de")));
    session.addHeader("X-Added", "2");
    session.addHeaderIfAbsent("X-Added", "3");
    session.addHeader("X-Gone", "4");
    session.deleteHeader("X-Gone");
    session.addContentType(ContentType.TEXT_PLAIN);
    CHttpClient.get(LOGGER, first);
    CHttpClient.get(LOGGER, new CHttpRequest(session, url));
    Headers sent = recorder.headers;
    assertEquals("1", sent.getFirst("X-Given"));
    assertEquals("2", sent.getFirst("X-Added"));
    assertNull(sent.getFirst("X-Gone"));
    assertEquals("text/plain", sent.getFirst("Content-Type"));
    assertEquals("gzip, deflate", sent.getFirst("Accept-Encoding"));
    assertEquals("en-US,en;q=0.8,ru;q=0.6", sent.getFirst("Accept-Language"));

    CHttpRequest own = new CHttpRequest(url);
    CHttpClient.get(LOGGER, own);
    assertTrue(own.getSession() instanceof CBasicSession);
    assertNull(recorder.headers.getFirst("X-Given"));
    assertEquals("en-US,en;q=0.8,ru;q=0.6", recorder.headers.getFirst("Accept-Language"));

    CSession one = new CSession() {};
    one.addHeader("X-One", "1");
    CHttpClient.get(LOGGER, new CHttpRequest(new CSession() {}, url));
    assertNull(recorder.headers.getFirst("X-One"));
  }

  @Test
  void tokensOfAResponseGoOutWithTheNextRequest() {
    CBasicSession session = new CBasicSession();
    recorder.reply.put(CSession.JSESSIONID, "s1");
    recorder.reply.put(CSession.CSRFTOKEN, "t1");
    recorder.reply.put(CSession.X_CSRF, "x1");
    CHttpClient.get(LOGGER, new CHttpRequest(session, url));
    recorder.reply.clear();
    CHttpClient.get(LOGGER, new CHttpRequest(session, url));
    Headers sent = recorder.headers;
    assertEquals("s1 t1 x1", sent.getFirst("JSESSIONID") + " " + sent.getFirst("CSRFTOKEN") + " " + sent.getFirst("X-CSRF"));
    assertEquals("s1", session.getHeader(CSession.JSESSIONID));
  }

  @Test
  void cookiesAreKeptInTheSession() {
    CBasicSession session = new CBasicSession();
    recorder.reply.put("Set-Cookie", "c=1; Path=/");
    CHttpClient.get(LOGGER, new CHttpRequest(session, url));
    recorder.reply.clear();
    CHttpClient.get(LOGGER, new CHttpRequest(session, url));
    assertEquals("c=1", recorder.headers.getFirst("Cookie"));
    assertEquals("1", session.getCookieValue("c"));
    assertEquals("/", session.getCookie("c").getPath());
    CHttpClient.get(LOGGER, new CHttpRequest(new CBasicSession(), url));
    assertNull(recorder.headers.getFirst("Cookie"));
  }

  @Test
  void jsonIsReadAndOtherTextThrows() throws JSONException {
    recorder.replyBody = "{\"a\":1}";
    assertEquals(1, CHttpClient.get(LOGGER, new CHttpRequest(url)).getEntityContentAsJSONObject().getInt("a"));
    recorder.replyBody = "not json";
    CHttpResponse response = CHttpClient.get(LOGGER, new CHttpRequest(url));
    CJsonGenerationException e = assertThrows(CJsonGenerationException.class, response::getEntityContentAsJSONObject);
    assertTrue(e.getMessage().contains("not json"));
  }

  @Test
  void aRequestIsAnsweredOnceTheServerComesUp() throws Exception {
    ServerSocket reserved = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
    int port = reserved.getLocalPort();
    reserved.close();
    HttpServer late = HttpServer.create();
    late.createContext("/", recorder);
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    executor.schedule(() -> {
      late.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      late.start();
      return null;
    }, 1, TimeUnit.SECONDS);
    try {
      assertEquals("hello", CHttpClient.get(LOGGER, new CHttpRequest("http://127.0.0.1:" + port)).getEntityContentAsString());
    } finally {
      executor.shutdown();
      late.stop(0);
    }
  }

  @Test
  void requestsAndResponsesAreTraced() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Handler handler = new StreamHandler(out, new SimpleFormatter());
    handler.setLevel(Level.FINEST);
    Logger logger = Logger.getLogger(CHttpClientTest.class.getName());
    logger.setLevel(Level.FINEST);
    logger.addHandler(handler);
    try {
      CHttpClient.get(LOGGER, new CHttpRequest(url).setBasicCredentialsProvider("a", "b"));
    } finally {
      logger.removeHandler(handler);
      logger.setLevel(null);
    }
    handler.flush();
    String trace = out.toString();
    assertTrue(trace.contains("Processing Request: \nCHttpRequest {"));
    assertTrue(trace.contains("Request ::> CHttpRequest {"));
    assertTrue(trace.contains("session headers: ["));
    assertTrue(trace.contains("\"Authorization\""));
    assertFalse(trace.contains("YTpi"));
    assertTrue(trace.contains("Response ::> CHttpResponse{protocol='HTTP',\nstatusCode=200"));
  }
}
