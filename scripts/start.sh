#!/usr/bin/env bash
# Starts the web app on http://localhost:8080 with what it needs: PostgreSQL, Node 24 for Vaadin's
# frontend, and the stand-in server (sign in as user/user or admin/admin). Ctrl-C stops the app;
# "scripts/stubs.sh stop" stops the stand-ins.
set -euo pipefail
. "$(dirname "$0")/env.sh"
cd "$ROOT"
scripts/postgres.sh start
NODE_DIR=$(scripts/node.sh)
export PATH="$NODE_DIR/bin:$PATH"
mvn -B -q install -Dmaven.test.skip=true
(exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null || scripts/stubs.sh start
RUN_DIR=${RUN_DIR:-$ROOT/target-run}
export RUN_DIR
# The stand-ins' HTTPS certificate, and AWS settings for signing the calls to the Bedrock stand-in.
jvm="-Daws.region=eu-north-1 -Daws.accessKeyId=stub -Daws.secretAccessKey=stub -Djavax.net.ssl.trustStore=$RUN_DIR/stub-cert-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
exec mvn -B -q -pl 004_ai spring-boot:run -Dspring-boot.run.jvmArguments="$jvm" -Dspring-boot.run.arguments="$*"
