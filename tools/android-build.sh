#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the classes of the AARs that the dependency plugin copied
# into target/aar (test-only ones into target/test-classes) and builds the resource package and the
# library R classes with aapt against Debian's framework-res.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
x=$t/aar/x
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$x" "$t/generated-sources/aapt"
mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$x/$name" ] && continue
  unzip -q -o "$aar" -d "$x/$name"
  out=$t/classes
  case "$aar" in "$t"/aar/test/*) out=$t/test-classes ;; esac
  [ -f "$x/$name/classes.jar" ] && unzip -q -o "$x/$name/classes.jar" -d "$out"
done
# Debian's framework-res is API 29 and has no lStar attribute.
sed -i '/<attr name="android:lStar"\/>/d' "$x"/core-1.9.0/res/values/values.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$x"/media3-session-*/res -S "$x"/core-1.9.0/res -S "$x"/media-1.7.0/res \
  --extra-packages androidx.media3.session:androidx.core:androidx.media -m \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# The app's own R is the checked-in src/main/java/.../R.java.
rm -rf "$t/generated-sources/aapt/com/ralsaren"
