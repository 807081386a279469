-- Stand-in for the restored backup's rows (run in schema SCIM after tenant-schema.sql): tenants 1
-- and 2 with rows in every tenant table, and the binlog coordinate the backup was taken at.
CREATE TABLE bin_log_coordinate (
  filename VARCHAR(64) NOT NULL,
  position BIGINT NOT NULL
);
INSERT INTO bin_log_coordinate (filename, position) VALUES ('mysql-bin.000003', 4000);

INSERT INTO author (id, tenantid, name) VALUES
  ('0a4f2c9e5b7d41e3a1c2d3e4f5a6b7c8', 1, 'Ada'),
  ('e91b7d3c2a5f4e6d8c7b6a5f4e3d2c1b', 1, 'Bea'),
  ('5c3d2e1f0a9b8c7d6e5f4a3b2c1d0e9f', 2, 'Cyd');

INSERT INTO socialitems (id, tenantid, author_id, title, published, publish_time, updated) VALUES
  ('1f2e3d4c5b6a79880a1b2c3d4e5f6a7b', 1, '0a4f2c9e5b7d41e3a1c2d3e4f5a6b7c8', 'Hello', '2024-03-01', '09:30:00', '2024-03-01 09:30:00.000'),
  ('b7a6f5e4d3c2b1a09f8e7d6c5b4a3928', 1, 'e91b7d3c2a5f4e6d8c7b6a5f4e3d2c1b', 'Spring', '2024-03-20', '12:00:00', NULL),
  ('9d8c7b6a5f4e3d2c1b0a9f8e7d6c5b4a', 2, '5c3d2e1f0a9b8c7d6e5f4a3b2c1d0e9f', 'Other tenant', '2024-04-02', NULL, NULL);

INSERT INTO comments (id, tenant_id, socialitem_id, body) VALUES
  (101, 1, '1f2e3d4c5b6a79880a1b2c3d4e5f6a7b', 'First'),
  (102, 1, 'b7a6f5e4d3c2b1a09f8e7d6c5b4a3928', 'Second'),
  (201, 2, '9d8c7b6a5f4e3d2c1b0a9f8e7d6c5b4a', 'Elsewhere');

INSERT INTO secret_vault (id, tenant_id, secret) VALUES (11, 1, 'one'), (21, 2, 'two');
INSERT INTO data_key (domain_fk, key_value) VALUES (1, 'key-1'), (2, 'key-2');
INSERT INTO domain_settings (id, settings) VALUES (1, 'settings-1'), (2, 'settings-2');
INSERT INTO tenants_socialitems_timestamps (id, last_update) VALUES (1, '2024-04-01 00:00:00'), (2, '2024-04-02 00:00:00');
