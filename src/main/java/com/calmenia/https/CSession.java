package com.calmenia.https;

import com.calmenia.common.collections.CHashMap;
import com.calmenia.common.text.CStringUtil;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;

public interface CSession {

  String JSESSIONID = "JSESSIONID";
  String CSRFTOKEN = "CSRFTOKEN";
  String X_CSRF = "X-CSRF";
  // Interface fields are static, so each session that does not override getHeaders and
  // getCookieStore keeps its own headers and cookies here, under its own key, until it is collected
  Map<CSession, CHashMap<String, String>> sessionData = Collections.synchronizedMap(new WeakHashMap<>());
  Map<CSession, CookieStore> cookieStore = Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * Every CHttpRequest constructor calls this after adding the caller's headers, so these values
   * override the caller's. Only the encodings that HttpClient decodes are accepted.
   */
  default void addDefaultHeaders() {
    addHeader("Accept-Encoding", "gzip, deflate");
    addHeader("Accept-Language", "en-US,en;q=0.8,ru;q=0.6");
  }

  default void addContentType(ContentType contentType) {
    addHeader("Content-Type", contentType.getMimeType());
  }

  default CHashMap<String, String> getHeaders() {
    return sessionData.computeIfAbsent(this, session -> new CHashMap<>());
  }

  default String getHeader(String headerName) {
    return getHeaders().get(headerName);
  }

  default void addHeader(String headerName, String value) {
    getHeaders().put(headerName, value);
  }
  default void addHeaderIfAbsent(String headerName, String value) {
    getHeaders().putIfAbsent(headerName, value);
  }

  /**
   * Copies the value only when it is non-blank. A missing header yields "", which is skipped, so
   * any earlier stored value is kept.
   */
  default void addHeaderIfNotBlank(String headerName, CHttpResponse response) {
    if (response != null && response.getHeaders().isNotEmpty()) {
      String val = response.getHeaderValue(headerName);
      if(CStringUtil.isNotBlank(val)) {
        getHeaders().put(headerName, val);
      }
    }
  }

  /**
   * CHttpClient calls this after each request to carry session and CSRF tokens into subsequent
   * requests.
   */
  default void updateSessionWithResponse(CHttpResponse response) {
    if(response != null) {
      addHeaderIfNotBlank(JSESSIONID, response);
      addHeaderIfNotBlank(CSRFTOKEN, response);
      addHeaderIfNotBlank(X_CSRF, response);
    }
  }

  default void deleteHeader(String headerName) {
    getHeaders().remove(headerName);
  }

  default CookieStore getCookieStore() {
    return cookieStore.computeIfAbsent(this, session -> new BasicCookieStore());
  }

  default String getCookieValue(String name) {
    return getCookie(name) != null ? getCookie(name).getValue() : null;
  }

  default Cookie getCookie(String name) {
    // Matches the exact, case-sensitive name and ignores domain and path. When several cookies
    // share a name, store order decides which one is returned.
    return getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
            .findFirst().orElse(null);
  }
}
