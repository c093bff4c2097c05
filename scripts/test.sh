#!/usr/bin/env bash
# Builds everything and runs every test: starts what the tests need (PostgreSQL, the stand-in server),
# runs mvn -B verify, and stops what it started.
set -euo pipefail
. "$(dirname "$0")/env.sh"
cd "$ROOT"
# The stand-ins' run files (test certificate, trust store), which the app's settings name through RUN_DIR.
export RUN_DIR=${RUN_DIR:-$ROOT/target-run}
started_pg=
if ! (exec 3<>/dev/tcp/127.0.0.1/5432) 2>/dev/null; then started_pg=1; fi
scripts/postgres.sh start
# File conversion (004) runs pandoc and LibreOffice from Debian's packages.
if ! command -v pandoc >/dev/null || ! command -v soffice >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q pandoc libreoffice-writer-nogui
fi
cleanup() {
    scripts/stubs.sh stop
    [ -z "$started_pg" ] || scripts/postgres.sh stop
}
trap cleanup EXIT
mvn -B -q -pl stubs/server -am package -DskipTests
scripts/stubs.sh start
mvn -B verify "$@"
