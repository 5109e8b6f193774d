#!/usr/bin/env bash
# Run by pom.xml (generate-sources), after the AARs are copied into target/aar/.
# Puts the AARs' classes on the class path, links the app's, Capacitor's and the AARs' res into one
# resource apk with Debian's aapt (writing R for Capacitor and each AAR package), merges the assets,
# and points Robolectric at all three.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
out=target

mkdir -p "$out/classes" "$out/generated-sources/r" "$out/assets" "$out/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=()
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -q "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # androidx.viewpager's R is in src/main/java.
  [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
  if [ -d "$aar/res" ]; then
    # Debian's aapt reads <item type="id" name="x"/>, not <id name="x"/>.
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$aar/res")
  fi
done

cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  -J "$out/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/app-res.apk"

abs=$(pwd)/$out
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$abs/app-res.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$abs/assets
android_custom_package=net.galvodor.app
EOF
