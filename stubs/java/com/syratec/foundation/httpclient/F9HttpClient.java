package com.syratec.foundation.httpclient;

import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the maker's HTTP client (not available here): Spring's RestTemplate does the work.
 */
public class F9HttpClient extends RestTemplate {
}
