/*
 * Sends HTTP calls to two REST endpoints: a Kafka Connect server, to deploy and look up
 * connectors, and an admin service, to create tenant schemas. Each public method builds its URI
 * from a configured base with pathSegment, then goes through executeRequest. executeRequest wraps
 * any body in a JSON HttpEntity, adds basic auth when asked, delegates to RestHttpService and
 * returns the response body as a string. HTTP failures are logged and rethrown, so callers see
 * exceptions rather than status codes. Only createTenantSchema asks for credentials.
 */
package com.syratec.migration.service;

import com.syratec.foundation.httpclient.HttpConfig;
import com.syratec.migration.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class RestClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(RestClient.class);

  @Value("${app.services.migration.kafka_connect.uri}")
  private String kafkaConnectUri;

  @Value("${app.services.migration.social_admin_rest.uri}")
  private String socialAdminRestUri;

  @Value("${app.services.migration.social_admin_rest.username}")
  private String username;

  @Value("${app.services.migration.social_admin_rest.password}")
  private String password;

  @Autowired
  private RestHttpService httpService;

  public RestClient() {
  }

  /**
   * Only the URL is set; the other two constructor arguments are passed as null.
   */
  private static HttpConfig createRequestConfig(String url) {
    return new HttpConfig(url, null, null);
  }

  /**
   * The content type is always JSON; basic auth with the configured username and password is added
   * only when authenticate is true.
   */
  private HttpEntity<String> toHttpEntity(String data, boolean authenticate) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);

    if (authenticate) {
      headers.setBasicAuth(username, password);
    }

    return new HttpEntity<>(data, headers);
  }

  private String executeRequest(HttpMethod method, String uri, String requestData, boolean authenticate) {
    String responseBody = null;

    try {
      LOGGER.debug("invoke: method={}, uri={}", method, uri);

      // With no request data the entity stays null, so GET calls send neither the JSON header nor
      // credentials, whatever authenticate says.
      HttpEntity<String> httpEntity = null;
      if (requestData != null) {
        httpEntity = this.toHttpEntity(requestData, authenticate);
      }

      ResponseEntity<String> response = httpService.invokeHttp(createRequestConfig(uri), method,
          String.class, httpEntity);

      responseBody = response.getBody();
      LOGGER.debug("response: status={}, for request method={}, target={}", response.getStatusCodeValue(), method, uri);

      return responseBody;
    } catch (RestClientResponseException e) {
      String responseBodyStr = e.getResponseBodyAsString();

      LOGGER.error("error: status={}, body={} for request method={}, target={}",
          e.getRawStatusCode(), responseBodyStr, method, uri);

      throw e;
    } catch (RestClientException e) {
      LOGGER.error("generic error: request method={}, target={}", method, uri);
      throw e;
    }
  }

  /*
   * PUT /connectors/{connector}/config
   */
  public void deployConnector(String name, JSONObject body) {
    // A PUT on the config path creates the connector or replaces its configuration, as the Kafka
    // Connect REST API defines; no credentials are sent.
    UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(kafkaConnectUri);
    uriBuilder.pathSegment(Constants.CONNECTORS, name, "config");

    executeRequest(HttpMethod.PUT, uriBuilder.toUriString(), body.toString(), false);
  }

  /*
   * GET /connectors/{connector}
   */
  public void loadConnector(String name) {
    UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(kafkaConnectUri);
    uriBuilder.pathSegment(Constants.CONNECTORS, name);

    executeRequest(HttpMethod.GET, uriBuilder.toUriString(), null, false);
  }

  /*
   * GET /connectors
   *
   * Returns an array of active connectors:
   * [
   * "scc-connector-3",
   * "scc-connector-1",
   * "scc-connector-2"
   * ]
   */
  public boolean isConnectorLoaded(final String name) {
    UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(kafkaConnectUri);
    uriBuilder.pathSegment(Constants.CONNECTORS);

    // Membership is an exact string match: with the response
    // ["scc-connector-3","scc-connector-1"], the name scc-connector-1 gives true and
    // scc-connector-10 gives false.
    String response = executeRequest(HttpMethod.GET, uriBuilder.toUriString(), null, false);

    JSONArray connectors = new JSONArray(response);
    return connectors.toList().contains(name);
  }

  /*
   * POST /tenants/{tenant-id}/create-schema with JSON body {"clusterId": {cluster-id}}
   */
  public boolean createTenantSchema(long tenantId, int clusterId) {
    LOGGER.debug("createTenantSchema: tenantId={}, clusterId={}", tenantId, clusterId);

    UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(socialAdminRestUri);
    uriBuilder.pathSegment("tenants", String.valueOf(tenantId), "create-schema");

    JSONObject body = new JSONObject();
    body.put("clusterId", clusterId);

    // The response body is ignored; a failed call throws before the return, so the result is true
    // whenever the method returns.
    executeRequest(HttpMethod.POST, uriBuilder.toUriString(), body.toString(), true);

    return true;
  }
}
