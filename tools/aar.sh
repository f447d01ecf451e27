#!/usr/bin/env bash
# Unpacks AAR libraries for the Maven build (Maven itself cannot open them).
#   aar.sh classes AAR_DIR OUT_DIR          each AAR's classes.jar and libs/*.jar unzipped into OUT_DIR
#   aar.sh resources AAR_DIR BUILD_DIR FRAMEWORK_RES
#                                           the app's and the AARs' res linked by aapt: R.java into
#                                           BUILD_DIR/generated-sources/r, BUILD_DIR/app-resources.apk
set -euo pipefail
mode=$1 aars=$2
root=$(cd "$(dirname "$0")/.." && pwd)

case "$mode" in
classes)
    out=$3
    mkdir -p "$out"
    shopt -s nullglob
    for aar in "$aars"/*.aar; do
        tmp=$(mktemp -d)
        unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
        for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            unzip -qo "$jar" -d "$out"
        done
        rm -rf "$tmp"
    done
    ;;
resources)
    build=$3 framework=$4
    unpacked=$build/aar-unpacked
    rm -rf "$unpacked" "$build/generated-sources/r"
    mkdir -p "$unpacked" "$build/generated-sources/r"
    res_args=(-S "$root/src/main/res")
    packages=()
    for aar in "$aars"/*.aar; do
        name=$(basename "$aar" .aar)
        unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$unpacked/$name" 2>/dev/null || true
        if [ -d "$unpacked/$name/res" ]; then
            # aapt v1 refuses a format on a redeclared android: attribute
            find "$unpacked/$name/res" -path '*/values*' -name '*.xml' -exec \
                sed -i -E 's/<attr format="[^"]*" (name="android:[A-Za-z]+")/<attr \1/g; s/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' {} +
            res_args+=(-S "$unpacked/$name/res")
        fi
        if [ -s "$unpacked/$name/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -1)")
        fi
    done
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
        "${res_args[@]}" -A "$root/src/main/assets" -J "$build/generated-sources/r" \
        --extra-packages "$extra" -F "$build/app-resources.apk"
    ;;
*)
    echo "usage: $0 classes|resources ..." >&2
    exit 2
    ;;
esac
