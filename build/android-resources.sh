#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the support-library AARs that Maven
# copied, makes R and the resource APK with Debian's aapt, and writes Robolectric's test config.
# Arguments: the target folder and the framework-res.apk to link against.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

resdirs=(); packages=()
for kind in main test; do
  into="$target/classes"; [ "$kind" = test ] && into="$target/test-classes"
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aars/$kind-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$into"
      done
    fi
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      resdirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

# The data_zip asset is data.zip as Config reads it, zipped from src/main/data_zip.
rm -f "$target/assets/data_zip"
(cd "$base/src/main/data_zip" && zip -q -r -X - .) > "$target/assets/data_zip"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" -A "$target/assets" \
  -S "$base/src/main/res" "${resdirs[@]}" --extra-packages "$extra:com.google.android.vending.expansion.downloader" -S "$base/stubs/res"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyvotor.igo.javaclient
PROPS
