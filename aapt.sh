#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied (classes into target/classes,
# test ones into target/test-classes), then packages the app's resources with Capacitor's and the
# AARs' into target/resources.ap_ with Debian's aapt, which writes Capacitor's R and each AAR's R.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=
for dir in aar test-aar; do
  out=target/classes; [ $dir = aar ] || out=target/test-classes
  for aar in target/$dir/*.aar; do
    x=${aar%.aar}
    rm -rf $x && unzip -qo $aar -d $x
    for jar in $x/classes.jar $x/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $out; done
    [ $dir = aar ] || continue
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
    [ -d $x/res ] || continue
    res+=(-S $x/res)
    # This aapt refuses the <id name=…/> shorthand and android:lStar (unknown to its framework-res).
    find $x/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
  done
done
mkdir -p target/assets target/generated-sources/r
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
