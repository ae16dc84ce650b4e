#!/bin/bash
# Prepares an Android module for a plain-Maven build (run from the module dir by exec-maven-plugin,
# phase generate-sources, after dependency:build-classpath wrote the resolved artifact list).
#   usage: tools/android-prep.sh <artifact-list-file> <android jar/apk for aapt -I>
# 1. unpacks every *.aar of the list into target/aars/<name>/, puts its classes.jar (+ libs/*.jar)
#    into target/classes (so javac, kotlinc and surefire all see them),
# 2. makes every AAR's res/ acceptable to Debian's aapt v1 (tools/aar-res-fix.pl),
# 3. runs aapt once: R.java for the app package and (--extra-packages) every AAR's package
#    into target/generated-sources/r, and the resource apk target/resources.ap_,
# 4. writes com/android/tools/test_config.properties for Robolectric into target/test-classes,
# after copying src/main/java, less the files that tools/not-built.txt lists, to target/java: the source root
# that both compilers build.
set -euo pipefail
LIST=$1; FW=$2
T=target; AARS=$T/aars; GEN=$T/generated-sources/r; CLS=$T/classes
MANIFEST=src/main/AndroidManifest.xml; RES=src/main/res; ASSETS=src/main/assets
rm -rf "$T/java"; mkdir -p "$T/java"
(cd src/main/java && find . -type f | sed 's|^\./||' | { grep -vxF -f <(grep -v '^#' ../../../tools/not-built.txt) || true; } \
  | xargs -r cp --parents -t ../../../$T/java)
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$GEN" "$CLS" "$T/test-classes/com/android/tools" "$T/merged-assets"
SARGS=(); PKGS=()
[ -d "$RES" ] && SARGS+=(-S "$RES")            # first -S wins: app, then AARs in Maven's order
[ -d "$ASSETS" ] && cp -r "$ASSETS"/. "$T/merged-assets"/
for aar in $(tr ':' '\n' < "$LIST" | grep '\.aar$' || true); do
  d=$AARS/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$CLS"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$CLS"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then perl tools/aar-res-fix.pl "$d/res"; SARGS+=(-S "$d/res"); fi
  [ -d "$d/assets" ] && cp -rn "$d/assets"/. "$T/merged-assets"/
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -f "$CLS/module-info.class" "$CLS/META-INF/MANIFEST.MF"
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -v "^$APP_PKG\$" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${SARGS[@]}" -A "$T/merged-assets" -I "$FW" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"
B=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/$MANIFEST
android_merged_assets=$B/$T/merged-assets
android_resource_apk=$B/$T/resources.ap_
android_custom_package=$APP_PKG
P
echo "android-prep: $(ls "$AARS" | wc -l) AARs, $(find "$GEN" -name R.java | wc -l) R.java, resource apk $T/resources.ap_"
