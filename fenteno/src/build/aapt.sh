#!/usr/bin/env bash
# Makes R for io.fenteno and for every library package, and the resource APK that Robolectric loads,
# with Debian's aapt. The ids are not constants, so a module built on this one can make R again for its
# own resource APK. Arguments: the module folder, the build folder, the folder of unpacked AARs, then
# the resource folders of project modules it builds on (the example app gives the SDK's).
set -euo pipefail
module=$1; target=$2; aars=$3; shift 3
framework=/usr/share/android-framework-res/framework-res.apk
res="$target/lib-res"; gen="$target/generated-sources/r"
rm -rf "$res" "$gen"; mkdir -p "$res" "$gen"
own=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$module/src/main/AndroidManifest.xml" | head -n 1)
packages=(io.fenteno); sources=()
[ -d "$module/src/main/res" ] && sources+=(-S "$module/src/main/res")
for extra in "$@"; do sources+=(-S "$extra"); done
for aar in "$aars"/*/; do
  name=$(basename "$aar")
  [ -f "$aar/AndroidManifest.xml" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  [ -d "$aar/res" ] || continue
  cp -r "$aar/res" "$res/$name"
  sources+=(-S "$res/$name")
done
# aapt (v1) rejects a few newer forms in the libraries' values: rewrite them in these copies only.
python3 "$(dirname "$0")/aapt_compat.py" "$res"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx "$own" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$module/src/main/AndroidManifest.xml" "${sources[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=$own
PROPS
