#!/usr/bin/env bash
# Makes this machine's MariaDB answer and creates the database user that application.properties names.
# Run as root (or with sudo).
set -euo pipefail
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
  for _ in $(seq 1 60); do
    mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
mariadb -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'migration'@'localhost' IDENTIFIED BY 'migration';
CREATE USER IF NOT EXISTS 'migration'@'%' IDENTIFIED BY 'migration';
GRANT ALL PRIVILEGES ON *.* TO 'migration'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'migration'@'%';
SQL
