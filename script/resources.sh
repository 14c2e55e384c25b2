#!/usr/bin/env bash
# Maven runs this in generate-sources. It unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes into target/classes (so javac and the tests see them), runs aapt
# over the app's and the AARs' resources (R.java and target/resources.ap_), and tells Robolectric
# where those resources are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
out="$PWD/target"
rm -rf "$out/aar-exploded" "$out/generated-sources/r"
mkdir -p "$out/aar-exploded" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-exploded/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$out/classes/com/android/tools/test_config.properties"
