package com.syratec.foundation.httpclient;

/**
 * Stand-in for the maker's per-request HTTP settings (not available here). Only the target URL is
 * used; the service passes null for the other two.
 */
public class HttpConfig {

  private final String url;

  public HttpConfig(final String url, final Integer connectTimeout, final Integer readTimeout) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
