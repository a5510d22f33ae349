#!/bin/sh
# generate-sources step (run by exec-maven-plugin from the project dir):
# unpack each aar from target/aar into target/classes, run aapt over app + aar resources
# (R.java -> target/generated-sources/r, resource apk -> target/app.ap_),
# and write Robolectric's com/android/tools/test_config.properties.
set -e
T=${1:-$PWD/target}; X=$T/aar-x; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f src/main/AndroidManifest.xml ] || { echo "missing src/main/AndroidManifest.xml" >&2; exit 1; }
rm -rf $X $T/generated-sources/r
mkdir -p $X $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""; PKGS=""
[ -d src/main/res ] && RES="-S src/main/res"
for a in $T/aar/*.aar; do
  [ -f "$a" ] || continue
  d=$X/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I $FW -J $T/generated-sources/r ${PKGS:+--extra-packages $PKGS} -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/app.ap_
android_custom_package=com.music.armaanmaliksongs
P
