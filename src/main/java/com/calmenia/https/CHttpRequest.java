/*
 * Describes one outgoing request: target URI, ordered query parameters, an optional body entity,
 * and a session that carries headers and cookies. Every constructor ends in the last one. That
 * constructor supplies a CBasicSession when none is given, adds the caller's headers to the
 * session and then the session's default headers. Setters return this cast to the caller's type,
 * so a chain started on a CHttpsRequest keeps that type.
 */
package com.calmenia.https;

import com.calmenia.common.collections.CList;
import com.calmenia.common.json.CJsonUtil;

import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class CHttpRequest {

  private final CList<NameValuePair> queryParameters = new CList<>();
  private final CSession session;
  private final URI targetURL;
  private HttpEntity entity;

  public CHttpRequest(String targetURL) {
    this(UriBuilder.fromUri(targetURL).build());
  }

  public CHttpRequest(URI targetURL) {
    this(null, targetURL);
  }

  public CHttpRequest(CSession session, String targetURL) {
    this(session, UriBuilder.fromUri(targetURL).build(), new CList<>());
  }

  public CHttpRequest(CSession session, URI targetURL) {
    this(session, targetURL, new CList<>());
  }

  public CHttpRequest(String targetURL, List<NameValuePair> headers) {
    this(null, UriBuilder.fromUri(targetURL).build(), headers);
  }

  public CHttpRequest(URI targetURL, List<NameValuePair> headers) {
    this(null, targetURL, headers);
  }

  public CHttpRequest(CSession session, String targetURL, List<NameValuePair> headers) {
    this(session, UriBuilder.fromUri(targetURL).build(), headers);
  }

  public CHttpRequest(CSession session, URI targetURL, List<NameValuePair> headers) {
    // Passing one session to several requests shares its headers, so the caller's headers and an
    // Authorization header added here apply to all of them.
    this.session = session == null ? new CBasicSession() : session;
    this.targetURL = targetURL;
    if (headers != null) {
      for (NameValuePair header : headers) {
        this.session.addHeader(header.getName(), header.getValue());
      }
    }
    this.session.addDefaultHeaders();
  }

  public CSession getSession() {
    return session;
  }

  public URI getTargetURL() {
    return targetURL;
  }

  public <T extends CHttpRequest> T setBasicCredentialsProvider(String username, String password) {
    String userpass = String.format("%s:%s", username, password);
    // For user "a" and password "b" the header is "Basic YTpi"; getBytes uses the platform default
    // charset.
    session.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes()));
    // The cast is unchecked, so assigning the result to a subtype this object is not fails with
    // ClassCastException at the call site.
    return (T) this;
  }

  public List<NameValuePair> getQueryParameters() {
    return queryParameters;
  }

  public <T extends CHttpRequest> T addQueryParameter(String name, Object value) {
    // A null value throws NullPointerException here; encoding happens later, in
    // CHttpClient.buildUri.
    queryParameters.add(new BasicNameValuePair(name, value.toString()));
    return (T) this;
  }

  public HttpEntity getEntity() {
    return entity;
  }

  public <T extends CHttpRequest> T setEntity(HttpEntity entity) {
    this.entity = entity;
    return (T) this;
  }

  public <T extends CHttpRequest> T setStringEntity(String string, ContentType contentType) {
    // The content type is stored on the entity rather than in the session headers.
    this.entity = new StringEntity(string, contentType);
    return (T) this;
  }

  public <T extends CHttpRequest> T setUrlEncodedFormEntity(List<BasicNameValuePair> entities) {
    try {
      // Any earlier entity is replaced; the list order becomes the field order in the form body.
      this.entity = new UrlEncodedFormEntity(entities);
      return (T) this;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public <T extends CHttpRequest> T setUrlEncodedFormEntity(Map<String, String> entities) {
    try {
      // Field order follows the map's key iteration order.
      this.entity = new UrlEncodedFormEntity(new CList<>(entities.keySet())
              .mapToList(s -> new BasicNameValuePair(s, entities.get(s))));
      return (T) this;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    // Only header names are printed, so header values such as credentials stay out of the trace
    // log.
    return "CHttpRequest {\n"
            + "queryParameters: " + queryParameters + ",\n"
            + "session headers: " + CJsonUtil.toString(session.getHeaders().keySet()) + ",\n"
            + "targetURL: '" + targetURL + "',\n"
            + "entity: " + entity + "}";
  }
}
