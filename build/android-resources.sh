#!/usr/bin/env bash
# Packages the app's resources with the unpacked AARs' ones (Debian's aapt), generates R for the
# library packages, puts each AAR's classes on the class path and tells Robolectric where the
# packaged resources are. Run by Maven in generate-sources, after the AARs are copied.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
aars=target/aar-unpacked
fixed=target/aar-res
gen=target/generated-sources/r
rm -rf "$aars" "$fixed" "$gen"
for aar in target/aar/*.aar; do
  mkdir -p "$aars/$(basename "$aar" .aar)"
  (cd "$aars/$(basename "$aar" .aar)" && jar xf "$root/$aar")
done
mkdir -p "$fixed" "$gen" target/classes target/test-classes/com/android/tools
res=() packages=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  # classes.jar and any bundled libs/*.jar become part of the class path.
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && (cd target/classes && jar xf "$root/$jar" && rm -rf META-INF/MANIFEST.MF)
  done
  # Each AAR that has an R.txt gets its own R, holding every id of the packaged resources.
  [ -s "$dir"R.txt ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -1)")
  [ -d "$dir"res ] || continue
  cp -r "$dir"res "$fixed/$name"
  # This aapt knows neither android:lStar nor the <id/> shorthand.
  { grep -rlE 'lStar|<id name=' "$fixed/$name" || true; } | xargs -r sed -i -E \
    -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' \
    -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g'
  res+=(-S "$fixed/$name")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F target/resources.ap_
# The committed R classes are the ones compiled.
rm -f "$gen/cloud/sydevio/mobile/R.java" "$gen/androidx/recyclerview/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/target/resources.ap_
android_custom_package=cloud.sydevio.mobile
PROPS
