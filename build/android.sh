#!/usr/bin/env bash
# Android part of the Maven build (no Android Gradle plugin here):
# unpacks the aars that Maven copied to $1/aars, puts their classes where javac and surefire
# read them, compiles src/main/res with the libraries' res/ by Debian's aapt into R sources
# and a resource package, and tells Robolectric where that package is.
set -eu
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.norsalix.art.coloring.color.by.number.cn
# packages whose R the code imports besides the app's own
extra=net.vallara.ads:net.vallara.ads.adadapter.res:net.vallara.ads.adadapter.resources

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    # the aar's classes: monitor is Robolectric's own and goes to the test classes only
    out=$target/classes; [ "$name" = androidx.test.monitor ] && out=$target/test-classes
    [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -qo "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    extra=$extra:$pkg
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPS
