#!/bin/bash
# Makes, at run time, a self-signed test certificate for localhost that belongs to no real tenant:
#  <out>.pem            private key + certificate in one PEM file. The app's app-only Microsoft
#                       Graph credential (ClientCertificateCredential) signs its client assertion
#                       with it, and the stand-in server serves HTTPS with it (stubs.tls.pem),
#                       since azure-identity accepts only an https authority host.
#  <out>-truststore.p12 the certificate alone (PKCS12, password changeit), for the app's JVM to
#                       trust that HTTPS port (-Djavax.net.ssl.trustStore=...).
# Usage: make-test-cert.sh [out.pem]   (keytool from JAVA_HOME or PATH)
set -euo pipefail
out="${1:-${TMPDIR:-/tmp}/stub-graph-app-cert.pem}"
trust="${out%.pem}-truststore.p12"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
dir="$(mktemp -d)"
trap 'rm -rf "$dir"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=localhost" \
	-addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
	-keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
mkdir -p "$(dirname "$out")"
cat "$dir/key.pem" "$dir/cert.pem" > "$out"
chmod 600 "$out"
rm -f "$trust"
"$keytool" -importcert -noprompt -alias stub-server -file "$dir/cert.pem" \
	-keystore "$trust" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "$out"
echo "$trust"
