/*
 * Mutable holder of an int cluster id and a list of tenant ids. The list is kept by reference and
 * is null until it is set.
 */
package com.syratec.migration.model;

import java.util.List;

public class MigrationTaskRequest {

	private int   serverClusterId;
	private List<Long> tenantIds;

	public int getServerClusterId() {
		return serverClusterId;
	}

	public List<Long> getTenantIds() {
		return tenantIds;
	}

	public void setServerClusterId(final int serverClusterId) {
		this.serverClusterId = serverClusterId;
	}

	public void setTenantIds(final List<Long> tenantIds) {
		this.tenantIds = tenantIds;
	}
}
