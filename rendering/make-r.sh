#!/usr/bin/env bash
# Makes R.java and the resource APK with Debian's aapt from the module's res/ and the AARs' res/, and points
# Robolectric at them through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
root=$1 aars=$2 target=$3
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=() packages=()
[ -d "$root/src/main/assets" ] && args+=(-A "$root/src/main/assets")
for dir in "$aars"/*/; do
    args+=(-S "$dir/res")
    packages+=("$(cat "$dir/package")")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=ai.bellalin.rendering
PROPS
