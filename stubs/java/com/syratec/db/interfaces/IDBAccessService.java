package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

/**
 * Stand-in for the maker's database access service (not available here). Each dao holds one
 * connection until it is closed.
 */
public interface IDBAccessService {

  F9JdbcDao getSccMainDao(long tenantId, DBConnType connType);

  F9JdbcDao getSccCustomerClusterDao(long serverClusterId);
}
