#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) in the background: HTTP on 8089, HTTPS on 8443 with a test
# certificate made at run time. "stop" stops it. Files go to $RUN_DIR (default target-run/ in the checkout).
set -euo pipefail
. "$(dirname "$0")/env.sh"
RUN_DIR=${RUN_DIR:-$ROOT/target-run}
mkdir -p "$RUN_DIR"
if [ "${1:-start}" = stop ]; then
    [ -f "$RUN_DIR/stubs.pid" ] && kill "$(cat "$RUN_DIR/stubs.pid")" 2>/dev/null || true
    rm -f "$RUN_DIR/stubs.pid"
    exit 0
fi
jar="$ROOT/stubs/server/target/stub-server-1.0-SNAPSHOT.jar"
[ -f "$jar" ] || (cd "$ROOT" && mvn -B -q -pl stubs/server -am package -DskipTests)
[ -f "$RUN_DIR/stub-cert.pem" ] || bash "$ROOT/stubs/server/make-test-cert.sh" "$RUN_DIR/stub-cert.pem" >/dev/null
cp "$jar" "$RUN_DIR/stub-server.jar"   # a later build may replace the jar under target/
nohup java -jar "$RUN_DIR/stub-server.jar" --stubs.tls.pem="$RUN_DIR/stub-cert.pem" > "$RUN_DIR/stubs.log" 2>&1 &
echo $! > "$RUN_DIR/stubs.pid"
for _ in $(seq 60); do
    if curl -sf -o /dev/null http://localhost:8089/.well-known/openid-configuration; then exit 0; fi
    sleep 1
done
echo "stand-in server did not start; see $RUN_DIR/stubs.log" >&2
exit 1
