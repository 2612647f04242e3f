#!/usr/bin/env bash
# Starts the stand-ins, runs example/ExampleApp.java under Robolectric against them, stops them.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start.sh &
trap 'kill $! 2>/dev/null' EXIT
for port in 8080 20007 20008; do
  until (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.5; done
done
mvn -q -B test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
