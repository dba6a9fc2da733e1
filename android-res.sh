#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin copied every AAR dependency to target/aar/<scope>/. This script
#  - unpacks each AAR and puts its classes.jar (+ libs/*.jar) on the class path by extracting
#    them into target/classes (test-scope AARs, e.g. androidx.test:monitor: target/test-classes);
#  - compiles src/main/res + every AAR's res/ with aapt into target/resources.ap_ and writes R.java
#    (target/generated-sources/r) for the manifest package, for the packages in $1 (colon separated)
#    and for every AAR that has resources: their classes use <libpackage>.R, which no AAR contains;
#  - writes com/android/tools/test_config.properties, which points Robolectric at resources.ap_.
set -e
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
S=""; P="$1"
for aar in $T/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); d=$T/aar-unpacked/$(basename "$aar" .aar)
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  rm -rf "$d"; mkdir -p "$d" "$out"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$scope" = test ] && continue
  [ -d "$d/res" ] && S="$S -S $d/res"
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # src/main/java holds androidx.viewpager.R already: no second one
  [ -s "$d/R.txt" ] && [ "$pkg" != androidx.viewpager ] && P="$P:$pkg"
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -I "$FW" -M src/main/AndroidManifest.xml -S src/main/res $S \
  -J $T/generated-sources/r --extra-packages "${P#:}" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
PROPS
