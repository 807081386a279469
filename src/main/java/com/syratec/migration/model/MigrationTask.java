/*
 * Mutable pair of a long id and an int cluster id, set through plain setters with no validation.
 */
package com.syratec.migration.model;

public class MigrationTask {

	private long id;
	private int  serverClusterId;

	public long getId() {
		return id;
	}

	public int getServerClusterId() {
		return serverClusterId;
	}


	public void setId(final long id) {
		this.id = id;
	}

	public void setServerClusterId(final int serverClusterId) {
		this.serverClusterId = serverClusterId;
	}
}
