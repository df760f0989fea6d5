#!/usr/bin/env bash
# Starts the program: installs what is missing (bin/install.sh), builds the war, starts MariaDB
# with the schema when it does not answer on 127.0.0.1:3307 (a running database keeps its data),
# starts the stand-in servers (bin/servers.sh), then runs Tomcat 9 with the war at
# http://127.0.0.1:8080/wb/ in the foreground (Ctrl-C stops it).
#   bash bin/start.sh        foreground
#   bash bin/start.sh -b     background: output in target/start.log, returns once the program
#                            answers; stop it with: kill -- -<the pid it prints>
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin:/usr/local/sbin"
URL=http://127.0.0.1:8080/wb/
bash bin/install.sh

if [ "${1:-}" = "-b" ]; then
	mkdir -p target
	setsid nohup bash bin/start.sh >target/start.log 2>&1 </dev/null &
	pid=$!
	for _ in $(seq 1 300); do
		if grep -q "Started in " target/start.log 2>/dev/null && curl -s -o /dev/null "$URL"; then
			echo "start.sh: running at $URL (pid $pid, log target/start.log)"
			exit 0
		fi
		if ! kill -0 "$pid" 2>/dev/null || grep -q "startup failed" target/start.log; then
			kill -- -"$pid" 2>/dev/null || true
			grep -m1 -A20 "SEVERE" target/start.log >&2 || tail -30 target/start.log >&2
			exit 1
		fi
		sleep 2
	done
	echo "start.sh: no answer from $URL after 10 minutes; see target/start.log" >&2
	exit 1
fi

mvn -B -DskipTests package
if ! mariadb-admin --no-defaults --protocol=tcp -h127.0.0.1 -P3307 -uroot ping >/dev/null 2>&1; then
	bash bin/db.sh
fi
bash bin/servers.sh
exec mvn -B cargo:run
