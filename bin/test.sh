#!/usr/bin/env bash
# Installs what is missing (bin/install.sh), starts the database and the outside servers'
# stand-ins, then builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash bin/install.sh
bash bin/db.sh
bash bin/servers.sh
mvn -B verify "$@"
