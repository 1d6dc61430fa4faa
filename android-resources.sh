#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin): unpacks the AARs copied to target/aar, puts their classes into
# target/classes, links their resources with this project's by Debian's aapt into R classes and a
# resource apk, and writes test_config.properties, which tells Robolectric where those are.
set -euo pipefail
target=$PWD/target
rm -rf "$target/generated-sources/r" "$target/aar/unpacked"
mkdir -p "$target/aar/unpacked" "$target/generated-sources/r" "$target/classes/com/android/tools"
res=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obtafen
PROPERTIES
