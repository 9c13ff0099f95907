#!/usr/bin/env bash
# Development aid: compiles EVERY source (src/main/java + stubs/java), ignoring the pom's exclude list,
# the way the pom does (AndroidAnnotations pass, drop the committed twins, plain compile) and writes
# the javac errors to <out>/errors.txt plus a count per file to <out>/summary.txt.
# Usage: build/check.sh [out dir, default /tmp/check-$$]   (run `mvn -q generate-sources` once before)
set -uo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
OUT=${1:-/tmp/check-$$}
rm -rf "$OUT"; mkdir -p "$OUT/aa" "$OUT/classes"
[ -f "$T/extlibs/r.jar" ] || { echo "run: mvn -q generate-sources  (in $BASE) first" >&2; exit 2; }
if [ ! -s "$T/cp.txt" ] || [ "$BASE/pom.xml" -nt "$T/cp.txt" ]; then
  (cd "$BASE" && mvn -q dependency:build-classpath -Dmdep.outputFile="$T/cp.txt" -Dmdep.includeScope=compile >/dev/null)
fi
if [ ! -s "$T/aa-cp.txt" ]; then
  M=~/.m2/repository
  echo "$M/org/androidannotations/androidannotations/3.3.2/androidannotations-3.3.2.jar:$M/org/androidannotations/androidannotations-api/3.3.2/androidannotations-api-3.3.2.jar:$M/com/sun/codemodel/codemodel/2.6/codemodel-2.6.jar" > "$T/aa-cp.txt"
fi
CP=$(cat "$T/cp.txt")
COMMON=(-XDshould-stop.ifError=FLOW -nowarn -Xlint:none -source 8 -target 8 -encoding UTF-8 -extdirs "$T/extlibs" -cp "$CP" -Xmaxerrs 100000 -J-Xmx4g)
{ find "$BASE/src/main/java" -name '*.java' ! -name '*_.java' ! -path '*/java/util/List_*'; [ -d "$BASE/stubs/java" ] && find "$BASE/stubs/java" -name '*.java'; } > "$OUT/src1.txt"
javac "${COMMON[@]}" -proc:only -processorpath "$(cat "$T/aa-cp.txt")" \
  -AandroidManifestFile="$T/AndroidManifest.xml" -AresourcePackageName=com.branoro.connect -AlogLevel=ERROR \
  -s "$OUT/aa" @"$OUT/src1.txt" > "$OUT/aa-errors.txt" 2>&1
( cd "$OUT/aa" && find . -name '*.java' | while read -r f; do [ -f "$BASE/src/main/java/$f" ] && rm "$f"; done )
rm -rf "$OUT/aa/com/branoro/wallet/rest/com/branoro"
{ find "$BASE/src/main/java" -name '*.java'; [ -d "$BASE/stubs/java" ] && find "$BASE/stubs/java" -name '*.java'; find "$OUT/aa" -name '*.java'; } > "$OUT/src2.txt"
javac "${COMMON[@]}" -proc:none -implicit:none -d "$OUT/classes" @"$OUT/src2.txt" > "$OUT/errors.txt" 2>&1
grep -E '^/.*\.java:[0-9]+: error' "$OUT/errors.txt" | sed -E 's/:[0-9]+: error.*//' | sort | uniq -c | sort -rn > "$OUT/summary.txt"
echo "errors: $(grep -cE '\.java:[0-9]+: error' "$OUT/errors.txt")  files with errors: $(wc -l < "$OUT/summary.txt")  generated _: $(find "$OUT/aa" -name '*.java' | wc -l)  (details in $OUT)"
