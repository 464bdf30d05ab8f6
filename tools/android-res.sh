#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Input: the AAR files that
# maven-dependency-plugin:copy-dependencies put in target/aar/main (compile scope)
# and target/aar/test (test-only scope, e.g. androidx.test:monitor for Robolectric).
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (main) or target/test-classes (test), which are on Maven's class paths
#  2. runs aapt once: R.java for the app and for every library package, plus the
#     resource apk that Robolectric loads (binary resources mode)
set -euo pipefail
BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=${AAPT_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir holding *.aar, $2 = class output dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack "$TARGET/aar/main" "$TARGET/classes"
unpack "$TARGET/aar/test" "$TARGET/test-classes"

args=(-S "$BASEDIR/src/main/res")   # first -S wins: app resources override library ones
pkgs=()
for d in "$TARGET"/aar/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then args+=(-S "${d}res"); fi
  # a library needs its own R class iff it has resource symbols (non-empty R.txt)
  if [ -s "${d}R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done
if [ -d "$BASEDIR/src/main/assets" ]; then args+=(-A "$BASEDIR/src/main/assets"); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

GEN="$TARGET/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
