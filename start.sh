#!/bin/bash
# Starts the dispatch-server stand-in, then the app from its launcher under Robolectric (its host),
# pointed at the stand-in through the app's server list setting; logs in and prints the screens.
# Usage: bash start.sh [phone-or-login] [menu ids to tap, comma separated]  (drivers: stubs/server/data.json)
#        WATCH=<seconds> ADMIN='<admin query>;...' bash start.sh   (the background service; see README)
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/cp.txt)" dispatch.DispatchServer stubs/server/data.json "$PORT" > target/server.out &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
TCP=$(sed -n 's/^tcp //p' target/server.out)   # the stand-in's TCP port, as its login reply's dsw gives it
mvn -B -q surefire:test -Dtest=Start -Dserver="127.0.0.1:$PORT:$TCP" -Dphone="${1:-79990000001}" -Dtaps="${2:-}" \
  -Dwatch="${WATCH:-0}" -Dadmin="${ADMIN:-}" | grep -E "^(EnterActivity|toast|MainActivity|screen|dialog|notification)"
