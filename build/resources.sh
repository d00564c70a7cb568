#!/usr/bin/env bash
# Unpacks the AAR libraries (their classes into target/classes, their res/ beside them) and runs
# Debian's aapt once: R.java for the app and every library package, and the resources apk that
# Robolectric reads. Arguments: the project folder and its build folder.
set -euo pipefail
base=$1 target=$2
res=(-S "$base/src/main/res") pkgs=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$target/classes"
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt v1 rejects a format on android: attributes, <id> in values and forward @id references.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
