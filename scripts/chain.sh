#!/usr/bin/env bash
# Runs a task chain in the terminal: scripts/chain.sh path/to/chain.yaml [output-dir] [--setting=value ...]
# Builds 001_fi and 003_taskchain, then starts the task-chain CLI (TaskChainCli). It asks for the chain's
# inputs here and writes its outputs to output-dir (else a new temporary folder). Needs PostgreSQL
# (scripts/postgres.sh) and the LLM providers of 003_taskchain/src/main/resources/application-cli.yml:
# the stand-in server on localhost:8089 (another with --stub.url=http://localhost:PORT).
set -euo pipefail
. "$(dirname "$0")/env.sh"
suffix=${BUILD_SUFFIX:-}
(cd "$ROOT" && mvn -B -q -Dmaven.test.skip=true -Dbuild.suffix="$suffix" -pl 001_fi,003_taskchain package)
exec java -jar "$ROOT/003_taskchain/target$suffix/taskchain-1.0-SNAPSHOT-exec.jar" "$@"
