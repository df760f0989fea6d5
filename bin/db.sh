#!/usr/bin/env bash
# Starts the MariaDB stand-in on 127.0.0.1:3307 when it is not answering, then loads the schema.
# Read committed, Oracle's default: a reader does not wait for rows another transaction holds.
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin:/usr/local/sbin"
DIR="${WB_DB_DIR:-/tmp/wb-mariadb}"
SOCK="$DIR/mysqld.sock"
USEROPT=()
[ "$(id -u)" = 0 ] && USEROPT=(--user=root)
answers() { mariadb-admin --no-defaults --protocol=tcp -h127.0.0.1 -P3307 -uroot ping >/dev/null 2>&1; }

if ! answers; then
	mkdir -p "$DIR"
	if [ ! -d "$DIR/mysql" ]; then
		mariadb-install-db --no-defaults "${USEROPT[@]}" --datadir="$DIR" \
			--auth-root-authentication-method=normal --skip-test-db >"$DIR/install.log" 2>&1 \
			|| { cat "$DIR/install.log" >&2; exit 1; }
	fi
	nohup mariadbd --no-defaults "${USEROPT[@]}" --datadir="$DIR" --lower-case-table-names=1 --port=3307 \
		--transaction-isolation=READ-COMMITTED \
		--bind-address=127.0.0.1 --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
		--log-error="$DIR/mysqld.err" >/dev/null 2>&1 &
	pid=$!
	for _ in $(seq 1 60); do
		answers && break
		kill -0 "$pid" 2>/dev/null || { tail -20 "$DIR/mysqld.err" >&2; exit 1; }
		sleep 1
	done
	answers || { echo "db.sh: MariaDB does not answer on 127.0.0.1:3307" >&2; exit 1; }
fi

mariadb --no-defaults --default-character-set=utf8mb4 -uroot --socket="$SOCK" < src/main/resources/db/schema.sql
echo "db.sh: schema loaded into MariaDB on 127.0.0.1:3307"
