package com.syratec.foundation.httpclient;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the maker's HTTP client (not available here): Spring's RestTemplate does the work.
 * Output streaming is off, since the JDK connection drops the body of a 401 answer to a streamed
 * request, and the caller reads error bodies.
 */
public class F9HttpClient extends RestTemplate {

  public F9HttpClient() {
    SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
    requestFactory.setOutputStreaming(false);
    setRequestFactory(requestFactory);
  }
}
