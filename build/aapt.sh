#!/bin/bash
# aapt v1: the R classes (for com.campus_shield, com.melrorel.campusshield, com.melrorel.shared and every AAR's
# package, compiled into target/classes) and target/resources.ap_, the resources apk Robolectric reads; its path
# goes to com/android/tools/test_config.properties on the test class path. App res first, then the AARs' res
# (unpacked and edited by build/aars/unpack.sh).
set -e
cd "$(dirname "$0")/.."
AARS=build/aars/target/aar
APK=target/resources.ap_
mkdir -p target/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$APK" > target/test-classes/com/android/tools/test_config.properties
if [ -f $APK ] && [ -f target/classes/com/campus_shield/R.class ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml build/aapt.sh $AARS/.done -newer $APK | head -1)" ]; then
    exit 0
fi
args=(-S src/main/res)
pkgs=com.melrorel.campusshield:com.melrorel.shared
mkdir -p target/assets
for d in $AARS/*/; do
    [ -d $d/res ] && args+=(-S $d/res)
    [ -d $d/assets ] && cp -r $d/assets/. target/assets/
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r target/classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs \
    -J target/generated-sources/r -F $APK.tmp
# core 1.9.0 reads ColorStateListItem_android_lStar, whose attr aapt v1 cannot know: let it read the app lStar.
find target/generated-sources/r -name R.java -exec sed -i -E \
    's/^( *)public static final int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -Xlint:none --release 11 -d target/classes $(find target/generated-sources/r -name R.java)
mv $APK.tmp $APK
