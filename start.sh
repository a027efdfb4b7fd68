#!/usr/bin/env bash
# Starts Murlan on a Robolectric device: reads commands from standard input (see README).
# Settings (system properties or environment variables) are passed through: MURLAN_PLAYER, MURLAN_ACCOUNT, ...
set -e
cd "$(dirname "$0")"
# several starts at once build once: the others wait under the lock, then find the build done
mkdir -p target
exec 9>target/build.lock
flock 9
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src stubs -newer target/classpath.txt -print -quit)" ]; then
    mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
    touch target/classpath.txt   # the plugin leaves an unchanged class path file as it was
fi
exec 9>&-
exec java -Drobolectric.usePreinstrumentedJars=false $JAVA_OPTS \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.brilenia.murlan.StartApp
