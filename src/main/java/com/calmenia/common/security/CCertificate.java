package com.calmenia.common.security;

import com.calmenia.common.exception.CBaseRuntimeException;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContextBuilder;

/**
 * A client certificate, held as a key store and its password.
 */
public class CCertificate {

  private final KeyStore keyStore;
  private final char[] password;

  public CCertificate(KeyStore keyStore, char[] password) {
    this.keyStore = keyStore;
    this.password = password;
  }

  /**
   * The context presents the key and certificate chain stored under the alias and trusts the JVM
   * default trust store.
   */
  public SSLContext toSSLContext(String alias) {
    try {
      return new SSLContextBuilder().loadKeyMaterial(keyStore, password, (aliases, socket) -> alias).build();
    } catch (Exception e) {
      throw new CBaseRuntimeException("Failed to get SSL Context for " + alias + ".", e);
    }
  }
}
