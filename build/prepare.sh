#!/usr/bin/env bash
# Build step run by Maven in generate-sources (exec-maven-plugin):
# unpacks the served AARs (classes.jar for javac's -extdirs and Robolectric's class path, res/ for aapt),
# then runs Debian's aapt over src/main/res plus the AARs' res: R.java for com.branoro.connect and every
# --extra-packages package, the resource apk, and com/android/tools/test_config.properties for Robolectric.
# Usage: prepare.sh <target dir> [application id]
set -euo pipefail
T=$1
APPID=${2:-com.branoro.connect}
# optional: a variant folder below <target dir> that gets only this application id's manifest, resource
# apk and Robolectric test config (R, the classes and the unpacked AARs are the main run's)
VARIANT=${3:-}
OUT=$T${VARIANT:+/$VARIANT}
BASE=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] || { echo "prepare.sh: $FW missing (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
mkdir -p "$T/extlibs" "$T/aar-classes" "$T/aar-res" "$OUT/generated-sources/r" "$OUT/test-config/com/android/tools"

# (com.branoro.cloud.android has its own committed R.java, with pinned numbers)
extra="com.branoro.core:com.branoro.style"
resargs=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d="$T/aar-res/$n"
  if [ ! -f "$d/.done" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*' 2>/dev/null || true
    [ -f "$d/classes.jar" ] && cp "$d/classes.jar" "$T/extlibs/$n.jar" && (cd "$T/aar-classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || true)
    for j in "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      cp "$j" "$T/extlibs/$n-$(basename "$j")"; (cd "$T/aar-classes" && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null || true)
    done
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    resargs+=(-S "$d/res")
    extra="$extra:$pkg"
  fi
done

# the manifest under the application id asked for (the R package stays com.branoro.connect)
sed -e "s/package=\"com\.branoro\.connect\"/package=\"$APPID\"/" -e "s/\${applicationId}/$APPID/g" "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
# a variant's own values (src/<variant>/res, e.g. the out package's sys_domain) come first: aapt takes the first match
own=()
[ -n "$VARIANT" ] && [ -d "$BASE/src/$VARIANT/res" ] && own=(-S "$BASE/src/$VARIANT/res")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" "${own[@]}" -S "$BASE/src/main/res" "${resargs[@]}" "${assets[@]}" -I "$FW" \
  -J "$OUT/generated-sources/r" --custom-package com.branoro.connect --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.branoro.connect
PROPS

if [ -n "$VARIANT" ]; then
  # the app's R (compiled from the main run) must give the variant's resources the same ids
  ids() { grep -E 'public static|0x[0-9a-fA-F]' "$1/generated-sources/r/com/branoro/connect/R.java"; }
  [ "$(ids "$T")" = "$(ids "$OUT")" ] \
    || { echo "prepare.sh: resource ids of variant $VARIANT differ from the main run" >&2; exit 1; }
  exit 0
fi

# the app's classes hold R's numbers inlined: when R changed, they are all compiled again
sum=$(cat "$T"/generated-sources/r/com/branoro/connect/R.java | md5sum)
if [ "$sum" != "$(cat "$T/r.md5" 2>/dev/null)" ]; then
  rm -rf "$T/classes" "$T/test-classes"
  echo "$sum" > "$T/r.md5"
fi
# the processor writes its classes afresh each build (a class left from the last one would clash with it)
rm -rf "$T/generated-sources/aa"

# R classes are compiled here, so that the compiler's exclude list (which covers every source root) never hides them
rm -rf "$T/r-classes" && mkdir -p "$T/r-classes"
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -source 8 -target 8 -encoding UTF-8 -d "$T/r-classes" @"$T/r-sources.txt" 2>&1 | grep -v '^warning' || true
(cd "$T/r-classes" && jar cf "$T/extlibs/r.jar" . && cp -r . "$T/aar-classes/")
