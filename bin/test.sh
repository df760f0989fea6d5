#!/usr/bin/env bash
# Starts the database and the outside servers' stand-ins, then builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/db.sh
bash bin/servers.sh
mvn -B verify "$@"
