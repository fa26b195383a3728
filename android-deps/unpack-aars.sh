#!/usr/bin/env bash
# Merges each AAR's classes.jar and libs/*.jar into target/classes, and copies its res/ (with the two forms
# aapt 1 rejects rewritten) to target/aar-res/<name>/res, its package name beside it in target/aar-res/<name>/package.
set -euo pipefail
target=$1
rm -rf "$target/aar-x" "$target/aar-res"
mkdir -p "$target/classes" "$target/aar-x" "$target/aar-res"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        out="$target/aar-res/$name"
        mkdir -p "$out"
        cp -r "$dir/res" "$out/res"
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 > "$out/package"
        # aapt 1: <id name="x"/> becomes <item type="id" name="x"/>; no format= on an android: attr in a
        # styleable; android:lStar is unknown to the API 29 framework-res.apk.
        find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#<attr name="android:lStar"\s*/>##g' {} +
    fi
done
