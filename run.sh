#!/usr/bin/env bash
# Builds the MIDlet, starts the game server stand-in (stubs/GameServer.java) on port 8088 of this
# machine, then opens the MIDlet in MicroEmulator's phone window at 240x320.
# Arguments go to the stand-in, e.g.: bash run.sh --hold 0.3 --nudge 0.3 --jackpot 0.05
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
java stubs/GameServer.java 8088 "$@" &
server=$!
trap 'kill $server' EXIT
java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --resizableDevice 240 320 \
    --propertiesjad slot.jad --appclassloader system Midlet
