#!/usr/bin/env bash
# Run by the Maven build at generate-sources (exec-maven-plugin); see shared recipe in README.
#  1. copies src/main/java, less the pom's build.excludes ($1: one glob a line), to
#     target/generated-sources/main, which both compilers build;
#  2. unpacks the AARs that maven-dependency-plugin copied to target/aars: classes into
#     target/classes, resources for aapt;
#  3. runs Debian's aapt: R classes into target/generated-sources/r, resources into target/resources.ap_;
#  4. writes the test_config.properties that Robolectric reads.
set -euo pipefail
shopt -s globstar nullglob
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] && command -v aapt >/dev/null || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

src=$target/generated-sources/main
rm -rf "$src" "$target/kotlin-classes" "$target/maven-status" "$target"/classes/{com/welnolin,io/swagger}; mkdir -p "$src" "$target/classes"
cp -r "$base/src/main/java/." "$src/"
while IFS= read -r pattern; do
  pattern=${pattern//[[:space:]]/}
  [ -n "$pattern" ] || continue
  for f in "$src"/$pattern; do rm -rf "$f"; done
done <<< "${1:-}"

resdirs=() packages=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
packages+=(com.welnolin.idcheckio.sdk com.welnolin.mobileconnectetmoi.android.client)
extra=$(IFS=:; echo "${packages[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resdirs[@]}" "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
{
  echo "android_resource_apk=$target/resources.ap_"
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
  echo "android_custom_package=com.welnolin.mobidem.client"
} > "$target/test-classes/com/android/tools/test_config.properties"
