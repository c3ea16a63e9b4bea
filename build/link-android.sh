#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources, with theirs, into R and
# one resource apk for Robolectric. Args: AAR folder, classes folder, R source folder, apk path.
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$aars/unpacked" "$gen"
mkdir -p "$aars/unpacked" "$classes" "$gen"
res=() packages=com.alvolor.hcframework
for aar in "$aars"/*.aar; do
    dir=$aars/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 rejects <id name="x"/> in values.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$apk" \
    -S "$base/src/main/res" "${res[@]}" --extra-packages "$packages"
# aapt writes a Manifest class beside each R; the first commit holds com.alvolor.bouncingbird's.
find "$gen" -name Manifest.java -delete
