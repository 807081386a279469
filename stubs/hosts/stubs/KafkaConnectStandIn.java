/*
 * One handler splits the path on slashes: two parts list the connectors, four ending in config
 * store one, and three read one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Kafka Connect's REST API (no Kafka Connect here), on this machine's loopback. It
 * keeps each connector's config in memory: PUT /connectors/{name}/config creates or replaces it,
 * GET /connectors lists the names, GET /connectors/{name} answers the connector or 404. The
 * connector's own streaming (binlog to topics) is not rebuilt.
 */
public class KafkaConnectStandIn {

	private final Map<String, JSONObject> connectors = new ConcurrentHashMap<>();

	private final HttpServer server;

	public KafkaConnectStandIn(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/connectors", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(final HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		if (path.length == 2 && "GET".equals(method)) {
			reply(exchange, 200, new JSONArray(connectors.keySet()).toString());
		} else if (path.length == 4 && "config".equals(path[3]) && "PUT".equals(method)) {
			JSONObject config = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Unlike Kafka Connect, the config is stored without validation and no connector
			// starts; the answer also has no type and no tasks.
			boolean created = connectors.put(path[2], config) == null;
			reply(exchange, created ? 201 : 200, connector(path[2]).toString());
		} else if (path.length == 3 && "GET".equals(method) && connectors.containsKey(path[2])) {
			reply(exchange, 200, connector(path[2]).toString());
		} else {
			reply(exchange, 404, new JSONObject().put("error_code", 404).put("message", "Connector not found").toString());
		}
	}

	private JSONObject connector(final String name) {
		return new JSONObject().put("name", name).put("config", connectors.get(name)).put("tasks", new JSONArray());
	}

	static void reply(final HttpExchange exchange, final int status, final String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
