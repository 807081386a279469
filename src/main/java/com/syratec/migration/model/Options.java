/*
 * Mutable bundle of per-tenant settings passed around as one object. CamelService.startConsumer
 * reads the tenant id from it, writes a route id back, and hands the same instance to
 * TenantRouteBuilder. Nothing here validates or copies the values, so every holder of the instance
 * sees every later setter call.
 */
package com.syratec.migration.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Options {

	private String                brokers;
	private MigrationTask         migrationTask;
	/**
	 * A primitive long, so a tenant id that was never set reads as 0 rather than null.
	 */
	private long                  tenantId;
	/**
	 * CamelService.startConsumer overwrites this with a name built from the tenant id; for
	 * example, tenant 42 gives tenant-route-id-42.
	 */
	private String                routeId;
	private List<String>          tableNames;
	private BinLogCoordinate      binLogCoordinate;
	/**
	 * Each string key maps to a set of strings. The map and its sets are held by reference, not
	 * copied.
	 */
	private Map<String, Set<String>> primaryKeys;
	private TenantStatus               tenantStatus;


	public String getBrokers() {
		return brokers;
	}

	public MigrationTask getMigrationTask() {
		return migrationTask;
	}

	public long getTenantId() {
		return tenantId;
	}

	public String getRouteId() {
		return routeId;
	}

	public List<String> getTableNames() {
		return tableNames;
	}

	public BinLogCoordinate getBinLogCoordinate() {
		return binLogCoordinate;
	}

	public Map<String, Set<String>> getPrimaryKeys() {
		return primaryKeys;
	}

	public TenantStatus getTenantStatus() {
		return tenantStatus;
	}


	public void setBrokers(final String brokers) {
		this.brokers = brokers;
	}

	public void setMigrationTask(final MigrationTask migrationTask) {
		this.migrationTask = migrationTask;
	}

	public void setTenantId(final long tenantId) {
		this.tenantId = tenantId;
	}

	public void setRouteId(final String routeId) {
		this.routeId = routeId;
	}

	public void setTableNames(final List<String> tableNames) {
		this.tableNames = tableNames;
	}

	public void setBinLogCoordinate(final BinLogCoordinate binLogCoordinate) {
		this.binLogCoordinate = binLogCoordinate;
	}

	public void setPrimaryKeys(final Map<String, Set<String>> primaryKeys) {
		this.primaryKeys = primaryKeys;
	}

	public void setTenantStatus(final TenantStatus tenantStatus) {
		this.tenantStatus = tenantStatus;
	}
}
