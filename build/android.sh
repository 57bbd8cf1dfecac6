#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that Maven copied to
# target/aars (main ones onto the main class path, test-only ones onto the test class path),
# then runs aapt on the app's and the libraries' resources to make R and the resource apk,
# and writes the config through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/unpacked
gen=$target/generated-sources/r
config=$target/robolectric/com/android/tools
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$config" "$target/classes" "$target/test-classes"

res=()
packages=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  classes=$target/test-classes
  [ -e "$target/aars/main/$name.aar" ] && classes=$target/classes
  dir=$out/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt wants <item type="id" name="x"/> where a few libraries write <id name="x"/>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/robolectric/resources.ap_"

cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/robolectric/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.calverio.calverio
PROPS
