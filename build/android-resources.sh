#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin copied, compiles the app's and the AARs' resources with Debian's
# aapt into target/resources.ap_ and the libraries' R classes, and tells Robolectric where they are.
set -euo pipefail
target=target
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$gen" "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"

unpack() { # $1 = the AAR, $2 = where its classes go
  local dir=$target/aar/$(basename "$1" .aar) jar
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

resources=(-S src/main/res)
packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$target/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the short form <id name="…"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -0 arsc -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
# The app's own R.java, with its fixed ids, is the one compiled.
rm "$gen/ir/draravel/jibak/R.java"

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_merged_assets=$root/$target/assets
android_custom_package=ir.draravel.jibak
PROPERTIES
