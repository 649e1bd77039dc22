#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks each AAR's classes onto target/classes,
# then has Debian's aapt make R (for the app and every AAR package) and the resource APK that
# Robolectric loads.
set -euo pipefail
T=target
X=$T/aar-x
mkdir -p $X $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $T/aar/*.aar; do
    d=$X/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        # aapt v1 rejects the short form of an id declaration
        [ -d "$d/res/values" ] && sed -i 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' "$d"/res/values/*.xml
    fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -x "META-INF/*" -d $T/classes 2>/dev/null || true
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/app-res.apk --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-res.apk
android_custom_package=com.mellenor.tplayer
P
