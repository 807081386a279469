package com.syratec.db.config;

import org.springframework.beans.factory.annotation.Value;

/**
 * Stand-in for the maker's database settings (not available here): the primary (main) database is
 * the one Spring's datasource settings name; scc.db.data_center_id is this service's data center.
 */
public class DBAccessConfig {

  @Value("${spring.datasource.url}")
  private String primaryUrl;

  @Value("${spring.datasource.username}")
  private String primaryUser;

  @Value("${spring.datasource.password}")
  private String primaryPassword;

  @Value("${scc.db.data_center_id}")
  private long dataCenterId;

  public String getPrimaryUrl() {
    return primaryUrl;
  }

  public String getPrimaryUser() {
    return primaryUser;
  }

  public String getPrimaryPassword() {
    return primaryPassword;
  }

  public long getDataCenterId() {
    return dataCenterId;
  }
}
