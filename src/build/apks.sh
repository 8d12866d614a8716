#!/usr/bin/env bash
# Builds what the distribution server stand-in serves: current.apk (the installed build, 0.2.3) and
# update.apk (a newer one, 0.2.4), the app's own manifest and resources with its compiled classes,
# signed (v2/v3) with a key made here; update.cer is that key's certificate. Usage: apks.sh framework-res.apk
set -e
cd target
[ -f update.jks ] || keytool -genkeypair -keystore update.jks -storepass kiosk-build -alias update \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=kiosk -noprompt > /dev/null
keytool -exportcert -keystore update.jks -storepass kiosk-build -alias update -file update.cer > /dev/null
for build in current:23:0.2.3 update:24:0.2.4; do
  IFS=: read -r name code version <<< "$build"
  aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res -I "$1" --replace-version \
    --version-code "$code" --version-name "$version" -F "$name.unsigned"
  (cd classes && aapt add "../$name.unsigned" $(find jp -name '*.class') > /dev/null)
  apksigner sign --ks update.jks --ks-pass pass:kiosk-build --v2-signing-enabled true \
    --v3-signing-enabled true --v4-signing-enabled false --out "$name.apk" "$name.unsigned"
done
