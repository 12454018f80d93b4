#!/usr/bin/env bash
# Extracts the classes of the AARs and jars that maven-dependency-plugin copied into target/aars/main
# (into target/classes) and target/aars/test (into target/test-classes), links app and library
# resources with Debian's aapt into target/resources.ap_, generating the libraries' R classes, and
# writes Robolectric's test_config.properties.
set -euo pipefail
basedir=$1
target=$basedir/target
aars=$target/aars
gen=$target/generated-sources/aapt
tmp=$target/aapt-tmp
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$gen" "$tmp" "$aars"/*/*/
mkdir -p "$gen" "$tmp" "$target/test-classes/com/android/tools"
res_args=()
pkgs=()
for f in "$aars"/main/*.jar; do unzip -qo "$f" -d "$target/classes"; done
for f in "$aars"/*/*.aar; do
  d=${f%.aar}
  unzip -qo "$f" -d "$d"
  case $f in "$aars"/main/*) out=$target/classes ;; *) out=$target/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -f "$target"/{classes,test-classes}/{module-info.class,META-INF/MANIFEST.MF}
# aapt v1 rejects aapt2's <id name="x"/>, and links against API 29, which lacks android:lStar.
find "$aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
# Nor android:usesPermissionFlags (API 31): aapt links a manifest without it; Robolectric reads the real one.
sed 's/android:usesPermissionFlags="[^"]*"//' "$basedir/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$target/AndroidManifest.xml" \
  -S "$basedir/src/main/res" "${res_args[@]}" -I "$framework" \
  --custom-package aapt.unused -J "$tmp" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
rm -rf "$tmp/aapt"
cp -r "$tmp"/. "$gen"/
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=gr.dralemex.spike
PROPS
