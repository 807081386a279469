/*
 * Mutable per-tenant record holding two ids plus a delay and a last-change instant.
 */
package com.syratec.migration.model;

import java.time.Duration;
import java.time.Instant;

public class Tenant {

	private long       tenantId;
	private long       taskId;
	/**
	 * These two fields are volatile, so a value written on one thread is visible to readers on
	 * other threads. The two ids are plain fields and have no such guarantee.
	 */
	private volatile Duration delay;
	private volatile Instant  lastChangeDate;


	public long getTenantId() {
		return tenantId;
	}

	public long getTaskId() {
		return taskId;
	}

	public Duration getDelay() {
		return delay;
	}

	public Instant getLastChangeDate() {
		return lastChangeDate;
	}

	public void setTenantId(final long tenantId) {
		this.tenantId = tenantId;
	}

	public void setTaskId(final long taskId) {
		this.taskId = taskId;
	}

	public void setDelay(final Duration delay) {
		this.delay = delay;
	}

	public void setLastChangeDate(final Instant lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}
}
