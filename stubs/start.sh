#!/usr/bin/env bash
# The start: brings the stand-in backend up, then runs the app (AppHost, under Robolectric) for
# SECONDS (default 600). As on a device, when the app ends its own process (the bind timeout) it is
# started again while time is left.
set -u
cd "$(dirname "$0")/.."
seconds=${1:-600}
bash stubs/install.sh && mvn -B -q -o test-compile 2>/dev/null || mvn -B -q test-compile || exit 1
node stubs/backend/server.js > target/backend/server.log 2>&1 &
backend=$!
trap 'kill $backend' EXIT
end=$(( $(date +%s) + seconds ))
while [ "$(date +%s)" -lt "$end" ]; do
    mvn -B -Pstart surefire:test -Dstart.seconds=$(( end - $(date +%s) )) | grep --line-buffered -E '\[host\]|ERROR|Exception'
done
