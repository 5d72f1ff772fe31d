/*
 * Takes a snapshot of an HttpClient response at construction. The status line, entity metadata,
 * entire body as bytes, locale and headers are copied, and the underlying response is closed in
 * the finally block. The object therefore stays usable after the client that produced it is
 * closed. Accessors read only these copies, and the body helpers decode the bytes as text using
 * the Content-Type charset or parse them as a JSON object.
 */
package com.calmenia.https;

import com.calmenia.common.collections.CList;
import com.calmenia.common.io.CStreamUtil;
import com.calmenia.common.json.CJsonGenerationException;
import com.calmenia.common.text.CStringUtil;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.CharsetUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class CHttpResponse {

  private final String protocol;
  private final Integer statusCode;
  private final String reasonPhrase;
  private final Long entityLength;
  private final Header entityType;
  private final Header entityEncoding;
  private final byte[] entityContent;
  private final Locale locale;
  private final CList<Header> headers;

  public CHttpResponse(CloseableHttpResponse response) {
    try {
      if (response.getProtocolVersion() != null) {
        this.protocol = response.getProtocolVersion().getProtocol();
      } else {
        this.protocol = null;
      }
      if (response.getStatusLine() != null) {
        this.statusCode = response.getStatusLine().getStatusCode();
        this.reasonPhrase = response.getStatusLine().getReasonPhrase();
      } else {
        this.statusCode = null;
        this.reasonPhrase = null;
      }
      if (response.getEntity() != null) {
        // HttpEntity reports a negative length when it is unknown, as with chunked bodies.
        this.entityLength = response.getEntity().getContentLength();
        this.entityType = response.getEntity().getContentType();
        this.entityEncoding = response.getEntity().getContentEncoding();
        try {
          // The whole body is buffered in memory, so a large response costs its full size here.
          this.entityContent = CStreamUtil.toByteArray(response.getEntity().getContent());
        } catch (Throwable t) {
          throw new RuntimeException(t);
        }
      } else {
        this.entityLength = null;
        this.entityType = null;
        this.entityEncoding = null;
        this.entityContent = null;
      }
      this.locale = response.getLocale();
      this.headers = new CList<Header>(response.getAllHeaders());
    } finally {
      try {
        // A close failure is rethrown, and if the try block already threw, that earlier exception
        // is replaced by this one.
        response.close();
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
  }

  public String getProtocol() {
    return protocol;
  }

  public Integer getStatusCode() {
    return statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public Long getEntityLength() {
    return entityLength;
  }

  public Header getEntityType() {
    return entityType;
  }

  public Header getEntityEncoding() {
    return entityEncoding;
  }

  public byte[] getEntityContent() {
    return entityContent;
  }

  public String getEntityContentAsString() {
    // Decodes with the charset that the Content-Type declares, else the platform default. Throws
    // NullPointerException when the response had no entity.
    Charset charset = entityType == null ? null : Arrays.stream(entityType.getElements()).findFirst()
            .map(e -> e.getParameterByName("charset")).map(p -> CharsetUtils.lookup(p.getValue())).orElse(null);
    // For "application/json; charset=UTF-8" the first element's charset parameter gives UTF-8,
    // while a name that CharsetUtils cannot look up yields null and the default charset is used.
    return new String(entityContent, charset != null ? charset : Charset.defaultCharset());
  }

  public JSONObject getEntityContentAsJSONObject() {
    try {
      // The body must hold a JSON object, so a top-level array such as [1,2] ends up in the catch
      // below.
      return new JSONObject(getEntityContentAsString());
    } catch (JSONException e) {
      throw new CJsonGenerationException("Cannot Convert content to json.\n" + getEntityContentAsString(), e);
    }
  }

  public Locale getLocale() {
    return locale;
  }

  public CList<Header> getHeaders() {
    return headers;
  }

  public String getHeaderValue(String headerName) {
    Header firstOrNull =
            headers.getFirstOrNull(h -> CStringUtil.equalsIgnoreCase(headerName, h.getName()));
    // A missing header gives an empty string rather than null; with repeated headers only the
    // first match is used.
    if (firstOrNull == null) return "";
    return firstOrNull.getValue();
  }

  @Override
  public String toString() {
    return "CHttpResponse{" +
            "protocol='" + protocol + '\'' +
            ",\nstatusCode=" + statusCode +
            ",\nreasonPhrase='" + reasonPhrase + '\'' +
            ",\nentityLength=" + entityLength +
            ",\nentityType=" + entityType +
            ",\nentityEncoding=" + entityEncoding +
            ",\nentityContent=" + (entityContent == null ? null : getEntityContentAsString()) +
            ",\nlocale=" + locale +
            ",\nheaders=" + headers.join("\n") +
            '}';
  }
}
