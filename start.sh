#!/bin/bash
# Starts the dispatch-server stand-in, then the app from its launcher under Robolectric (its host),
# pointed at the stand-in through the app's server list setting; logs in and prints the screens.
# Usage: bash start.sh [phone-or-login]   (the drivers are in stubs/server/data.json)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/cp.txt)" dispatch.DispatchServer stubs/server/data.json "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=Start -Dserver="127.0.0.1:$PORT" -Dphone="${1:-79990000001}" | grep -E "^(EnterActivity|toast|MainActivity):"
