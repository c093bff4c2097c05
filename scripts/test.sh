#!/usr/bin/env bash
# Builds everything and runs every test: starts what the tests need, runs mvn -B verify, stops what it started.
set -euo pipefail
. "$(dirname "$0")/env.sh"
cd "$ROOT"
started_pg=
if ! (exec 3<>/dev/tcp/127.0.0.1/5432) 2>/dev/null; then started_pg=1; fi
scripts/postgres.sh start
cleanup() { [ -z "$started_pg" ] || scripts/postgres.sh stop; }
trap cleanup EXIT
mvn -B verify "$@"
