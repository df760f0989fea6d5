#!/usr/bin/env bash
# Starts the stand-ins of the outside servers, each in the background unless its port already
# answers: Hprose (stubs/standin/HproseStandIn) on 127.0.0.1:4321, Active Directory
# (stubs/standin/AdStandIn, users in ad-users.ldif) on 127.0.0.1:3389, and GreenMail's standalone
# server with SMTP on 127.0.0.1:3025 (IMAP 3143, API 3080). Logs: /tmp/wb-hprose.log, /tmp/wb-ldap.log,
# /tmp/wb-smtp.log.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR=/tmp/wb-servers
GREENMAIL=com.icegreen:greenmail-standalone:2.1.13
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.6.1
mkdir -p "$DIR"
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# start NAME PORT COMMAND...: runs COMMAND unless PORT answers, then waits for PORT.
start() {
	local name=$1 port=$2
	shift 2
	answers "$port" && return 0
	nohup "$@" </dev/null >"/tmp/wb-$name.log" 2>&1 &
	local pid=$!
	for _ in $(seq 1 60); do
		answers "$port" && { echo "servers.sh: $name stand-in on 127.0.0.1:$port"; return 0; }
		kill -0 "$pid" 2>/dev/null || break
		sleep 1
	done
	tail -20 "/tmp/wb-$name.log" >&2
	echo "servers.sh: $name stand-in does not answer on 127.0.0.1:$port" >&2
	exit 1
}

if ! answers 4321 || ! answers 3389; then
	mvn -B -q "$DEP:build-classpath" -Dmdep.outputFile="$DIR/cp.txt"
	javac -nowarn -d "$DIR/classes" -cp "$(cat "$DIR/cp.txt")" stubs/standin/*.java
fi
CP="$DIR/classes:$(cat "$DIR/cp.txt" 2>/dev/null || true)"
start hprose 4321 java -cp "$CP" standin.HproseStandIn 4321
start ldap 3389 java -cp "$CP" standin.AdStandIn 3389 wolf.local "$PWD/stubs/standin/ad-users.ldif"

if ! answers 3025; then
	[ -f "$DIR/greenmail-standalone.jar" ] || mvn -B -q "$DEP:copy" -Dartifact="$GREENMAIL" \
		-DoutputDirectory="$DIR" -Dmdep.stripVersion=true
	start smtp 3025 java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
		-Dgreenmail.auth.disabled -Dgreenmail.api.port=3080 -jar "$DIR/greenmail-standalone.jar"
fi
