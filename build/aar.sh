#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# and links the app's resources with theirs through Debian's aapt (R.java for every package).
# Usage: aar.sh <target dir> <framework-res.apk>
set -euo pipefail
T=$1
FW=$2
PROJECT=$(cd "$(dirname "$0")/.." && pwd)
OWN_PACKAGES=com.oblavan.downloadmanager:com.oblavan.dirselect:com.oblavan.android_util

unpack() { # <aar> <unpack dir> <classes dir>
    mkdir -p "$2" "$3"
    (cd "$2" && jar xf "$1")
    for j in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$j" ] && (cd "$3" && jar xf "$j")
    done
    rm -rf "$3/META-INF"
}

rm -rf "$T/aar/unpacked"
res_args=()
packages=$OWN_PACKAGES
for aar in "$T"/aar/main/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/unpacked/$name"
    unpack "$aar" "$dir" "$T/classes"
    if [ -d "$dir/res" ]; then
        # This aapt rejects <id name="x"/> in values; the older form means the same.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages:$pkg"
done

# AARs that only the tests use (androidx.test:monitor) go to the test class path.
for aar in "$T"/aar/test/*/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$T/aar/unpacked/$name" ] || unpack "$aar" "$T/aar/unpacked/test/$name" "$T/test-classes"
done

mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay \
    -M "$PROJECT/src/main/AndroidManifest.xml" -I "$FW" \
    -S "$PROJECT/src/main/res" "${res_args[@]}" \
    -J "$T/generated-sources/aapt" -F "$T/app.ap_" \
    --extra-packages "$packages"
