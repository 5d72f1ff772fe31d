package com.calmenia.https;

import com.calmenia.common.logger.CLogger;
import com.calmenia.common.security.CCertificate;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContexts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * keys.p12 holds the keys "server" (CN=localhost, no name for 127.0.0.1) and "client"; trust.p12
 * holds both certificates. Both stores take the password "changeit".
 */
class CHttpsRequestTest {

  private static final CLogger LOGGER = new CLogger(CHttpsRequestTest.class);
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final String TRUST_STORE = "javax.net.ssl.trustStore";
  private static KeyStore keys;
  private static KeyStore trust;
  private static HttpsServer server;

  @BeforeAll
  static void start() throws Exception {
    keys = load("/keys.p12");
    trust = load("/trust.p12");
    server = start(false);
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  private static KeyStore load(String resource) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = CHttpsRequestTest.class.getResourceAsStream(resource)) {
      keyStore.load(in, PASSWORD);
    }
    return keyStore;
  }

  /**
   * Answers "ok", or with the subject of the client's certificate when it needs one.
   */
  private static HttpsServer start(boolean needClientAuth) throws Exception {
    SSLContext context = SSLContexts.custom().loadKeyMaterial(keys, PASSWORD, (aliases, socket) -> "server")
            .loadTrustMaterial(trust, null).build();
    HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(context) {
      @Override
      public void configure(HttpsParameters params) {
        // The JDK 17 server drops HttpsParameters.setNeedClientAuth, so it goes through SSLParameters.
        SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
        sslParameters.setNeedClientAuth(needClientAuth);
        params.setSSLParameters(sslParameters);
      }
    });
    https.createContext("/", exchange -> {
      byte[] body = (needClientAuth ? ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName() : "ok").getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    https.start();
    return https;
  }

  private static String url(String host, HttpsServer https) {
    return "https://" + host + ":" + https.getAddress().getPort();
  }

  /**
   * Returns the value that javax.net.ssl.trustStore had before.
   */
  private static String useTrustStore(String path) {
    return path == null ? System.clearProperty(TRUST_STORE) : System.setProperty(TRUST_STORE, path);
  }

  @Test
  void aSelfSignedServerIsReachedThroughTheTrustSettings() {
    CHttpsRequest withTruststore = new CHttpsRequest(url("localhost", server)).setTruststore(trust);
    assertEquals("ok", CHttpClient.get(LOGGER, withTruststore).getEntityContentAsString());
    CHttpsRequest withStrategy = new CHttpsRequest(url("localhost", server)).setTrustStrategy(new TrustSelfSignedStrategy());
    assertEquals("ok", CHttpClient.get(LOGGER, withStrategy).getEntityContentAsString());
    CHttpsRequest underAnotherName = new CHttpsRequest(url("127.0.0.1", server)).setTruststore(trust)
            .setHostnameVerifier(NoopHostnameVerifier.INSTANCE);
    assertEquals("ok", CHttpClient.get(LOGGER, underAnotherName).getEntityContentAsString());
  }

  @Test
  void unreadableTrustMaterialFailsBeforeAnythingIsSent(@TempDir Path dir) throws IOException {
    String before = useTrustStore(Files.write(dir.resolve("junk.p12"), "no key store".getBytes()).toString());
    try {
      RuntimeException e = assertThrows(RuntimeException.class,
              () -> CHttpClient.get(LOGGER, new CHttpsRequest(url("localhost", server))));
      assertTrue(e.getCause() instanceof CSSLContextBuilderException);
    } finally {
      useTrustStore(before);
    }
  }

  @Test
  void aClientCertificateIsPresented() throws Exception {
    HttpsServer mutual = start(true);
    String before = useTrustStore(Paths.get(CHttpsRequestTest.class.getResource("/trust.p12").toURI()).toString());
    try {
      CHttpsRequest request = new CHttpsRequest(url("localhost", mutual)).setSSLContext(new CCertificate(keys, PASSWORD), "client");
      assertEquals("CN=client", CHttpClient.get(LOGGER, request).getEntityContentAsString());
    } finally {
      useTrustStore(before);
      mutual.stop(0);
    }
  }
}
