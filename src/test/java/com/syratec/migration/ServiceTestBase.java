/*
 * Boots the whole service on a random port, with its broker, Kafka Connect and social admin
 * addresses taken from hosts started in a static field. resetData runs before and after every
 * test: it pauses any active tenant and reloads the sample data, then clears the migration tables.
 * Subclasses call the REST API through post and api, which add the context path and Basic login.
 * They wait on database state with await, and feed change events to tenant topics with publish and
 * event.
 */
package com.syratec.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syratec.migration.service.MigrationService;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.LongStream;

import org.apache.camel.CamelContext;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.util.UriComponentsBuilder;

import stubs.StandInHosts;

/**
 * Runs the whole service against MariaDB, a real in-process Kafka broker and the stand-ins, which
 * start once for all test classes. Each test starts from the sample data with no task, and leaves it so.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "app.services.migration.heartbeat_rate_ms=300")
public abstract class ServiceTestBase {

	/**
	 * Static, so the hosts start when the class loads, before the property source below asks them
	 * for their ports.
	 */
	protected static final StandInHosts HOSTS = startHosts();

	/**
	 * The tenant status the service writes once a tenant's consumer runs; startStreaming and many
	 * tests wait for it.
	 */
	protected static final String STREAMING = "Start listening on tenant topic";

	/**
	 * Created on the first publish and kept open for all later tests.
	 */
	private static KafkaProducer<String, String> producer;

	@Autowired
	protected TestRestTemplate anonymous;

	@Autowired
	protected JdbcTemplate jdbc;

	@Autowired
	protected MigrationService migrationService;

	@Autowired
	protected CamelContext camelContext;

	@Value("${app.services.migration.auth.username}")
	private String username;

	@Value("${app.services.migration.auth.password}")
	private String password;

	private static StandInHosts startHosts() {
		try {
			// A static initializer cannot throw checked exceptions, so any failure is wrapped.
			return new StandInHosts(StandInHosts.settings(), 0, 0, 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void hosts(final DynamicPropertyRegistry registry) throws Exception {
		Properties settings = StandInHosts.settings();
		registry.add("app.services.migration.kafka.brokers", HOSTS.broker::getBrokersAsString);
		registry.add("app.services.migration.kafka_connect.uri", () -> UriComponentsBuilder
				.fromHttpUrl(settings.getProperty("app.services.migration.kafka_connect.uri"))
				.port(HOSTS.kafkaConnect.getPort()).toUriString());
		registry.add("app.services.migration.social_admin_rest.uri", () -> UriComponentsBuilder
				.fromHttpUrl(settings.getProperty("app.services.migration.social_admin_rest.uri"))
				.port(HOSTS.socialAdmin.getPort()).toUriString());
	}

	@BeforeEach
	@AfterEach
	void resetData() throws Exception {
		// Tenants 1 to 3 are the ones the tests use, and any left active is paused before the data
		// is replaced.
		LongStream.rangeClosed(1, 3).filter(migrationService::isTenantActive)
				.forEach(tenantId -> migrationService.pauseTenantMigration(tenantId, "test reset"));
		HOSTS.loadSampleData();
		jdbc.update("DELETE FROM migration_tables");
		jdbc.update("DELETE FROM migration_tenants");
		jdbc.update("DELETE FROM migration_tasks");
	}

	protected TestRestTemplate api() {
		return anonymous.withBasicAuth(username, password);
	}

	protected ResponseEntity<String> post(final String path) {
		// Every API path sits under /migration-service. The POST has no body, and the answer comes
		// back as text whatever its status.
		return api().postForEntity("/migration-service" + path, null, String.class);
	}

	protected long createTask(final Long... tenantIds) {
		ResponseEntity<String> response = api().postForEntity("/migration-service/tasks",
				Map.of("serverClusterId", 1, "tenantIds", List.of(tenantIds)), String.class);
		// Always on server cluster 1; the new task's id is read from the taskId field of the
		// answer.
		return new JSONObject(response.getBody()).getLong("taskId");
	}

	protected void deploy(final long taskId) {
		assertEquals("true", post("/tasks/" + taskId + ":deploy").getBody());
	}

	protected Map<String, Object> tenantRow(final long tenantId) {
		return jdbc.queryForMap("SELECT * FROM migration_tenants WHERE tenant_id = ?", tenantId);
	}

	/**
	 * Compares the status column with the exact text, polling through await.
	 */
	protected void awaitStatus(final long tenantId, final String status) {
		await(() -> status.equals(tenantRow(tenantId).get("status")));
	}

	/** Creates and deploys a task of one tenant and migrates it until its consumer runs. */
	protected long startStreaming(final long tenantId) {
		long taskId = createTask(tenantId);
		deploy(taskId);
		assertEquals(200, post("/tasks/" + taskId + "/tenants/" + tenantId + ":migrate").getStatusCodeValue());
		awaitStatus(tenantId, STREAMING);
		return taskId;
	}

	protected static void await(final BooleanSupplier condition) {
		// Polls every 100 ms for up to 60 s, and fails the test with an AssertionError once the
		// deadline passes.
		Instant deadline = Instant.now().plus(Duration.ofSeconds(60));
		while (!condition.getAsBoolean()) {
			if (Instant.now().isAfter(deadline)) {
				throw new AssertionError("condition not met within 60 s");
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Publishes a change event to the tenant topic, as the connector would. */
	protected static void publish(final long taskId, final long tenantId, final JSONObject event) throws Exception {
		if (producer == null) {
			Properties config = new Properties();
			config.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, HOSTS.broker.getBrokersAsString());
			producer = new KafkaProducer<>(config, new StringSerializer(), new StringSerializer());
		}
		// The topic name matches the one the tenant's route reads. get() blocks until the broker
		// has the record, so the test goes on only once the event is stored.
		producer.send(new ProducerRecord<>("Task." + taskId + ".Tenant." + tenantId, event.toString())).get();
	}

	/**
	 * A change event in the connector's envelope. columnTypes pairs column names with the logical
	 * type names of the "after" struct's fields, for typed columns.
	 */
	protected static JSONObject event(final String op, final String table, final String file, final long pos,
			final JSONObject before, final JSONObject after, final String... columnTypes) {
		JSONArray fields = new JSONArray();
		// Names and types come in pairs, so an odd count throws at columnTypes[i + 1]. For
		// example, published and io.debezium.time.Date give field published named
		// io.debezium.time.Date.
		for (int i = 0; i < columnTypes.length; i += 2) {
			fields.put(new JSONObject().put("field", columnTypes[i]).put("name", columnTypes[i + 1]));
		}
		JSONObject schema = new JSONObject().put("fields",
				new JSONArray().put(new JSONObject().put("field", "before")).put(new JSONObject().put("field", "after").put("fields", fields)));
		// JSONObject.NULL keeps a null before or after as an explicit JSON null, since putting a
		// Java null would drop the key.
		JSONObject payload = new JSONObject().put("op", op).put("before", before == null ? JSONObject.NULL : before)
				.put("after", after == null ? JSONObject.NULL : after)
				.put("source", new JSONObject().put("file", file).put("pos", pos).put("table", table));
		return new JSONObject().put("schema", schema).put("payload", payload);
	}
}
