#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it on localhost:5432 and creates the
# role and database the app and the tests use (valnotia/valnotia). "stop" stops it again.
set -euo pipefail
if [ "${1:-start}" = stop ]; then
    ver=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
    pg_ctlcluster "$ver" main stop || true
    exit 0
fi
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
[ -d "/etc/postgresql/$ver/main" ] || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster "$ver" main start
for _ in $(seq 30); do su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
su postgres -c "psql -qtAc \"select 1 from pg_roles where rolname='valnotia'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"create role valnotia login password 'valnotia'\""
su postgres -c "psql -qtAc \"select 1 from pg_database where datname='valnotia'\"" | grep -q 1 \
    || su postgres -c "createdb -O valnotia valnotia"
