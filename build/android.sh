#!/usr/bin/env bash
# Android part of the Maven build (called by exec-maven-plugin in generate-sources):
# puts the unpacked AARs' classes on the class path, has Debian's aapt make R for the app and the
# libraries and the resource APK, and writes the config through which Robolectric finds them.
set -euo pipefail
build=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$build/classes" "$build/generated-sources/r" "$build/robolectric/com/android/tools"
res=(-S "$root/src/main/res")
packages=()
for file in "$build"/aar/*.aar; do
  aar=${file%.aar}/
  [ -f "$aar/AndroidManifest.xml" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$file")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$build/classes" && jar xf "$jar" && rm -rf META-INF)
  done
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"
# the app's Manifest class (its C2D_MESSAGE permission) is a source file of the project
rm -f "$build/generated-sources/r/be/torlenix/congres/Manifest.java"

{
  echo "android_resource_apk=$build/resources.ap_"
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  echo "android_custom_package=be.torlenix.congres"
  [ -d "$root/src/main/assets" ] && echo "android_merged_assets=$root/src/main/assets"
  true
} > "$build/robolectric/com/android/tools/test_config.properties"
