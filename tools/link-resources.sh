#!/usr/bin/env bash
# Part of the build (run by maven-antrun at generate-sources): puts the classes of every unpacked
# AAR on the class path (target/classes), links the app's and the AARs' resources with Debian's
# aapt into R.java and target/resources.ap_, compiles R, and tells Robolectric where they are.
set -euo pipefail
T=$PWD/target
A=$T/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A" "$T/classes" "$T/generated-sources/r" "$T/assets" "$T/test-classes/com/android/tools"

for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$A/$n" ] || unzip -qo "$f" -d "$A/$n"
done

res_args=()
packages=()
for d in "$A"/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # the old aapt rejects <id name="…"/> in values; the unpacked copy is rewritten
    { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" ${extra:+--extra-packages "$extra"}
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=top.pelriria.xztv
PROPS
