#!/bin/sh
# Starts the program with a fresh scope stand-in (stubs/PicScope.java) behind the virtual serial
# port /dev/ttyUSB9 (socat; run as root), and stops the stand-in when the program ends.
cd "$(dirname "$0")/.." || exit 1
mvn -q compile || exit 1
socat pty,raw,echo=0,link=/dev/ttyUSB9 EXEC:"java stubs/PicScope.java" &
scope=$!
sleep 1
mvn -q exec:java
kill $scope 2>/dev/null
