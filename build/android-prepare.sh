#!/usr/bin/env bash
# Unpacks every Android library (.aar) that Maven copied to target/aar-files: its classes go into
# target/classes (javac's and the tests' classpath), its res/ into one aapt run with the app's res.
# aapt writes R.java for the app and every library package and the resource package that
# Robolectric loads (named in com/android/tools/test_config.properties on the test classpath).
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$aars/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar" && rm -rf META-INF)
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=me.galnetra.android.samsungevil
PROPS
