/*
 * Keeps a session's headers and cookies in its own fields, so they live with this object instead
 * of in CSession's shared weak maps.
 */
package com.calmenia.https;

import com.calmenia.common.collections.CHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

public class CBasicSession implements CSession {

  private final CHashMap<String, String> headers = new CHashMap<>();
  private final CookieStore cookies = new BasicCookieStore();

  @Override
  public CHashMap<String, String> getHeaders() {
    return headers;
  }

  @Override
  public CookieStore getCookieStore() {
    return cookies;
  }
}
