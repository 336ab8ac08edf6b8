#!/usr/bin/env bash
# Build step that Maven runs (generate-sources) in place of Android's Gradle plugin: puts the
# unpacked AARs' classes on the class path (target/classes), makes R for the app and for every
# library that reads its own R with Debian's aapt, and tells Robolectric where the compiled
# resources are. Argument: the build directory.
set -euo pipefail
target=$1
app=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aars/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
    done
    [ -d "$aar"res ] && res+=(-S "$aar"res)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
    # androidx.cardview's R is the app's own (src/main/java), with ids pinned in res/values/public.xml.
    [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done

aapt package -f -m --auto-add-overlay \
    -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.app.knowme
EOF
