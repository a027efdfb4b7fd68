#!/usr/bin/env bash
# Starts Murlan on a Robolectric device: reads commands from standard input (see README).
# Settings (system properties or environment variables) are passed through: MURLAN_PLAYER, MURLAN_ACCOUNT, ...
set -e
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src stubs -newer target/classpath.txt -print -quit)" ]; then
    mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false $JAVA_OPTS \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.brilenia.murlan.StartApp
