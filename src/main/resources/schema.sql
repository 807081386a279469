-- The service's own tables in the main database
CREATE TABLE IF NOT EXISTS migration_tasks (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  server_cluster_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS migration_tenants (
  tenant_id BIGINT NOT NULL PRIMARY KEY,
  task_id BIGINT NOT NULL,
  modification_time TIMESTAMP(3) NULL DEFAULT NULL,
  migration_started DATETIME NULL,
  migration_schema_created DATETIME NULL,
  migration_backup_copied DATETIME NULL,
  migration_streaming_started DATETIME NULL,
  migration_streaming_stopped DATETIME NULL,
  status VARCHAR(127)
);

CREATE TABLE IF NOT EXISTS migration_tables (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  task_id BIGINT NOT NULL,
  table_name VARCHAR(64) NOT NULL
);
