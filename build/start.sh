#!/usr/bin/env bash
# The start command: runs stubs/test/java/stubs/AppStart.java under Robolectric (REST server
# replacement started, app launched from its manifest launcher until it waits for the user), prints
# the screen shown with its texts and saves it to target/app-start.png. Extra arguments go to Maven
# (e.g. -o to stay offline).
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
