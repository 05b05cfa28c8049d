#!/usr/bin/env bash
# Build step run by pom.xml: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on every class path, mends what aapt v1 rejects in their resources, links
# them with the app's own through aapt into target/r (R) and target/resources.ap_, and tells
# Robolectric where those are.
set -e
t=target
rm -rf $t/aars $t/r && mkdir -p $t/aars $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[1-4]
  find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g;
    s/<attr format="[^"]*" name="android:/<attr name="android:/g;
    s#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find "$d"/res/layout* -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} + 2>/dev/null || true
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ -S src/main/res "${res[@]}"
# Library code reads its own package's R: each gets one whose nested classes extend the app's.
app=$t/r/info/talveto/ecriso/R.java
sed -i 's/public static final class/public static class/' $app
kinds=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' $app)
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = info.talveto.ecriso ] && continue
  mkdir -p $t/r/${p//.//}
  { echo "package $p; public final class R {"
    for k in $kinds; do echo "public static final class $k extends info.talveto.ecriso.R.$k {}"; done
    echo "}"; } > $t/r/${p//.//}/R.java
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=info.talveto.ecriso\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
