/*
 * Extends CHttpRequest with the TLS settings that CHttpClient reads when sending: an explicit
 * SSLContext, or a truststore plus trust strategy from which one is built, and a hostname
 * verifier. Constructors only delegate to CHttpRequest. Setters return the same CHttpsRequest for
 * chaining. CHttpClient calls getSSLConnectionSocketFactory, which pairs whichever context applies
 * with the verifier.
 */
package com.calmenia.https;

import com.calmenia.common.security.CCertificate;

import java.net.URI;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public class CHttpsRequest extends CHttpRequest {

  private SSLContext sslContext = null;
  private KeyStore truststore = null;
  private TrustStrategy trustStrategy = null;
  /**
   * Starts as HttpClient's default verifier, which matches the server certificate against the host
   * name; a replacement changes that check for connections made with this request.
   */
  private HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

  public CHttpsRequest(String targetURL) {
    super(targetURL);
  }

  public CHttpsRequest(URI targetURL) {
    super(targetURL);
  }

  public CHttpsRequest(CSession session, String targetURL) {
    super(session, targetURL);
  }

  public CHttpsRequest(CSession session, URI targetURL) {
    super(session, targetURL);
  }

  public CHttpsRequest(String targetURL, List<NameValuePair> headers) {
    super(targetURL, headers);
  }

  public CHttpsRequest(URI targetURL, List<NameValuePair> headers) {
    super(targetURL, headers);
  }

  public CHttpsRequest(CSession session, String targetURL, List<NameValuePair> headers) {
    super(session, targetURL, headers);
  }

  public CHttpsRequest(CSession session, URI targetURL, List<NameValuePair> headers) {
    super(session, targetURL, headers);
  }

  public KeyStore getTruststore() {
    return truststore;
  }

  public CHttpsRequest setTruststore(KeyStore truststore) {
    this.truststore = truststore;
    return this;
  }

  public TrustStrategy getTrustStrategy() {
    return trustStrategy;
  }

  public CHttpsRequest setTrustStrategy(TrustStrategy trustStrategy) {
    this.trustStrategy = trustStrategy;
    return this;
  }

  public HostnameVerifier getHostnameVerifier() {
    return hostnameVerifier;
  }

  public CHttpsRequest setHostnameVerifier(HostnameVerifier hostnameVerifier) {
    this.hostnameVerifier = hostnameVerifier;
    return this;
  }

  public SSLContext getSSLContext() {
    return sslContext;
  }

  public CHttpsRequest setSSLContext(SSLContext sslContext) {
    this.sslContext = sslContext;
    return this;
  }

  public CHttpsRequest setSSLContext(CCertificate certificate, String alias) {
    // Replaces any context set earlier, and a context set here takes precedence over truststore
    // and trustStrategy in getSSLConnectionSocketFactory.
    this.sslContext = certificate.toSSLContext(alias);
    return this;
  }

  /**
   * Uses the SSLContext set with setSSLContext when there is one. Otherwise builds a new SSLContext
   * on every call from truststore and trustStrategy. A null truststore makes TrustManagerFactory
   * fall back to the JVM default trust store.
   */
  public SSLConnectionSocketFactory getSSLConnectionSocketFactory() {
    try {
      if (sslContext != null) {
        return new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
      }
      SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
      // With a null trustStrategy, trust rests on the trust manager alone; a strategy that returns
      // true accepts a certificate chain without consulting it.
      sslContextBuilder.loadTrustMaterial(truststore, trustStrategy);
      return new SSLConnectionSocketFactory(sslContextBuilder.build(),
              hostnameVerifier);
    } catch (Throwable t) {
      // Keystore, algorithm and initialisation failures all surface as this unchecked exception.
      throw new CSSLContextBuilderException("Failed to get SSL Context.", t);
    }
  }
}
