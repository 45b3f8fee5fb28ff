#!/bin/bash
# Does for this Maven build what the Android Gradle plugin does for an app: unpacks the AARs that
# maven-dependency-plugin copied to target/aars and puts their classes on the class path
# (target/classes; Robolectric's own, from target/test-aars, into target/test-classes); builds the
# resource APK with Debian's aapt from the app's manifest, resources and assets and the libraries'
# resources; generates the libraries' R classes (not the app's: its committed R.java stays) and
# react-native-branch's BuildConfig; and writes the test_config.properties through which
# Robolectric finds the APK and the manifest.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/generated-sources/rnbranch"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/rnbranch/io/branch/rnbranch" \
  "$t/test-classes/com/android/tools"

res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip exits 1 on a warning, such as an empty classes.jar.
    [ -f "$jar" ] && { unzip -qqo "$jar" -d "$t/classes" || [ $? -eq 1 ]; }
  done
  if [ -d "$d/res" ]; then
    # android:lStar (API 31) is not in the API 29 framework that Debian's aapt links against, and
    # aapt (v1) reads ids only in the <item type="id"> form.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$t"/test-aars/*.aar; do
  unzip -qo "$aar" classes.jar -d "$t/aar/test"
  unzip -qo "$t/aar/test/classes.jar" -d "$t/test-classes"
done

# The app's R is committed, so only the libraries' R classes are generated: one R with every
# resource, under each library's package.
aapt package -f --auto-add-overlay --non-constant-id -0 tflite \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I "$framework" -F "$t/resources.ap_" -J "$t/aar" --custom-package "${pkgs[0]}"
for pkg in "${pkgs[@]}"; do
  mkdir -p "$t/generated-sources/r/${pkg//.//}"
  sed "s/^package .*;/package $pkg;/" "$t/aar/R.java" > "$t/generated-sources/r/${pkg//.//}/R.java"
done

version=$(sed -n 's/.*"version": *"\([^"]*\)".*/\1/p' "$base/node_modules/react-native-branch/package.json")
cat > "$t/generated-sources/rnbranch/io/branch/rnbranch/BuildConfig.java" <<JAVA
package io.branch.rnbranch;

public final class BuildConfig {
  public static final String RNBRANCH_VERSION = "$version";
}
JAVA

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bravitia.medical
PROPS
