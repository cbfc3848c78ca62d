#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the support AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class path, and has Debian's aapt build R and the
# resource apk that Robolectric reads.
set -euo pipefail
root=$PWD
cd target
rm -rf aar generated-sources/r && mkdir -p aar generated-sources/r classes test-classes/com/android/tools tmp
res=() pkgs=""
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    case $d in
        aar/androidx.*) out=test-classes ;;
        *) out=classes
           [ -d "$d/res" ] && res+=(-S "$d/res")
           pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) ;;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d "$out"
    done
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${res[@]}" \
    -A "$root/src/main/assets" -J generated-sources/r --extra-packages "${pkgs#:}" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.obsazo.compass\n' \
    "$PWD/resources.ap_" "$root/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
