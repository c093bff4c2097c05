#!/usr/bin/env bash
# Builds everything and runs every test: starts what the tests need (PostgreSQL, the stand-in server),
# runs mvn -B verify, and stops what it started.
set -euo pipefail
. "$(dirname "$0")/env.sh"
cd "$ROOT"
started_pg=
if ! (exec 3<>/dev/tcp/127.0.0.1/5432) 2>/dev/null; then started_pg=1; fi
scripts/postgres.sh start
cleanup() {
    scripts/stubs.sh stop
    [ -z "$started_pg" ] || scripts/postgres.sh stop
}
trap cleanup EXIT
mvn -B -q -pl stubs/server -am package -DskipTests
scripts/stubs.sh start
mvn -B verify "$@"
