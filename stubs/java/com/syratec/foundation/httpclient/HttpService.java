package com.syratec.foundation.httpclient;

import java.net.URI;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * Stand-in for the maker's HTTP service (not available here): hands each call on to the client's
 * RestTemplate, so an HTTP error status arrives as Spring's RestClientResponseException.
 */
public class HttpService {

  private final F9HttpClient f9HttpClient;

  public HttpService(final F9HttpClient f9HttpClient) {
    this.f9HttpClient = f9HttpClient;
  }

  public <T> ResponseEntity<T> invokeHttp(final HttpConfig config, final HttpMethod method, final Class<T> type,
      final HttpEntity<?> entity) {
    return f9HttpClient.exchange(URI.create(config.getUrl()), method, entity, type);
  }
}
