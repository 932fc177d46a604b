#!/bin/bash
# Stand-in app host launcher: runs MainActivity under Robolectric with the stand-in vehicle and
# feeds it the commands read from standard input (see stubs/com/dorlanix/tftpatcher/AppHost.java).
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/host-classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/host-classpath.txt)" com.dorlanix.tftpatcher.AppHost
