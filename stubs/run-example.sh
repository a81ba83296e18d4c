#!/bin/bash
# Runs the example against the base-station stand-in: a socat pseudo-terminal pair stands in for
# the serial cable, the stand-in sits on one end reading this terminal, the example on the other.
# Usage: stubs/run-example.sh [crc|inverted]. Everything stops when the stand-in ends.
set -e
cd "$(dirname "$0")/.."
ALGORITHM=${1:-crc}
DIR=$(mktemp -d)
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath >&2

socat pty,raw,echo=0,link="$DIR/host" pty,raw,echo=0,link="$DIR/station" &
SOCAT=$!
trap 'kill $SOCAT $EXAMPLE 2>/dev/null; rm -rf "$DIR"' EXIT
while [ ! -e "$DIR/host" ] || [ ! -e "$DIR/station" ]; do sleep 0.1; done

java -cp "stubs/target/classes:$(cat stubs/target/classpath)" hr.taltalix.orderman.stubs.BaseStationStandIn \
  "$DIR/station" 0815 "$ALGORITHM" <&0 &
STANDIN=$!
java -Dgnu.io.rxtx.SerialPorts="$DIR/host" -cp "example/target/classes:$(cat example/target/classpath)" \
  hr.taltalix.orderman.example.Example "$DIR/host" "$ALGORITHM" &
EXAMPLE=$!
wait $STANDIN
