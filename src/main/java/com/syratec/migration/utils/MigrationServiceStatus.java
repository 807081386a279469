package com.syratec.migration.utils;

/** Status codes set for the migration tenant definition table. **/
public enum MigrationServiceStatus {

  /**
   * Appending new codes keeps the ordinals of existing ones unchanged.
   */
  STATUS_OK,
  STATUS_TASK_NOT_FOUND,
  TASK_NOT_DEPLOYED,
  TENANT_NOT_FOUND,
  INVALID_BIN_LOG_COORDINATE,
  TENANT_BEING_MIGRATED,
  TENANT_NOT_BEING_MIGRATED,
  TENANT_MIGRATED,
  MIGRATION_FAILED

}
