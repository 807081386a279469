package com.syratec.db.config;

import com.syratec.db.interfaces.DatasourceType;
import com.syratec.db.model.DBHostInfo;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the maker's datasource registry (not available here): the only datasource is the
 * main one, whose host and port are read from the primary JDBC URL.
 */
public class DatasourcesConfiguration {

  @Autowired
  private DBAccessConfig dbAccessConfig;

  public DBHostInfo getHostInfo(final DatasourceType type) {
    URI uri = URI.create(dbAccessConfig.getPrimaryUrl().substring("jdbc:".length()));
    return new DBHostInfo(uri.getHost(), uri.getPort());
  }
}
