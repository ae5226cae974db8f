#!/usr/bin/env bash
# Makes sure MariaDB answers on 127.0.0.1:3306 with lower_case_table_names=1 and IGNORE_SPACE
# (the given SQL needs both), then creates the database "mts", its user and the schema.
set -eu
cd "$(dirname "$0")"
OPTS="--lower-case-table-names=1 --sql-mode=IGNORE_SPACE,STRICT_TRANS_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION"
q() { mysql -uroot -h127.0.0.1 -P3306 -N -e "$1"; }
start() {
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- $OPTS
  for i in $(seq 1 60); do q "SELECT 1" >/dev/null 2>&1 && return 0; sleep 1; done
  echo "MariaDB did not start" >&2; exit 1
}
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
q "SELECT 1" >/dev/null 2>&1 || start
if [ "$(q 'SELECT @@lower_case_table_names')" != "1" ] || ! q "SELECT @@sql_mode" | grep -q IGNORE_SPACE; then
  mysqladmin -uroot -h127.0.0.1 shutdown
  for i in $(seq 1 60); do pgrep -x mariadbd >/dev/null || break; sleep 1; done
  start
fi
q "DROP DATABASE IF EXISTS mts; CREATE DATABASE mts CHARACTER SET utf8mb4;
   CREATE USER IF NOT EXISTS 'mts'@'localhost' IDENTIFIED BY 'mts';
   CREATE USER IF NOT EXISTS 'mts'@'127.0.0.1' IDENTIFIED BY 'mts';
   GRANT ALL ON mts.* TO 'mts'@'localhost'; GRANT ALL ON mts.* TO 'mts'@'127.0.0.1'; FLUSH PRIVILEGES;"
mysql -uroot -h127.0.0.1 mts < schema.sql
mysql -uroot -h127.0.0.1 < fax.sql
echo "MariaDB ready: database mts"
