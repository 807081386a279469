package com.syratec.db.model;

/**
 * Stand-in for the maker's database host model (not available here).
 */
public class DBHostInfo {

  private final String dbHostName;
  private final int port;

  public DBHostInfo(final String dbHostName, final int port) {
    this.dbHostName = dbHostName;
    this.port = port;
  }

  public String getDbHostName() {
    return dbHostName;
  }

  public int getPort() {
    return port;
  }
}
