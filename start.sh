#!/usr/bin/env bash
# Starts the app under Robolectric (src/test/java/com/melvera/ORV/Host.java) and takes commands
# on standard input until its end: tap, longtap <id-name or text>, longtap2 <id-name>, type <id-name> [text],
# enter <id-name>, gps <lat> <lon>, location on|off, back, show (README.md says more).
# The app's servers and the camera (stubs/server) answer at 127.0.0.1:8080 while it runs, and the hosts
# the code fixes as https on 443, with the certificate the build made (target/stand-in.p12, by the JDK's
# keytool), which the app's JVM trusts; their log of requests is target/server.log.
set -euo pipefail
cd "$(dirname "$0")"
bash .ci/aapt >&2
mvn -B -q clean test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
tls="-Djavax.net.ssl.trustStore=target/stand-in.p12 -Djavax.net.ssl.trustStorePassword=stand-in"
java $tls -Djavax.net.ssl.keyStore=target/stand-in.p12 -Djavax.net.ssl.keyStorePassword=stand-in \
  -cp target/classes server.StandInServer stubs/server/data 8080 443 2> target/server.log &
trap "kill $!" EXIT
# the device: where the app restarts itself, its storage is kept (target/device) for the next start
rc=0
while :; do
  java $tls -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=src/test/resources/hosts -Dhost.storage=target/device \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/idling/classes.jar:$(cat target/classpath.txt)" \
    com.melvera.ORV.Host || rc=$?
  [ -f target/device/restart ] || break
  rm target/device/restart
  rc=0
done
exit $rc
