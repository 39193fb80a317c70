#!/usr/bin/env bash
# Build step (generate-sources), run by the pom:
#  1. copies every source of src/main/java that tools/excluded.txt does not name into target/app-src;
#  2. unpacks the AARs' classes onto the class path (main: target/classes, test: target/test-classes);
#  3. builds the app's R, the libraries' R classes and the resource APK with Debian's aapt
#     (-I /usr/share/android-framework-res/framework-res.apk), and the properties Robolectric reads;
#     the assets are src/main/assets plus the avatar style definitions of the npm package
#     @dicebear/styles (fetched once with npm pack into target/npm).
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
T=$top/target

# 1. sources
rm -rf "$T/app-src"
mkdir -p "$T/app-src"
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | LC_ALL=C sort) > "$T/all-sources.txt"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' tools/excluded.txt | LC_ALL=C sort -u > "$T/excluded-sorted.txt"
LC_ALL=C comm -23 "$T/all-sources.txt" "$T/excluded-sorted.txt" > "$T/included.txt"
tar -C src/main/java -cf - -T "$T/included.txt" | tar -C "$T/app-src" -xf -

# 2. AARs
unpack() { # $1 folder of .aar files, $2 classes folder
  local aar name dir
  mkdir -p "$2" "$T/aar"
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -f "$dir/.unpacked" ]; then
      rm -rf "$dir"
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      touch "$dir/.unpacked"
    fi
    if [ ! -f "$2/.$name" ]; then
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
      for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
      done
      touch "$2/.$name"
    fi
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

# 3. resources
main_aars=()
for aar in "$T"/aars/main/*.aar; do main_aars+=("$T/aar/$(basename "$aar" .aar)"); done
stamp=$T/aar-res/.done
if [ ! -f "$stamp" ]; then
  rm -rf "$T/aar-res"
  python3 tools/aar_res.py filter "${main_aars[@]}" -o "$T/aar-res"
  touch "$stamp"
fi
res_args=(-S src/main/res)
for dir in "$T"/aar-res/*/res; do
  case "$dir" in */ids/res) ;; *) res_args+=(-S "$dir") ;; esac
done
res_args+=(-S "$T/aar-res/ids/res")
# The fallback avatars' style definitions are data from the registry's @dicebear/styles package.
styles=dicebear-styles-10.6.0
rm -rf "$T/assets"
mkdir -p "$T/assets/avatar-styles" "$T/npm"
[ -d src/main/assets ] && cp -R src/main/assets/. "$T/assets/"
[ -f "$T/npm/$styles.tgz" ] || (cd "$T/npm" && npm pack --silent --prefer-offline @dicebear/styles@10.6.0 >/dev/null)
for style in identicon rings; do
  tar -xzf "$T/npm/$styles.tgz" -O "package/dist/$style.min.json" > "$T/assets/avatar-styles/$style.json"
done
assets=(-A "$T/assets")
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_"
python3 tools/aar_res.py rclasses "$T/R.txt" "$T/generated-sources/r" "${main_aars[@]}"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lannerix.jennamessages
EOF
