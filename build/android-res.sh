#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies that the dependency plugin copied into
# target/aar (their classes into target/classes), links the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_ with the libraries' R classes in target/generated-sources/r (the app keeps its
# committed R.java), and tells Robolectric where the manifest and that resource apk are.
set -euo pipefail
t=$PWD/target
gen=$t/generated-sources/r
config=$t/test-classes/com/android/tools
mkdir -p "$t/classes" "$gen" "$config"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] || continue
  # aapt 1 does not take the short form <id name="x"/>.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.appcompat | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/resources.ap_" \
  --custom-package androidx.appcompat --extra-packages "$extra"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$config/test_config.properties"
