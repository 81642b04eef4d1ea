#!/usr/bin/env bash
# Run by Maven before compiling: fetches Capacitor from npm, unpacks each AAR's classes into
# target/classes and links the app's, Capacitor's and the AARs' resources with Debian's aapt.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/gen target/assets
mkdir -p target/classes target/gen target/assets target/aar-x
cp -r src/main/assets/. $cap/assets/. target/assets
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
    # aapt 1 knows no <id name="…"/> tag.
    sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/values.xml
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J target/gen -F target/app.ap_
rm target/gen/xyz/brirero/app/R.java
