#!/usr/bin/env bash
# Build step (process-classes), run by the pom: the stand-ins of stubs/lib (outside libraries that no
# registry serves) are on the main compile path only so that the app compiles against them; their
# classes are removed from target/classes, so that they stand on the test and start class path alone.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d stubs/lib ] || exit 0
find stubs/lib -type f \( -name '*.java' -o -name '*.kt' \) | while read -r src; do
  base=target/classes/${src#stubs/lib/}
  base=${base%.*}
  rm -f "$base.class" "$base"Kt.class "$base"\$*.class
done
