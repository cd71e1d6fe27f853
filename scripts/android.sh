#!/usr/bin/env bash
# Android side of the Maven build (called from pom.xml in generate-sources):
# puts each AAR's classes on the class path, links the project's res/ with the AARs' res/
# through Debian's aapt, writes R for every package, and tells Robolectric where the
# resources are. Usage: android.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
build=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
manifest=$root/src/main/AndroidManifest.xml
classes=$build/classes
mkdir -p "$classes" "$build/aar-unpacked" "$build/src"

res_dirs=(-S "$root/src/main/res")
packages=(com.callebex.sdk eu.wellevex.sdklite.video)
for aar in "$build"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir=$build/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 'module-info.class'
    done
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_dirs[@]}" "${assets[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$build/src" -F "$build/resources.ap_"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_merged_assets=$root/src/main/assets
android_resource_apk=$build/resources.ap_
android_custom_package=com.dralatec.app
PROPS
