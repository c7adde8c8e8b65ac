#!/usr/bin/env bash
# The start command: runs the server stand-in (stubs/server/SyncServer.java) on 127.0.0.1, then
# boots the app under Robolectric from the manifest's launcher intent with the server setting
# pointed at the stand-in (src/test/java/com/dranozo/android/phone/StartApp.java), prints the
# resumed screen's views and writes a PNG of it to target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/install-android-tools.sh
PORT=${PORT:-18080}
DATA=$(mktemp -d)
java stubs/server/SyncServer.java "$PORT" "$DATA" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true; rm -rf "$DATA"' EXIT
for i in $(seq 1 100); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dbuild.dir="${BUILD_DIR:-$PWD/target}" -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.server="http://127.0.0.1:$PORT" -Dstart.png="${BUILD_DIR:-$PWD/target}/start.png" \
    -DtrimStackTrace=false -Dsurefire.useFile=false
echo "screenshot: ${BUILD_DIR:-target}/start.png"
