/*
 * Maps each migration stage to a parameterized SQL update on the migration_tenants table, where
 * each stage row also stamps its own column with NOW(); callers fetch the text through getQuery
 * and bind the status first and the tenant ID second.
 */
package com.syratec.migration.utils;

public enum QueryStatement {

  MIGRATION_STARTED("UPDATE migration_tenants SET migration_started = NOW(), status = ? WHERE tenant_id = ?"),
  MIGRATION_SCHEMA_CREATED("UPDATE migration_tenants SET migration_schema_created = NOW(), status = ? WHERE tenant_id = ?"),
  MIGRATION_BACKUP_COPIED("UPDATE migration_tenants SET migration_backup_copied = NOW(), status = ? WHERE tenant_id = ?"),
  MIGRATION_STREAMING_STARTED("UPDATE migration_tenants SET migration_streaming_started = NOW(), status = ? WHERE tenant_id = ?"),
  MIGRATION_STREAMING_STOPPED("UPDATE migration_tenants SET migration_streaming_stopped = NOW(), status = ? WHERE tenant_id = ?"),
  /**
   * Changes only the status, leaving every stage timestamp column untouched.
   */
  MIGRATION_STATUS("UPDATE migration_tenants SET status = ? WHERE tenant_id = ?");

  private String query;

  QueryStatement(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

}
