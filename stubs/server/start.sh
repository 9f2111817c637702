#!/usr/bin/env bash
# Starts the replacement server (a stand-in for tests and tries, not the real backend) in the
# background. Usage: stubs/server/start.sh [data.json]   (default: stubs/server/sample-data.json)
# Creates, if absent, target/server/keystore.p12 (self-signed cert for access-api.example,
# config-cdn.example, www.google.com, 127.0.0.1) and target/server/truststore.p12 (password
# "changeit") holding that cert. Env: PORT (default 443), JAVA_OPTS (extra -D flags, e.g.
# -Dtoken.ttl.seconds=5).
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
cd "$ROOT"
DATA="${1:-stubs/server/sample-data.json}"
PORT="${PORT:-443}"
OUT=target/server
KS="$OUT/keystore.p12"; TS="$OUT/truststore.p12"; CRT="$OUT/server.crt"; PASS=changeit
mkdir -p "$OUT"

if [ -f "$OUT/pid" ] && kill -0 "$(cat "$OUT/pid")" 2>/dev/null; then
  echo "replacement server already running (pid $(cat "$OUT/pid")); run stubs/server/stop.sh first" >&2
  exit 1
fi

if [ ! -f "$KS" ]; then
  rm -f "$TS" "$CRT"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=access-api.example, O=Replacement server stand-in" \
    -ext "SAN=DNS:access-api.example,DNS:config-cdn.example,DNS:www.google.com,IP:127.0.0.1" \
    -ext "EKU=serverAuth" \
    -keystore "$KS" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
fi
if [ ! -f "$CRT" ]; then
  keytool -exportcert -rfc -alias server -keystore "$KS" -storetype PKCS12 -storepass "$PASS" -file "$CRT" >/dev/null 2>&1
fi
if [ ! -f "$TS" ]; then
  keytool -importcert -noprompt -alias replacement-server -file "$CRT" \
    -keystore "$TS" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi

# shellcheck disable=SC2086
nohup java ${JAVA_OPTS:-} -Dport="$PORT" -Dkeystore="$KS" -Dkeystore.password="$PASS" \
  stubs/server/ReplacementServer.java "$DATA" >"$OUT/server.log" 2>&1 &
PID=$!
echo "$PID" >"$OUT/pid"

for _ in $(seq 1 120); do
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "replacement server exited; log:" >&2; cat "$OUT/server.log" >&2; rm -f "$OUT/pid"; exit 1
  fi
  if curl -sf -o /dev/null --max-time 2 --cacert "$CRT" --resolve "www.google.com:$PORT:127.0.0.1" "https://www.google.com:$PORT/"; then
    echo "replacement server up (pid $PID, port $PORT, data $DATA); truststore $TS (password $PASS)"
    exit 0
  fi
  sleep 0.5
done
echo "replacement server did not answer in time; log:" >&2; cat "$OUT/server.log" >&2
kill "$PID" 2>/dev/null || true; rm -f "$OUT/pid"; exit 1
