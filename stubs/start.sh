#!/usr/bin/env bash
# Starts the stand-ins on 127.0.0.1 until stopped: the REST server on port $1 (8080) and the
# file servers on $2/$3 (20007/20008) for app key $APP_KEY (example-app-key).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/stubs.cp
cp="target/classes:$(cat target/stubs.cp)"
trap 'kill $(jobs -p) 2>/dev/null' EXIT INT TERM
java -cp "$cp" server.RestServer "${1:-8080}" &
java -cp "$cp" server.FileServer "${APP_KEY:-example-app-key}" 1000000 "${2:-20007}" "${3:-20008}" &
wait
