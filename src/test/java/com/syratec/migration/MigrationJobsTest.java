package com.syratec.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syratec.migration.service.RestClient;
import com.syratec.migration.service.WorkerService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.ServiceStatus;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

/** Deploy and tenant migration, and the copy rules they rest on. */
class MigrationJobsTest extends ServiceTestBase {

	/**
	 * Autowired so that a test can swap its password field by reflection and make the schema
	 * service refuse.
	 */
	@Autowired
	private RestClient restClient;

	@Value("${app.services.migration.kafka_connect.uri}")
	private String kafkaConnectUri;

	@Test
	void deployPutsTheConnectorOnKafkaConnect() {
		long taskId = createTask(1L, 2L);
		assertEquals("true", post("/tasks/" + taskId + ":deploy").getBody());
		String connector = "scc-connector-" + taskId;
		JSONObject config = new JSONObject(new TestRestTemplate().getForObject(kafkaConnectUri + "/connectors/" + connector,
				String.class)).getJSONObject("config");
		// The connector carries the task's tenants as a comma-and-space list, and reuses the task
		// id as both the route task id and the database server id.
		assertEquals("1, 2", config.getString("transforms.route.tenantIds"));
		assertEquals(taskId, config.getLong("transforms.route.taskId"));
		assertEquals(taskId, config.getLong("database.server.id"));
		assertEquals("migration", config.getString("database.password"));
		assertEquals("false", post("/tasks/" + (taskId + 1) + ":deploy").getBody());
	}

	@Test
	void migrateCopiesOnlyTheTenantsRowsAndStartsItsConsumer() {
		long taskId = startStreaming(1L);
		for (String table : List.of("author", "socialitems", "comments", "secret_vault", "data_key", "domain_settings",
				"tenants_socialitems_timestamps")) {
			// backupRows reads the tenant's rows from the source schema SCIM, and the copy in
			// SCIM_1 must match it row for row, both sorted by the first column.
			assertEquals(backupRows(table, 1), jdbc.queryForList("SELECT * FROM SCIM_1." + table + " ORDER BY 1"), table);
		}
		assertEquals(7, jdbc.queryForObject("SELECT COUNT(*) FROM migration_tables WHERE tenant_id = 1", Integer.class));
		Map<String, Object> row = tenantRow(1);
		assertNotNull(row.get("migration_schema_created"));
		assertNotNull(row.get("migration_backup_copied"));
		assertNotNull(row.get("migration_streaming_started"));
		// The tenant's consumer is a Camel route named after the tenant, reading topic
		// Task.{taskId}.Tenant.{tenantId}, the same name that publish writes to.
		assertEquals(ServiceStatus.Started, camelContext.getRouteController().getRouteStatus("tenant-route-id-1"));
		assertEquals("kafka://Task." + taskId + ".Tenant.1",
				camelContext.getRoute("tenant-route-id-1").getEndpoint().getEndpointBaseUri());
	}

	@Test
	void migrateRefusesWhatItCannotStart() throws Exception {
		long taskId = createTask(1L);
		String migrate = "/tasks/" + taskId + "/tenants/1:migrate";
		// Before deploy the tenant cannot start, so the answer is 412. Unknown tasks and tenants
		// outside the task give 400 below.
		assertEquals(412, post(migrate).getStatusCodeValue());
		deploy(taskId);
		assertEquals(400, post("/tasks/" + (taskId + 1) + "/tenants/1:migrate").getStatusCodeValue());
		assertEquals(400, post("/tasks/" + taskId + "/tenants/2:migrate").getStatusCodeValue());
		// Removing the source's binlog coordinate makes migrate answer 412 again. Reloading the
		// sample data restores it, and migrate then succeeds.
		jdbc.update("DELETE FROM SCIM.bin_log_coordinate");
		assertEquals(412, post(migrate).getStatusCodeValue());
		HOSTS.loadSampleData();
		assertEquals(200, post(migrate).getStatusCodeValue());
		// A second migrate while the first is still running is refused with 412 and a message
		// about the running migration.
		ResponseEntity<String> again = post(migrate);
		assertEquals(412, again.getStatusCodeValue());
		assertTrue(again.getBody().contains("currently being migrated"), again.getBody());
		awaitStatus(1, STREAMING);
	}

	@Test
	void schemaServiceRefusalPausesTheTenantAndMigrateResumesIt() {
		long taskId = createTask(2L);
		deploy(taskId);
		String migrate = "/tasks/" + taskId + "/tenants/2:migrate";
		ReflectionTestUtils.setField(restClient, "password", "wrong");
		try {
			post(migrate);
			awaitStatus(2, "Invalid credentials");
		} finally {
			ReflectionTestUtils.setField(restClient, "password", "social-admin-secret");
		}
		assertEquals(false, migrationService.isTenantActive(2));

		// Migrate on a paused tenant answers Migration resumed and completes the copy.
		JSONObject resumed = new JSONObject(post(migrate).getBody());
		assertEquals("Migration resumed", resumed.getString("status"));
		awaitStatus(2, STREAMING);
		assertEquals(backupRows("author", 2), jdbc.queryForList("SELECT * FROM SCIM_2.author ORDER BY 1"));
	}

	@Test
	void restartMigratesAfreshAfterASwitchOver() throws Exception {
		long taskId = startStreaming(1L);
		Object started = tenantRow(1).get("migration_started");
		assertEquals(200, post("/tasks/" + taskId + "/tenants/1:stop-migration").getStatusCodeValue());
		jdbc.update("DELETE FROM SCIM_1.comments");
		publish(taskId, 1, event("c", "comments", "mysql-bin.000003", 5000, null,
				new JSONObject().put("id", 103).put("tenant_id", 1).put("socialitem_id", "1f2e3d4c5b6a79880a1b2c3d4e5f6a7b")));
		// Over a second passes, so a new migration_started can differ from the kept value even if
		// the column holds whole seconds.
		Thread.sleep(1100);

		assertEquals(200, post("/tasks/" + taskId + "/tenants/1:restart-migration").getStatusCodeValue());
		await(() -> !started.equals(tenantRow(1).get("migration_started")) && STREAMING.equals(tenantRow(1).get("status")));
		// There are 3 rows: the two sample comments of tenant 1, copied again, plus comment 103
		// from the topic, which lies after the backup coordinate.
		await(() -> jdbc.queryForObject("SELECT COUNT(*) FROM SCIM_1.comments", Integer.class) == 3);
		assertEquals(null, tenantRow(1).get("migration_streaming_stopped"));
		assertEquals(400, post("/tasks/" + (taskId + 1) + "/tenants/1:restart-migration").getStatusCodeValue());
	}

	@Test
	void migrateTaskStartsEveryTenant() {
		long taskId = createTask(1L, 2L, 3L);
		assertEquals("false", post("/tasks/" + taskId + ":migrate").getBody());
		deploy(taskId);
		assertEquals("true", post("/tasks/" + taskId + ":migrate").getBody());
		for (long tenantId = 1; tenantId <= 3; tenantId++) {
			awaitStatus(tenantId, STREAMING);
			assertTrue(migrationService.isTenantActive(tenantId));
		}
	}

	@Test
	void referencedTablesAreCopiedFirst() {
		startStreaming(1L);
		// migration_tables ids follow copy order, so the index checks show that tables referenced
		// by foreign keys are copied first.
		List<String> order = jdbc.queryForList("SELECT table_name FROM migration_tables WHERE tenant_id = 1 ORDER BY id",
				String.class);
		assertTrue(order.indexOf("author") < order.indexOf("socialitems"), order.toString());
		assertTrue(order.indexOf("socialitems") < order.indexOf("comments"), order.toString());
	}

	@Test
	void resumedCopySkipsTablesAlreadyCopied() {
		long taskId = startStreaming(1L);
		// Mimics a copy interrupted after author and socialitems. The tenant is paused, the backup
		// flag is cleared, and comments is left with no record and no rows.
		migrationService.pauseTenantMigration(1, "paused by test");
		jdbc.update("UPDATE migration_tenants SET migration_backup_copied = NULL WHERE tenant_id = 1");
		jdbc.update("DELETE FROM migration_tables WHERE tenant_id = 1 AND table_name = 'comments'");
		jdbc.update("DELETE FROM SCIM_1.comments");
		jdbc.update("INSERT INTO SCIM_1.author (id, tenantid, name) VALUES ('ffffffffffffffffffffffffffffffff', 1, 'Kept')");
		// A reference cycle, author <-> socialitems, leaves the order as it stands
		jdbc.execute("ALTER TABLE SCIM_1.author ADD COLUMN pinned CHAR(32), ADD FOREIGN KEY (pinned) REFERENCES SCIM_1.socialitems (id)");

		assertEquals(200, post("/tasks/" + taskId + "/tenants/1:migrate").getStatusCodeValue());
		awaitStatus(1, STREAMING);
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM SCIM_1.comments", Integer.class));
		// 2 comments are recopied from the backup. The 3 authors are the two from the first copy
		// plus Kept, so author was skipped.
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM SCIM_1.author", Integer.class));
		assertNotNull(tenantRow(1).get("migration_backup_copied"));
	}

	@Test
	void workersEndWhenTheServiceCloses() throws Exception {
		AtomicReference<Thread> worker = new AtomicReference<>();
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WorkerService.class)) {
			// get() waits until the task has run on a worker thread; closing the context at the
			// end of the try must then let that thread end within the 5 s join.
			context.getBean(WorkerService.class).run(() -> worker.set(Thread.currentThread())).get();
		}
		worker.get().join(5000);
		assertFalse(worker.get().isAlive());
	}

	private List<Map<String, Object>> backupRows(final String table, final long tenantId) {
		// Picks the tenant column for each table. Tables not in the map, such as domain_settings,
		// are filtered on id; for example, data_key with tenant 1 reads WHERE domain_fk = 1.
		String column = Map.of("author", "tenantid", "socialitems", "tenantid", "comments", "tenant_id", "secret_vault",
				"tenant_id", "data_key", "domain_fk").getOrDefault(table, "id");
		return jdbc.queryForList("SELECT * FROM SCIM." + table + " WHERE " + column + " = ? ORDER BY 1", tenantId);
	}
}
