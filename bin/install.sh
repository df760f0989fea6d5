#!/usr/bin/env bash
# Installs from Debian's packages what the program needs and the machine lacks: mariadb-server
# (bin/db.sh) and libreoffice-writer-nogui (tools/docPreview); apt-get update runs at most once.
set -euo pipefail
export PATH="$PATH:/usr/sbin:/usr/local/sbin"
PKGS=()
command -v mariadbd >/dev/null || PKGS+=(mariadb-server)
command -v soffice >/dev/null || PKGS+=(libreoffice-writer-nogui)
[ ${#PKGS[@]} = 0 ] && exit 0
SUDO=()
[ "$(id -u)" = 0 ] || SUDO=(sudo)
"${SUDO[@]}" apt-get update
"${SUDO[@]}" env DEBIAN_FRONTEND=noninteractive apt-get install -y "${PKGS[@]}"
