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
# BuildConfig: the backend the app talks to and the Downloader short-link base; for runs here,
# the stub backend on this machine.
cat > $T/generated-sources/r/app/linkapp/tv/BuildConfig.java <<J
package app.linkapp.tv;
public final class BuildConfig {
  public static final String DEFAULT_ENDPOINT = "${LINKAPP_ENDPOINT:-http://localhost:8787/}";
  public static final String DOWNLOADER_BASE = "${LINKAPP_DOWNLOADER_BASE:-http://localhost:8787/dl/}";
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 1;
}
J
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name '*.java')
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.linkapp.tv
P
# The APKs the stub backend (stubs/StubBackend.kt) serves, one per manifest in stubs/apks, signed
# with a key made here.
mkdir -p $T/stub-apks
[ -f $T/stub.jks ] || keytool -genkeypair -keystore $T/stub.jks -storepass stubpass -alias stub -keyalg RSA \
  -keysize 2048 -validity 3650 -dname CN=stub -noprompt >/dev/null
apk() {
  aapt package -f -M "$1" -I /usr/share/android-framework-res/framework-res.apk -F $T/unsigned.apk
  zipalign -f 4 $T/unsigned.apk "$2"
  apksigner sign --v4-signing-enabled false --ks $T/stub.jks --ks-pass pass:stubpass "$2"
}
# A folder with a splits file becomes a split bundle (<pkg>.apks): base.apk and one config split
# per listed qualifier.
for d in stubs/apks/*/; do
  p=$(basename "$d")
  if [ ! -f "$d/splits" ]; then apk "$d/AndroidManifest.xml" "$T/stub-apks/$p.apk"; continue; fi
  rm -rf $T/bundle && mkdir -p $T/bundle $T/split
  apk "$d/AndroidManifest.xml" $T/bundle/base.apk
  for q in $(cat "$d/splits"); do
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" split="config.%s">\n<application android:hasCode="false" />\n</manifest>\n' "$p" "$q" > $T/split/AndroidManifest.xml
    apk $T/split/AndroidManifest.xml "$T/bundle/split_config.$q.apk"
  done
  jar --create --no-manifest --file "$T/stub-apks/$p.apks" -C $T/bundle .
done
