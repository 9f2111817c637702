#!/usr/bin/env bash
# The start: runs the app under Robolectric (its host here) from the manifest's launcher activity on
# the simulated device, against the replacement server (started here with the given data file, or
# the sample), and prints which screen it reached and what it shows.
set -uo pipefail
cd "$(dirname "$0")/.."
stubs/server/start.sh "${1:-stubs/server/sample-data.json}" || exit 1
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
status=$?
stubs/server/stop.sh
exit $status
