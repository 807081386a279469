/*
 * Mutable status record for a tenant within a task. It holds a status string, two numeric timing
 * values, five stage timestamps and an active flag. There are only plain getters and setters. No
 * method checks that the timestamps are set in order or that they agree with the status string.
 */
package com.syratec.migration.model;

import java.sql.Timestamp;

public class TenantStatus {

	private long      tenantId;
	private long      taskId;
	private String    status;
	/**
	 * Both are primitive longs, so a value that was never set reads as 0 and cannot be told apart
	 * from a real zero.
	 */
	private long      delayInMilliSeconds;
	private long      lastChangeInSeconds;
	/**
	 * Each stage timestamp is null until its setter is called, so a null marks a stage with no
	 * recorded time. Timestamps are mutable and stored by reference, so a caller that changes one
	 * after setting it also changes the stored value.
	 */
	private Timestamp migrationStarted;
	private Timestamp schemaCreated;
	private Timestamp backupCopied;
	private Timestamp streamingStarted;
	private Timestamp migrationStopped;
	/**
	 * Reads false until setActive(true) is called.
	 */
	private boolean active;

	public long getTenantId() {
		return tenantId;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getStatus() {
		return status;
	}

	public long getDelayInMilliSeconds() {
		return delayInMilliSeconds;
	}

	public long getLastChangeInSeconds() {
		return lastChangeInSeconds;
	}

	public Timestamp getMigrationStarted() {
		return migrationStarted;
	}

	public Timestamp getSchemaCreated() {
		return schemaCreated;
	}

	public Timestamp getBackupCopied() {
		return backupCopied;
	}

	public Timestamp getStreamingStarted() {
		return streamingStarted;
	}

	public Timestamp getMigrationStopped() {
		return migrationStopped;
	}

	public boolean isActive() {
		return active;
	}

	public void setTenantId(final long tenantId) {
		this.tenantId = tenantId;
	}

	public void setTaskId(final long taskId) {
		this.taskId = taskId;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public void setDelayInMilliSeconds(final long delayInMilliSeconds) {
		this.delayInMilliSeconds = delayInMilliSeconds;
	}

	public void setLastChangeInSeconds(final long lastChangeInSeconds) {
		this.lastChangeInSeconds = lastChangeInSeconds;
	}

	public void setMigrationStarted(final Timestamp migrationStarted) {
		this.migrationStarted = migrationStarted;
	}

	public void setSchemaCreated(final Timestamp schemaCreated) {
		this.schemaCreated = schemaCreated;
	}

	public void setBackupCopied(final Timestamp backupCopied) {
		this.backupCopied = backupCopied;
	}

	public void setStreamingStarted(final Timestamp streamingStarted) {
		this.streamingStarted = streamingStarted;
	}

	public void setMigrationStopped(final Timestamp migrationStopped) {
		this.migrationStopped = migrationStopped;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}
}
