#!/usr/bin/env bash
# Stops the replacement server started by stubs/server/start.sh (only the pid it recorded).
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
PIDFILE="$ROOT/target/server/pid"
if [ ! -f "$PIDFILE" ]; then echo "replacement server not running (no pid file)"; exit 0; fi
PID="$(cat "$PIDFILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
  if kill -0 "$PID" 2>/dev/null; then kill -9 "$PID"; fi
  echo "replacement server stopped (pid $PID)"
else
  echo "replacement server was not running (stale pid $PID)"
fi
rm -f "$PIDFILE"
