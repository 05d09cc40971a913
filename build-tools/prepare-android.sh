#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path (target/classes) and makes R
# (package com.hyphenate.ui plus the libraries' packages) and the resource package with aapt.
# Usage: prepare-android.sh <project dir> <framework-res.apk>
set -euo pipefail
base=$1
framework=$2
target=$base/target
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"

libres=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    work=$target/aar-res/$name
    rm -rf "$work" && mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    if [ -f "$work/classes.jar" ]; then
        # exit code 11: a jar that holds only META-INF (support-v4 is such an umbrella)
        unzip -q -o "$work/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
        libres+=(-S "$work/res")
    fi
done

aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${libres[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

# Robolectric's binary resource mode reads this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.hyphenate.ui
PROPS
