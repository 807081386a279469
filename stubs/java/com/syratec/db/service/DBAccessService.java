package com.syratec.db.service;

import com.syratec.db.config.DBAccessConfig;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.model.DBHostInfo;
import com.syratec.db.util.DBConnType;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Stand-in for the maker's database access service (not available here). The main dao takes a
 * connection from the main datasource; a customer cluster dao opens one to the server that
 * db_servers lists for that cluster in the configured data center, with the primary credentials
 * and the primary URL's parameters.
 */
public class DBAccessService implements IDBAccessService {

  @Autowired
  private DataSource dataSource;

  @Autowired
  private DBAccessConfig dbAccessConfig;

  @Override
  public F9JdbcDao getSccMainDao(final long tenantId, final DBConnType connType) {
    return new F9JdbcDao(DataSourceUtils.getConnection(dataSource));
  }

  @Override
  public F9JdbcDao getSccCustomerClusterDao(final long serverClusterId) {
    DBHostInfo host;
    try (F9JdbcDao dao = getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
      host = dao.queryForObject("SELECT host, port FROM db_servers WHERE server_cluster_id = ? AND data_center_id = ?",
          new Object[] { serverClusterId, dbAccessConfig.getDataCenterId() },
          (rs, rowNum) -> new DBHostInfo(rs.getString("host"), rs.getInt("port")));
    }
    String url = dbAccessConfig.getPrimaryUrl().replaceFirst("//[^/?]*/[^?]*", "//" + host.getDbHostName() + ":" + host.getPort() + "/");
    return new F9JdbcDao(DataSourceUtils.getConnection(
        new DriverManagerDataSource(url, dbAccessConfig.getPrimaryUser(), dbAccessConfig.getPrimaryPassword())));
  }
}
