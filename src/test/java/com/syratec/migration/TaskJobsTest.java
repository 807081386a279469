/*
 * Checks the login rules and the task endpoints by calling them through the test client and
 * reading the JSON answers. Each test sees only the tasks it creates, since the base class clears
 * them before and after.
 */
package com.syratec.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** Health, login and the task jobs. */
class TaskJobsTest extends ServiceTestBase {

	@Test
	void healthAnswersWithoutLogin() {
		// Uses the client without credentials, so health stays open to anonymous calls.
		ResponseEntity<String> health = anonymous.getForEntity("/actuator/health", String.class);
		assertEquals(200, health.getStatusCodeValue());
		assertEquals("UP", new JSONObject(health.getBody()).getString("status"));
	}

	@Test
	void loginIsCheckedOnEveryCall() {
		// Missing and wrong credentials both get 401, while the right pair from the settings gets
		// 200.
		assertEquals(401, anonymous.getForEntity("/migration-service/tasks", String.class).getStatusCodeValue());
		assertEquals(401, anonymous.withBasicAuth("migration", "wrong")
				.getForEntity("/migration-service/tasks", String.class).getStatusCodeValue());
		assertEquals(200, api().getForEntity("/migration-service/tasks", String.class).getStatusCodeValue());
	}

	@Test
	void createTaskReturnsItsTenantsAndServers() {
		// The answer echoes the tenant ids and lists cluster 1's database servers; the first
		// listens on 3306.
		ResponseEntity<String> created = api().postForEntity("/migration-service/tasks",
				Map.of("serverClusterId", 1, "tenantIds", new long[] { 1, 2 }), String.class);
		JSONObject task = new JSONObject(created.getBody());
		assertEquals("[1,2]", task.getJSONArray("tenantIds").toString());
		JSONObject server = task.getJSONArray("customerDBServers").getJSONObject(0);
		assertEquals(1, server.getInt("serverClusterId"));
		assertEquals(3306, server.getInt("port"));

		ResponseEntity<String> unknown = api().postForEntity("/migration-service/tasks",
				Map.of("serverClusterId", 9, "tenantIds", new long[] { 1 }), String.class);
		// An unknown cluster gives 400 with a message naming the cluster id.
		assertEquals(400, unknown.getStatusCodeValue());
		assertEquals("DB cluster serverId=9 not found", new JSONObject(unknown.getBody()).getString("message"));
	}

	@Test
	void listTasksShowsEveryTask() {
		long first = createTask(1L);
		long second = createTask(2L, 3L);
		JSONArray tasks = new JSONArray(api().getForObject("/migration-service/tasks", String.class));
		assertEquals(2, tasks.length());
		for (Object item : tasks) {
			JSONObject task = (JSONObject) item;
			// The test does not rely on the order of the list; each task is matched by its id.
			assertEquals(task.getLong("taskId") == first ? "[1]" : "[2,3]", task.getJSONArray("tenantIds").toString());
			assertEquals(1, task.getJSONArray("customerDBServers").length());
		}
		assertTrue(tasks.toString().contains("\"taskId\":" + second));
	}

	@Test
	void readTaskOrNotFound() {
		long taskId = createTask(2L);
		JSONObject task = new JSONObject(api().getForObject("/migration-service/tasks/" + taskId, String.class));
		assertEquals(taskId, task.getLong("taskId"));
		assertEquals("[2]", task.getJSONArray("tenantIds").toString());
		// taskId + 1 was never created, so reading it gives 404.
		assertEquals(404, api().getForEntity("/migration-service/tasks/" + (taskId + 1), String.class).getStatusCodeValue());
	}

	@Test
	void addTenantOnlyWhenItExists() {
		long taskId = createTask(1L);
		// Tenant 3 exists and is added. Tenant 7 does not, so PUT answers false and the task keeps
		// [1,3].
		assertEquals("true", exchange(HttpMethod.PUT, taskId, 3));
		assertEquals("false", exchange(HttpMethod.PUT, taskId, 7));
		JSONObject task = new JSONObject(api().getForObject("/migration-service/tasks/" + taskId, String.class));
		assertEquals("[1,3]", task.getJSONArray("tenantIds").toString());
	}

	@Test
	void removeTenantOnlyWhenInTheTask() {
		long taskId = createTask(1L, 2L);
		assertEquals("true", exchange(HttpMethod.DELETE, taskId, 2));
		// Removing tenant 2 a second time finds it gone, so the answer is false.
		assertEquals("false", exchange(HttpMethod.DELETE, taskId, 2));
		JSONObject task = new JSONObject(api().getForObject("/migration-service/tasks/" + taskId, String.class));
		assertEquals("[1]", task.getJSONArray("tenantIds").toString());
	}

	private String exchange(final HttpMethod method, final long taskId, final long tenantId) {
		// PUT or DELETE on the tenant path with no body; the text answer is true or false.
		return api().exchange("/migration-service/tasks/" + taskId + "/tenants/" + tenantId, method, null, String.class)
				.getBody();
	}
}
