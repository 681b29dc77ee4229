#!/bin/sh
# Stand-in for the WEBKIT HTML-to-PDF converter process that WebKitService launches as
# Resources/bin/HTML2PDFConverter.sh <port> <pid> <maximum memory usage>. It is not the real renderer: it runs
# WebKitConverterStub.java (beside this file) with the JDK's source launcher.
dir=$(dirname "$0")
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ]; then java="$JAVA_HOME/bin/java"; else java=java; fi
exec "$java" "$dir/WebKitConverterStub.java" "$@"
