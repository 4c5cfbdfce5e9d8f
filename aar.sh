#!/bin/bash
# Build step run by pom.xml (generate-sources): takes each AAR that maven-dependency-plugin copied
# to target/aar apart, puts its classes.jar into target/classes (the compile and test class path),
# packages src/main/AndroidManifest.xml and every res/ with Debian's aapt into target/app.apk, writes
# the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  # aapt 1 reads <id name=".."/> only as <item type="id" name=".."/>, and Debian's framework-res
  # (Android 10) has no android:lStar.
  [ -d "$d/res" ] && res+=(-S "$d/res") && find "$d/res" -path '*/values*/*.xml' -exec \
    sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -F $T/app.apk -m -J $T/generated-sources/r --extra-packages "$extra"
# ru.drabera.tv.R is committed with the same ids (res/values/public.xml).
rm -f $T/generated-sources/r/ru/drabera/tv/R.java
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=ru.drabera.tv
P
