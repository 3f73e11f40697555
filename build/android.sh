#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources, from the project root).
# Maven puts no AAR on a class path and has no resource step, so this script:
#  1. unpacks each AAR that dependency:copy-dependencies left in target/aars/<scope>/ and puts its classes.jar and
#     libs/*.jar into target/classes (compile and runtime scope) or target/test-classes (test scope);
#  2. merges src/main/res with the AARs' resources and runs Debian's aapt against the API 29 framework-res.apk, which
#     writes R for com.welvafen.camera and every library package that has resources, and the resource package;
#  3. writes com/android/tools/test_config.properties, through which Robolectric finds the manifest and resources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/tmp"

res_args=()
packages=()
for scope in compile runtime test; do
  [ -d "$T/aars/$scope" ] || continue
  out="$T/classes"
  [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name="x"/> in values files and a format on an android: attribute.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# androidx.core declares android:lStar (API 31), which the API 29 framework lacks: a second package named android
# declares only that attribute, at its real id.
lstar="$T/aar/lstar"
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"

# Assets: the app's own, and in stubs/assets those that a host bundles (the Flutter host's flutter_assets).
assets=()
for dir in src/main/assets stubs/assets; do
  if [ -d "$dir" ]; then assets+=(-A "$dir"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$lstar/lstar.apk" "${assets[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welvafen.camera
PROPS
