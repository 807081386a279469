/*
 * Mutable holder that joins one task id with a list of tenant ids and a list of server
 * descriptions.
 */
package com.syratec.migration.model;

import java.util.List;

public class MigrationTaskDetail {

	private long                taskId;
	/**
	 * Both lists are kept by reference, so a caller that changes a list after setting it changes
	 * this object too. Both stay null until they are set.
	 */
	private List<Long>          tenantIds;
	private List<CustomerDBServer> customerDBServers;

	public long getTaskId() {
		return taskId;
	}

	public List<Long> getTenantIds() {
		return tenantIds;
	}

	public List<CustomerDBServer> getCustomerDBServers() {
		return customerDBServers;
	}

	public void setTaskId(final long taskId) {
		this.taskId = taskId;
	}

	public void setTenantIds(final List<Long> tenantIds) {
		this.tenantIds = tenantIds;
	}

	public void setCustomerDBServers(final List<CustomerDBServer> customerDBServers) {
		this.customerDBServers = customerDBServers;
	}
}
