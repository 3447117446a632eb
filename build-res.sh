#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path (androidx.test ones on the test class path) and makes R and the resource
# apk with Debian's aapt, from src/main/res and each AAR's res.
set -e
T=target; S="-S src/main/res"
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -d "$d" ] || { mkdir -p "$d"; (cd "$d" && jar xf "../../aars/$n.aar"); }
  case $n in androidx.test*) c=$T/test-classes ;; *) c=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && (cd $c && jar xf "../aar/$n/classes.jar")
  [ -d "$d/res" ] && S="$S -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
