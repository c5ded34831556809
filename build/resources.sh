#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (Maven puts no AAR on a class
# path), puts their classes in target/classes, and runs aapt over our resources and theirs. aapt
# writes R for every library package; our own R.java is committed with fixed ids (res/values/public.xml
# pins them), so aapt's copy of it is dropped.
set -euo pipefail
t=target
out=$t/generated-sources/aapt
rm -rf "$t/aar" "$out"
mkdir -p "$t/aar" "$t/classes" "$out"
res=() packages=()
for aar in $(find "$t/aars" -name '*.aar' | sort); do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
    --extra-packages "$extra" -F "$t/resources.ap_"
rm -f "$out/com/zenmera/tv/R.java"
