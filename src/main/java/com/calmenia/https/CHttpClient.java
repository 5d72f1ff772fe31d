/*
 * Sends GET, POST, PUT and DELETE requests described by a CHttpRequest and returns a fully read
 * CHttpResponse. Each public method builds the URI from the target URL plus the query parameters
 * and wraps it in the matching HttpClient method object, attaching the entity for POST and PUT
 * when one is set. It then hands that object to processRequest. processRequest builds a new
 * HttpClient for every call and wires in the session's cookie store, the TLS settings and the
 * session headers. It executes the request through CRetry and finally passes the response to the
 * session's updateSessionWithResponse.
 */
package com.calmenia.https;

import com.calmenia.common.executor.CRetry;
import com.calmenia.common.logger.CLogger;

import java.io.IOException;

import javax.ws.rs.core.UriBuilder;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.glassfish.jersey.uri.UriComponent;

public class CHttpClient {


  public static CHttpResponse delete(CLogger logger, CHttpRequest request) {
    try {
      UriBuilder builder = buildUri(logger, request);
      HttpDelete httpDelete = new HttpDelete(builder.build().normalize());
      return processRequest(logger, httpDelete, request);
    } catch (Exception e) {
      // Unchecked exceptions from buildUri or processRequest are wrapped too, so the cause a
      // caller sees may itself be a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  public static CHttpResponse get(CLogger logger, CHttpRequest request) {
    try {
      UriBuilder builder = buildUri(logger, request);
      HttpGet httpGet = new HttpGet(builder.build().normalize());
      return processRequest(logger, httpGet, request);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static CHttpResponse post(CLogger logger, CHttpRequest request) {
    try {
      UriBuilder builder = buildUri(logger, request);
      HttpPost httpPost = new HttpPost(builder.build().normalize());
      // A null entity sends the POST with no body.
      if (request.getEntity() != null) {
        httpPost.setEntity(request.getEntity());
      }
      return processRequest(logger, httpPost, request);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static CHttpResponse put(CLogger logger, CHttpRequest request) {
    try {
      UriBuilder builder = buildUri(logger, request);
      HttpPut httpPut = new HttpPut(builder.build().normalize());
      if (request.getEntity() != null) {
        httpPut.setEntity(request.getEntity());
      }
      return processRequest(logger, httpPut, request);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static UriBuilder buildUri(CLogger logger, CHttpRequest request) {
    logger.trace("Processing Request: \n" + request);
    UriBuilder builder = UriBuilder.fromUri(request.getTargetURL());
    if (request.getQueryParameters() != null) {
      // Parameters are appended in insertion order, and adding the same name twice produces a
      // repeated parameter. Names and values are encoded whole, so braces and percent signs are
      // sent as they are and not read as templates or escapes.
      request.getQueryParameters().forEach(kv -> builder.queryParam(
              UriComponent.encode(kv.getName(), UriComponent.Type.QUERY_PARAM_SPACE_ENCODED),
              UriComponent.encode(kv.getValue(), UriComponent.Type.QUERY_PARAM_SPACE_ENCODED)));
    }
    return builder;
  }

  private static CHttpResponse processRequest(CLogger logger, HttpUriRequest request, CHttpRequest cHttpRequest)
          throws IOException {
    HttpClientBuilder clientBuilder = HttpClients.custom();
    // Without a session store the built client keeps its own cookie store, and because a new
    // client is built per call, such cookies would not carry over to the next request.
    if (cHttpRequest.getSession() != null && cHttpRequest.getSession().getCookieStore() != null) {
      clientBuilder.setDefaultCookieStore(cHttpRequest.getSession().getCookieStore());
    }
    // SSL settings apply only to CHttpsRequest. getSSLConnectionSocketFactory uses the request's
    // SSLContext, or builds a new one on every call and throws CSSLContextBuilderException when
    // that fails.
    if (cHttpRequest instanceof CHttpsRequest) {
      if (((CHttpsRequest) cHttpRequest).getSSLConnectionSocketFactory() != null) {
        clientBuilder.setSSLSocketFactory(((CHttpsRequest) cHttpRequest).getSSLConnectionSocketFactory());
      }
      if (((CHttpsRequest) cHttpRequest).getSSLContext() != null) {
        clientBuilder.setSSLContext(((CHttpsRequest) cHttpRequest).getSSLContext());
      }
    }

    if (cHttpRequest.getSession() != null && cHttpRequest.getSession().getHeaders() != null) {
      // Headers live in the session rather than the request, so values copied from an earlier
      // response, such as JSESSIONID, go out with every later request on the same session.
      cHttpRequest.getSession().getHeaders().forEach((k, v) -> request.addHeader(k, v));
    }
    CHttpResponse response;
    // The client is closed once the response has been read, which releases its connections.
    try (CloseableHttpClient httpClient = clientBuilder.build()) {
      logger.trace("Request ::> " + cHttpRequest);
      // The same HttpUriRequest object is passed to every attempt; execute failures are wrapped so
      // that CRetry receives them as unchecked exceptions.
      response = CRetry.retryOnError(tryNumber -> {
        try {
          // CHttpResponse reads the whole body and closes the response in its constructor, which
          // is why the client can be closed right after this block.
          return new CHttpResponse(httpClient.execute(request));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }, 10, 5000, null);
    }
    // Runs after the client is closed and works only on the buffered response.
    if (cHttpRequest.getSession() != null) {
      cHttpRequest.getSession().updateSessionWithResponse(response);
    }
    logger.trace("Response ::> " + response);
    return response;
  }
}
