#!/usr/bin/env bash
# Sets up the database of imagemedical on this machine: installs MariaDB from Debian where it is missing,
# starts it where it is not running, creates the database "imagemedical" and a password-less account for
# $USER on localhost, loads the metadata tables (sql/metadata.sql) and creates or upgrades every data table from
# them with cases.SqlTables (building the classes first if they are not built yet).
# Run it from the checkout's root:  bin/setup-db.sh
set -euo pipefail
cd "$(dirname "$0")/.."
DBUSER=${USER:-$(id -un)}
DBNAME=imagemedical

as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  as_root apt-get update -qq
  as_root env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! as_root mysqladmin ping >/dev/null 2>&1; then
  as_root service mariadb start >/dev/null 2>&1 || true
  for _ in $(seq 1 30); do
    as_root mysqladmin ping >/dev/null 2>&1 && break
    sleep 1
  done
  as_root mysqladmin ping >/dev/null
fi

as_root mysql <<SQL
CREATE DATABASE IF NOT EXISTS $DBNAME;
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost';
CREATE USER IF NOT EXISTS '$DBUSER'@'127.0.0.1';
ALTER USER '$DBUSER'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('');
ALTER USER '$DBUSER'@'127.0.0.1' IDENTIFIED BY '';
GRANT ALL PRIVILEGES ON $DBNAME.* TO '$DBUSER'@'localhost';
GRANT ALL PRIVILEGES ON $DBNAME.* TO '$DBUSER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

mysql -h 127.0.0.1 -u "$DBUSER" $DBNAME < sql/metadata.sql
[ -f target/classes/cases/SqlTables.class ] && [ -d target/lib ] || mvn -B -q -DskipTests package
java -cp 'target/classes:target/lib/*' cases.SqlTables
echo "database $DBNAME ready for $DBUSER"
