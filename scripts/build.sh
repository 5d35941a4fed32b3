#!/usr/bin/env bash
# Does what Maven can't: puts the AARs' classes on the class paths, packages each variant's resources
# with aapt for Robolectric, and makes the update server's key, the trust store, the hosts file and
# the signed update APKs. Usage: build.sh <androidx core aar> <androidx test monitor aar>
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar $t/classes $t/stage/assets $t/updates $t/other
unzip -qo "$1" classes.jar -d $t/aar && unzip -qo $t/aar/classes.jar -d $t/classes
unzip -qo "$2" classes.jar -d $t/aar && unzip -qo $t/aar/classes.jar -d $t/monitor

variant() { # name, manifest, assets, aapt options: the resource apk and the test_config pointing at it
  aapt package -f -M "$2" -S src/main/res -A "$3" -I $framework -F $t/$1.ap_ "${@:4}"
  mkdir -p $t/$1-config/com/android/tools
  echo "android_resource_apk=$PWD/$t/$1.ap_" > $t/$1-config/com/android/tools/test_config.properties
}
variant prod src/main/AndroidManifest.xml src/main/assets
sed 's/ru\.jalnetro\.crm\.updates/ru.jalnetro.crm.stage.updates/' src/main/AndroidManifest.xml > $t/stage/AndroidManifest.xml
sed 's#https://portal#https://test.portal#' src/main/assets/capacitor.config.json > $t/stage/assets/capacitor.config.json
variant stage $t/stage/AndroidManifest.xml $t/stage/assets --rename-manifest-package ru.jalnetro.crm.stage --debug-mode

key() { # alias, keystore, keytool options
  keytool -genkeypair -alias "$1" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$1" -keystore "$2" -storepass changeit "${@:3}"
}
if [ ! -f $t/truststore.jks ]; then
  key portal.example $t/server.p12 -ext SAN=dns:portal.example,dns:test.portal.example
  keytool -exportcert -alias portal.example -keystore $t/server.p12 -storepass changeit -file $t/server.cer
  key release $t/signing.p12
  key other $t/signing.p12
  keytool -exportcert -alias release -keystore $t/signing.p12 -storepass changeit -file $t/release.cer
  keytool -importcert -noprompt -alias portal.example -file $t/server.cer -keystore $t/truststore.jks -storetype JKS -storepass changeit
fi
echo "127.0.0.1 portal.example test.portal.example" > $t/hosts

# The update: this app at versionCode 2, signed by the installed app's key, and a copy signed by another key
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I $framework --version-code 2 --version-name 2.0 --replace-version -F $t/unsigned.apk
jarsigner -keystore $t/signing.p12 -storepass changeit -signedjar $t/updates/2.apk $t/unsigned.apk release > /dev/null
jarsigner -keystore $t/signing.p12 -storepass changeit -signedjar $t/other/2.apk $t/unsigned.apk other > /dev/null
printf '{"versionCode": 2, "versionName": "2.0", "sha256": "%s"}\n' "$(sha256sum $t/updates/2.apk | cut -d' ' -f1)" > $t/updates/latest.json
