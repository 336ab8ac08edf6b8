#!/usr/bin/env bash
# Build step that Maven runs (generate-sources) in place of Android's Gradle plugin: makes R for the
# app and for every library that reads its own R with Debian's aapt, from the app's res and the
# unpacked AARs' res, and tells Robolectric where the compiled resources are.
# Arguments: the build directory, the folder of unpacked AARs.
set -euo pipefail
target=$1
aars=$2
app=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$aars"/*/; do
    if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
    # androidx.cardview's R is the app's own (src/main/java), with ids pinned in res/values/public.xml.
    if [ -n "$package" ] && [ "$package" != androidx.cardview ]; then packages+=("$package"); fi
done

aapt package -f -m --auto-add-overlay \
    -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.app.knowme
PROPERTIES
