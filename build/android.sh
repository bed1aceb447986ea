#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (their classes onto the class paths), links
# the app's resources with Debian's aapt into target/resources.ap_ and R.java, and writes the
# config through which Robolectric finds them.
set -euo pipefail
base=$1
framework=$2
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_dirs=(-S "$base/src/main/res")
for kind in main test; do
  dest=$target/classes
  [ "$kind" = test ] && dest=$target/test-classes
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/$kind-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_dirs+=(-S "$dir/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat \
  -I "$framework" -M "$base/src/main/AndroidManifest.xml" "${res_dirs[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# androidx.core.R is committed with its own ids; aapt does not write it.
rm -f "$target/generated-sources/r/androidx/core/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zensavia.micropurge
PROPS
