#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars into a folder of its own (its res and manifest
# for the app's aapt) and puts its classes into this module's classes. Argument: the build directory.
set -euo pipefail
target=$1
mkdir -p "$target/classes"
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    mkdir -p "$aar"
    (cd "$aar" && jar xf "$file")
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
done
