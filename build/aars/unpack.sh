#!/bin/bash
# Unpacks each AAR in target/aar-files: its classes.jar (and libs/*.jar) into target/classes, the rest into
# target/aar/<name>/ for aapt, with the edits aapt v1 (against framework-res of Android 10) needs on these copies.
set -e
cd "$(dirname "$0")/target"
[ aar/.done -nt ../pom.xml ] && [ aar/.done -nt ../unpack.sh ] && exit 0
rm -rf aar && mkdir -p aar classes
for f in aar-files/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d classes; fi
    done
    rm -rf "$d"/classes.jar "$d"/libs "$d"/jni
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr name="android:[^"]*")[^/>]*format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
done
rm -f classes/META-INF/MANIFEST.MF classes/module-info.class
touch aar/.done
