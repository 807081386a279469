/*
 * Checks method and path, then matches the Authorization header exactly against the Basic value
 * built in the constructor, then looks up the cluster in db_servers. Only then does it swap host,
 * port and database in the main JDBC URL for the first listed server and create the schema; an
 * exception in those steps answers 500.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Stand-in for the social admin REST service (not available here), on this machine's loopback.
 * POST /tenants/{tenantId}/create-schema with {"clusterId": n} and HTTP Basic creates schema
 * SCIM_{tenantId} on the server that db_servers lists for cluster n, from stubs/sql/tenant-schema.sql.
 * A refusal answers an error status with a JSON body carrying errorMsg.
 */
public class SocialAdminStandIn {

	private final HttpServer server;

	private final DriverManagerDataSource mainDatabase;

	private final String authorization;

	public SocialAdminStandIn(final int port, final DriverManagerDataSource mainDatabase, final String username,
			final String password) throws IOException {
		this.mainDatabase = mainDatabase;
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tenants", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(final HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!"POST".equals(exchange.getRequestMethod()) || path.length != 4 || !"create-schema".equals(path[3])) {
			KafkaConnectStandIn.reply(exchange, 404, new JSONObject().put("errorMsg", "Not found").toString());
			return;
		}
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			KafkaConnectStandIn.reply(exchange, 401, new JSONObject().put("errorMsg", "Invalid credentials").toString());
			return;
		}
		try {
			long tenantId = Long.parseLong(path[2]);
			int clusterId = new JSONObject(body).getInt("clusterId");
			List<String> servers = new JdbcTemplate(mainDatabase).query(
					"SELECT host, port FROM db_servers WHERE server_cluster_id = ?",
					(rs, rowNum) -> rs.getString("host") + ":" + rs.getInt("port"), clusterId);
			if (servers.isEmpty()) {
				KafkaConnectStandIn.reply(exchange, 404,
						new JSONObject().put("errorMsg", "Cluster " + clusterId + " not found").toString());
				return;
			}
			String schema = "SCIM_" + tenantId;
			String url = mainDatabase.getUrl().replaceFirst("//[^/?]*/[^?]*", "//" + servers.get(0) + "/");
			try (Connection connection = new DriverManagerDataSource(url, mainDatabase.getUsername(), mainDatabase.getPassword())
					.getConnection(); Statement statement = connection.createStatement()) {
				statement.execute("CREATE DATABASE " + schema);
				connection.setCatalog(schema);
				ScriptUtils.executeSqlScript(connection, new FileSystemResource("stubs/sql/tenant-schema.sql"));
			}
			KafkaConnectStandIn.reply(exchange, 200, new JSONObject().put("schema", schema).toString());
		} catch (Exception e) {
			KafkaConnectStandIn.reply(exchange, 500, new JSONObject().put("errorMsg", String.valueOf(e.getMessage())).toString());
		}
	}
}
