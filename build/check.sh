#!/usr/bin/env bash
# Developer aid: compiles main code and stubs with javac into a scratch folder and prints the errors.
# Needs one `mvn generate-sources` first (R and the unpacked AAR classes in target/).
# Usage: build/check.sh [grep pattern for the error lines to show]
base="$(cd "$(dirname "$0")/.." && pwd)"
out=$(mktemp -d)
cp="$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar:$base/target/classes"
for j in $(find $HOME/.m2/repository/com/android/support/support-annotations $HOME/.m2/repository/com/android/support/collections $HOME/.m2/repository/android/arch/lifecycle/common $HOME/.m2/repository/android/arch/core/common -name '*.jar' 2>/dev/null); do cp="$cp:$j"; done
find "$base/src/main/java" "$base/stubs" "$base/target/generated-sources/r" -name '*.java' -not -path "$base/stubs/com/cyvotor/igo/javaclient/engine/*" > "$out/files"
javac -nowarn -Xmaxerrs 5000 -encoding UTF-8 -d "$out" -cp "$cp" @"$out/files" 2> "$out/err"
if [ -n "$1" ]; then grep -A2 -E "$1" "$out/err"; else cat "$out/err"; fi
grep -c "error:" "$out/err"
rm -rf "$out"
