#!/bin/bash
# Unpacks each AAR that Maven copied, puts its classes.jar on the class path (target/classes, or target/test-classes for
# test-only AARs), then makes R (final ids) and the resource apk with Debian's aapt, and writes the
# test_config.properties through which Robolectric finds the app's resources.
set -euo pipefail
target=$1
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen" src/main/assets
res_args=()
packages=()
for file in $(find "$aars" -name '*.aar' | sort); do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unzipped" ]; then
    case $aar in
      */androidx/test/*) dest=$target/test-classes ;;
      *) dest=$target/classes ;;
    esac
    unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$dest" || [ $? = 11 ]  # 11: only META-INF inside
    touch "$aar/.unzipped"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath src/main/assets)
android_custom_package=com.Welrerio.LEDBluetoothV2
PROPS
