#!/usr/bin/env bash
# Starts the app under Robolectric (src/test/java/com/melvera/ORV/Host.java) and takes commands
# on standard input until its end: tap, longtap <id-name or text>, type <id-name> [text],
# enter <id-name>, gps <lat> <lon>, back, show (README.md says more).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q clean test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=src/test/resources/hosts \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/idling/classes.jar:$(cat target/classpath.txt)" \
  com.melvera.ORV.Host
