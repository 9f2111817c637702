#!/usr/bin/env bash
# Builds the app and runs its tests against the replacement server (started here, stopped after).
# Extra arguments go to Maven, e.g. scripts/test.sh -Dtest=FidoServerTest
set -uo pipefail
cd "$(dirname "$0")/.."
stubs/server/start.sh || exit 1
mvn -B test "$@"
status=$?
stubs/server/stop.sh
exit $status
