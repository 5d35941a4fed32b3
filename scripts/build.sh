#!/usr/bin/env bash
# Run by Maven: unpacks the given AARs' classes, packages each variant's resources with aapt for
# Robolectric, and makes the update server's key, the trust store, the hosts file and the update APKs.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/stage/assets $t/update $t/updates $t/other
for aar in "$@"; do
  unzip -qo "$aar" classes.jar -d $t/aar && unzip -qo $t/aar/classes.jar -d $t/classes
done

variant() { # name, manifest, assets, aapt options: the resource apk and the test_config pointing at it
  aapt package -f -M "$2" -S src/main/res -A "$3" -I $framework -F $t/$1.ap_ "${@:4}"
  mkdir -p $t/$1-config/com/android/tools
  echo "android_resource_apk=$PWD/$t/$1.ap_" > $t/$1-config/com/android/tools/test_config.properties
}
variant prod src/main/AndroidManifest.xml src/main/assets
sed 's/crm\.updates/crm.stage.updates/' src/main/AndroidManifest.xml > $t/stage/AndroidManifest.xml
sed 's#https://portal#https://test.portal#' src/main/assets/capacitor.config.json > $t/stage/assets/capacitor.config.json
variant stage $t/stage/AndroidManifest.xml $t/stage/assets --rename-manifest-package ru.jalnetro.crm.stage --debug-mode

keys() { # keytool command, alias, keystore, options
  keytool -$1 -alias $2 -keystore $3 -storepass changeit "${@:4}"
}
if [ ! -f $t/truststore.jks ]; then
  keys genkeypair release $t/signing.p12 -keyalg RSA -validity 3650 -dname CN=release
  keys genkeypair other $t/signing.p12 -keyalg RSA -validity 3650 -dname CN=other
  keys genkeypair portal.example $t/server.p12 -keyalg RSA -validity 3650 -dname CN=portal.example -ext SAN=dns:portal.example,dns:test.portal.example
  keys exportcert release $t/signing.p12 -file $t/release.cer
  keys exportcert portal.example $t/server.p12 -file $t/server.cer
  keys importcert portal.example $t/truststore.jks -noprompt -file $t/server.cer -storetype JKS
fi
echo "127.0.0.1 portal.example test.portal.example" > $t/hosts

# The update: this app at versionCode 2, signed by the installed app's key and, in other/, by another
# key. Android takes a jarsigner signature alone only from an APK that targets SDK 29 or lower.
sed 's/targetSdkVersion="[0-9]*"/targetSdkVersion="29"/' src/main/AndroidManifest.xml > $t/update/AndroidManifest.xml
aapt package -f -M $t/update/AndroidManifest.xml -S src/main/res -I $framework --version-code 2 --version-name 2.0 --replace-version -F $t/update/2.apk
jarsigner -keystore $t/signing.p12 -storepass changeit -signedjar $t/updates/2.apk $t/update/2.apk release > /dev/null
jarsigner -keystore $t/signing.p12 -storepass changeit -signedjar $t/other/2.apk $t/update/2.apk other > /dev/null
printf '{"versionCode": 2, "versionName": "2.0", "sha256": "%s"}\n' "$(sha256sum $t/updates/2.apk | cut -d' ' -f1)" > $t/updates/latest.json
