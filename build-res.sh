#!/bin/bash
# Maven puts no AAR on a class path and AARs hold no R classes: this unpacks each AAR's
# classes.jar into target/classes, makes R for the app and every AAR with Debian's aapt, and
# writes BuildConfig, the resources.ap_ and test_config.properties that Robolectric loads.
set -e
T=target
mkdir -p $T/classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for f in $T/aar/*.aar; do
  d=${f%.aar}; [ -d "$d" ] || unzip -qo "$f" -d "$d"
  # Debian's aapt reads ids only in their <item type="id"> form, and its framework has no lStar.
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
    -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g; s|android:lStar|lStar|g' {} +
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# BuildConfig: the backend the app talks to; for runs here, the stub backend on this machine.
cat > $T/generated-sources/r/app/linkapp/tv/BuildConfig.java <<J
package app.linkapp.tv;
public final class BuildConfig {
  public static final String DEFAULT_ENDPOINT = "${LINKAPP_ENDPOINT:-http://localhost:8787/}";
  public static final String VERSION_NAME = "1.0";
}
J
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.linkapp.tv
P
# The APKs the stub backend (stubs/StubBackend.kt) serves, one per manifest in stubs/apks.
mkdir -p $T/stub-apks
for d in stubs/apks/*/; do
  aapt package -f -M "$d/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/stub-apks/$(basename "$d").apk"
done
