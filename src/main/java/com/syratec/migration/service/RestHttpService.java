/*
 * Exposes the shared HttpService request logic as a Spring component, built on the injected
 * F9HttpClient, for RestClient to call.
 */
package com.syratec.migration.service;

import com.syratec.foundation.httpclient.F9HttpClient;
import com.syratec.foundation.httpclient.HttpService;

import org.springframework.stereotype.Component;

@Component
public class RestHttpService extends HttpService {
  public RestHttpService(F9HttpClient f9HttpClient) {
    super(f9HttpClient);
  }
}
