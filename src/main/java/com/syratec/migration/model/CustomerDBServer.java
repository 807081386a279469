/*
 * Mutable value object describing one server by a data-center id, a cluster id, a host and a port.
 * The constructor sets all four fields at once, and each setter can change one of them afterwards.
 */
package com.syratec.migration.model;

public class CustomerDBServer {

	private long   dataCenterId;
	private long   serverClusterId;
	private String host;
	private int    port;

	public long getDataCenterId() {
		return dataCenterId;
	}

	public long getServerClusterId() {
		return serverClusterId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void setDataCenterId(final long dataCenterId) {
		this.dataCenterId = dataCenterId;
	}

	public void setServerClusterId(final long serverClusterId) {
		this.serverClusterId = serverClusterId;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	/**
	 * Nothing is checked here, so a null host or a port outside 0 to 65535 is stored exactly as
	 * given.
	 */
	public CustomerDBServer(final long dataCenterId,
							final long serverClusterId,
							final String host,
							final int port) {
		this.dataCenterId = dataCenterId;
		this.serverClusterId = serverClusterId;
		this.host = host;
		this.port = port;
	}

}
