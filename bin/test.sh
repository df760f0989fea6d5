#!/usr/bin/env bash
# Starts the database stand-in, then builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/db.sh
mvn -B verify "$@"
