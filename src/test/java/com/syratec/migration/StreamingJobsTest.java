/*
 * Each test brings tenant 1 (or tenants 1 and 2) to streaming and publishes change events shaped
 * like the connector's to the tenant topic. It then polls SCIM_1 or the migration tables, because
 * the service applies events on its own consumer. Together the tests fix which events are applied
 * or skipped, how values are typed, how a failed write pauses the tenant, what the status endpoint
 * reports, what stop switches over, and which tenants the heartbeat touches.
 */
package com.syratec.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** Change streaming, tenant status, switch-over and heartbeat. */
class StreamingJobsTest extends ServiceTestBase {

	/**
	 * The binlog file of the sample backup coordinate. Position 4000 in it is at the backup and is
	 * skipped, while 5000 is applied.
	 */
	private static final String BINLOG = "mysql-bin.000003";

	/**
	 * The socialitem that every row built by comment points at.
	 */
	private static final String ITEM = "1f2e3d4c5b6a79880a1b2c3d4e5f6a7b";

	@Test
	void changeEventsAreApplied() throws Exception {
		long taskId = startStreaming(1L);
		publish(taskId, 1, event("c", "comments", BINLOG, 5000, null, comment(103, "New")));
		publish(taskId, 1, event("u", "comments", BINLOG, 5001, null, comment(101, "Edited")));
		// A delete names its row in before; the update on 101 carries the whole row in after.
		publish(taskId, 1, event("d", "comments", BINLOG, 5002, comment(102, "Second"), null));
		publish(taskId, 1, event("u", "secret_vault", BINLOG, 5003, null,
				new JSONObject().put("id", 12).put("tenant_id", 1).put("secret", "added")));
		// The secret_vault event is published last, so once it shows, the earlier comment events
		// have been applied too.
		await(() -> jdbc.queryForList("SELECT secret FROM SCIM_1.secret_vault WHERE id = 12", String.class).contains("added"));
		assertEquals(List.of("101:Edited", "103:New"), comments());
	}

	@Test
	void eventsOutsideTheStreamAreIgnored() throws Exception {
		long taskId = startStreaming(1L);
		publish(taskId, 1, event("c", "comments", BINLOG, 4000, null, comment(104, "At the backup")));
		publish(taskId, 1, event("c", "comments", "mysql-bin.000002", 9000, null, comment(105, "Before the backup")));
		publish(taskId, 1, event("c", "comments", "mysql-bin.000004", 10, null, comment(106, "Next file")));
		// Same file and position as 106 but with source.row 1, so it counts as later and is
		// applied. 107, at the same spot without row, is a replay and is skipped.
		JSONObject sameStatement = event("c", "comments", "mysql-bin.000004", 10, null, comment(111, "Same statement"));
		sameStatement.getJSONObject("payload").getJSONObject("source").put("row", 1);
		publish(taskId, 1, sameStatement);
		publish(taskId, 1, event("c", "comments", "mysql-bin.000004", 10, null, comment(107, "Replay")));
		// Skipped: BINLOG:9000 is after the backup but before the last change applied from
		// mysql-bin.000004.
		publish(taskId, 1, event("c", "comments", BINLOG, 9000, null, comment(108, "Before the last change")));
		// A table the tenant does not copy is skipped, even at a newer position.
		publish(taskId, 1, event("c", "other_table", "mysql-bin.000004", 20, null, comment(109, "Foreign table")));
		publish(taskId, 1, event("c", "comments", "mysql-bin.000004", 30, null, comment(110, "Last")));
		await(() -> comments().contains("110:Last"));
		assertEquals(List.of("101:First", "102:Second", "106:Next file", "110:Last", "111:Same statement"), comments());
		// Skipped events leave the tenant active.
		assertTrue(migrationService.isTenantActive(1));
	}

	@Test
	void failedWritePausesTheTenant() throws Exception {
		long taskId = startStreaming(1L);
		// The extra column makes the insert fail. The status names the table and file:position,
		// the tenant is paused, and its route goes away.
		publish(taskId, 1, event("c", "comments", BINLOG, 5000, null, comment(103, "New").put("missing_column", 1)));
		awaitStatus(1, "Insert record failed for table[comments] binlog[mysql-bin.000003:5000]");
		assertFalse(migrationService.isTenantActive(1));
		await(() -> camelContext.getRoute("tenant-route-id-1") == null);
	}

	@Test
	void typedColumnsAreConverted() throws Exception {
		long taskId = startStreaming(1L);
		// published is days since 1970 and publish_time is microseconds since midnight:
		// 49,530,000,000 µs is 49,530 s, which is 13:45:30. The zoned timestamp string is stored
		// as 11:45:30.250, the same clock time as in the event.
		JSONObject item = new JSONObject().put("id", "c0ffee00c0ffee00c0ffee00c0ffee00").put("tenantid", 1)
				.put("author_id", "0a4f2c9e5b7d41e3a1c2d3e4f5a6b7c8").put("title", "Typed")
				.put("published", LocalDate.of(2024, 5, 17).toEpochDay()).put("publish_time", 49_530_000_000L)
				.put("updated", "2024-05-17T11:45:30.250Z");
		publish(taskId, 1, event("c", "socialitems", BINLOG, 5000, null, item, "published", "io.debezium.time.Date",
				"publish_time", "io.debezium.time.MicroTime", "updated", "io.debezium.time.ZonedTimestamp"));
		String query = "SELECT CONCAT_WS('|', published, publish_time, updated) FROM SCIM_1.socialitems WHERE title = 'Typed'";
		await(() -> !jdbc.queryForList(query, String.class).isEmpty());
		assertEquals("2024-05-17|13:45:30|2024-05-17 11:45:30.250", jdbc.queryForObject(query, String.class));
	}

	@Test
	void updateSetsValuesWherePrimaryKeyMatches() throws Exception {
		long taskId = startStreaming(1L);
		publish(taskId, 1, event("u", "comments", BINLOG, 5000, null, comment(102, "Changed").put("tenant_id", 1)));
		await(() -> comments().contains("102:Changed"));
		assertEquals(List.of("101:First", "102:Changed"), comments());

		// Without id the update cannot find its row, so the tenant gets the error status and the
		// table stays unchanged.
		publish(taskId, 1, event("u", "comments", BINLOG, 5001, null, new JSONObject().put("body", "No key")));
		awaitStatus(1, "Update record does not contain all primary keys for table[comments] binlog[mysql-bin.000003:5001]");
		assertEquals(List.of("101:First", "102:Changed"), comments());
	}

	@Test
	void tenantStatusWhileStreamingAndWhenPaused() throws Exception {
		long taskId = startStreaming(1L);
		// A replicated migration_tenants row whose modification_time is 5 s in the past makes the
		// reported delay at least 5000 ms.
		publish(taskId, 1, event("u", "migration_tenants", BINLOG, 5000, null,
				new JSONObject().put("tenant_id", 1).put("modification_time", Instant.now().minusSeconds(5).toString())));
		publish(taskId, 1, event("c", "comments", BINLOG, 5001, null, comment(103, "New")));
		await(() -> comments().contains("103:New"));
		JSONObject status = tenantStatus(taskId, 1);
		assertTrue(status.getBoolean("active"));
		assertEquals(STREAMING, status.getString("status"));
		long delay = status.getLong("delayInMilliSeconds");
		assertTrue(delay >= 5000 && delay < 60_000, "delay " + delay);
		assertTrue(status.getLong("lastChangeInSeconds") < 60);
		assertFalse(status.isNull("streamingStarted"));

		publish(taskId, 1, event("c", "comments", BINLOG, 5002, null, comment(104, "x").put("missing_column", 1)));
		await(() -> !migrationService.isTenantActive(1));
		status = tenantStatus(taskId, 1);
		assertFalse(status.getBoolean("active"));
		// Once the tenant is paused, delay and time since the last change report Long.MAX_VALUE,
		// and the status text gains the suspended suffix.
		assertEquals(Long.MAX_VALUE, status.getLong("delayInMilliSeconds"));
		assertEquals(Long.MAX_VALUE, status.getLong("lastChangeInSeconds"));
		assertTrue(status.getString("status").endsWith(", migration suspended."), status.getString("status"));
	}

	@Test
	void stopSwitchesTheTenantOver() {
		long taskId = startStreaming(1L);
		String tenant = "/tasks/" + taskId + "/tenants/1";
		ResponseEntity<String> stopped = post(tenant + ":stop-migration");
		assertEquals(200, stopped.getStatusCodeValue());
		// Stop points the tenant's connection at SCIM_1 on cluster 1, marks its target schema
		// version latest, stamps streaming_stopped and removes the route.
		assertEquals("Migration Stopped by user, migration suspended.", new JSONObject(stopped.getBody()).getString("status"));
		assertEquals("1|SCIM_1", jdbc.queryForObject(
				"SELECT CONCAT(server_cluster_id, '|', `schema`) FROM tenants_db_connections WHERE tenant_id = 1", String.class));
		assertEquals("latest", jdbc.queryForObject("SELECT targetSchemaVersion FROM tenants WHERE id = 1", String.class));
		assertNotNull(tenantRow(1).get("migration_streaming_stopped"));
		assertNull(camelContext.getRoute("tenant-route-id-1"));

		// A stopped tenant refuses both a second stop and a new migrate with 412.
		assertEquals(412, post(tenant + ":stop-migration").getStatusCodeValue());
		ResponseEntity<String> migrate = post(tenant + ":migrate");
		assertEquals(412, migrate.getStatusCodeValue());
		assertTrue(migrate.getBody().contains("already migrated"), migrate.getBody());
	}

	@Test
	void heartbeatRefreshesActiveTenantsOnly() throws Exception {
		long taskId = createTask(1L, 2L);
		deploy(taskId);
		post("/tasks/" + taskId + ":migrate");
		awaitStatus(1, STREAMING);
		awaitStatus(2, STREAMING);
		// With a heartbeat every 300 ms, tenant 1's modification_time must move on, while paused
		// tenant 2 stays the same over the next second.
		migrationService.pauseTenantMigration(2, "paused by test");
		Timestamp active = (Timestamp) tenantRow(1).get("modification_time");
		Timestamp paused = (Timestamp) tenantRow(2).get("modification_time");
		await(() -> ((Timestamp) tenantRow(1).get("modification_time")).after(active));
		Thread.sleep(1000);
		assertEquals(paused, tenantRow(2).get("modification_time"));
	}

	private static JSONObject comment(final long id, final String body) {
		return new JSONObject().put("id", id).put("tenant_id", 1).put("socialitem_id", ITEM).put("body", body);
	}

	private List<String> comments() {
		return jdbc.queryForList("SELECT CONCAT(id, ':', body) FROM SCIM_1.comments ORDER BY id", String.class);
	}

	private JSONObject tenantStatus(final long taskId, final long tenantId) {
		return new JSONObject(api().getForObject("/migration-service/tasks/" + taskId + "/tenants/" + tenantId, String.class));
	}
}
