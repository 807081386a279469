-- Stand-in for the platform's own tables in the main database (they belong to the surrounding
-- system, not to this service), with sample data: three tenants and one customer cluster whose
-- server is this machine's MariaDB. Also empties the restored backup schema SCIM.
DROP TABLE IF EXISTS tenants_db_connections;
DROP TABLE IF EXISTS db_servers;
DROP TABLE IF EXISTS tenants;

CREATE TABLE tenants (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  targetSchemaVersion VARCHAR(32)
);

CREATE TABLE db_servers (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  server_cluster_id INT NOT NULL,
  data_center_id INT NOT NULL,
  host VARCHAR(255) NOT NULL,
  port INT NOT NULL
);

CREATE TABLE tenants_db_connections (
  tenant_id BIGINT NOT NULL PRIMARY KEY,
  server_cluster_id BIGINT NOT NULL,
  `schema` VARCHAR(64) NOT NULL
);

INSERT INTO tenants (id, name, targetSchemaVersion) VALUES (1, 'Tenant one', '7.2'), (2, 'Tenant two', '7.2'), (3, 'Tenant three', '7.2');
INSERT INTO db_servers (server_cluster_id, data_center_id, host, port) VALUES (1, 1, '127.0.0.1', 3306);
INSERT INTO tenants_db_connections (tenant_id, server_cluster_id, `schema`) VALUES (1, 0, 'SCIM'), (2, 0, 'SCIM'), (3, 0, 'SCIM');

DROP DATABASE IF EXISTS SCIM;
CREATE DATABASE SCIM;
