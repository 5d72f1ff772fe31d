package com.calmenia.https;

import com.calmenia.common.logger.CLogger;

/**
 * The README's example: sends a GET with one query parameter to the URL given on the command line
 * and prints what came back.
 */
public class CHttpClientExample {

  public static void main(String[] args) {
    CHttpRequest request = new CHttpRequest(new CBasicSession(), args[0]).addQueryParameter("q", "calmenia");
    CHttpResponse response = CHttpClient.get(new CLogger(CHttpClientExample.class), request);
    System.out.println(response.getStatusCode() + " " + response.getReasonPhrase());
    System.out.println(response.getEntityType());
    System.out.println(response.getEntityContentAsString());
  }
}
