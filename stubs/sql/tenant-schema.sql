-- Stand-in for the social platform's tenant tables (the surrounding system's schema). The restored
-- backup schema SCIM holds them for every tenant; the social admin stand-in creates SCIM_{tenantId}
-- from this file. Foreign keys: socialitems -> author, comments -> socialitems, socialitems -> itself
-- (shares), author -> countries (a list shared by all tenants, so not copied).
CREATE TABLE countries (
  code CHAR(2) NOT NULL PRIMARY KEY,
  name VARCHAR(64) NOT NULL
);

CREATE TABLE author (
  id CHAR(32) NOT NULL PRIMARY KEY,
  tenantid BIGINT NOT NULL,
  name VARCHAR(64) NOT NULL,
  country CHAR(2),
  FOREIGN KEY (country) REFERENCES countries (code)
);

CREATE TABLE socialitems (
  id CHAR(32) NOT NULL PRIMARY KEY,
  tenantid BIGINT NOT NULL,
  author_id CHAR(32) NOT NULL,
  title VARCHAR(128),
  published DATE,
  publish_time TIME,
  updated TIMESTAMP(3) NULL DEFAULT NULL,
  shared_from CHAR(32),
  FOREIGN KEY (author_id) REFERENCES author (id),
  FOREIGN KEY (shared_from) REFERENCES socialitems (id)
);

CREATE TABLE comments (
  id BIGINT NOT NULL PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  socialitem_id CHAR(32) NOT NULL,
  body VARCHAR(255),
  FOREIGN KEY (socialitem_id) REFERENCES socialitems (id)
);

CREATE TABLE secret_vault (
  id BIGINT NOT NULL PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  secret VARCHAR(255)
);

CREATE TABLE data_key (
  domain_fk BIGINT NOT NULL PRIMARY KEY,
  key_value VARCHAR(255)
);

CREATE TABLE domain_settings (
  id BIGINT NOT NULL PRIMARY KEY,
  settings VARCHAR(255)
);

CREATE TABLE tenants_socialitems_timestamps (
  id BIGINT NOT NULL PRIMARY KEY,
  last_update DATETIME
);
