#!/bin/sh
# Run by Maven (initialize): unpacks the AARs that the dependency plugin copied to target/aar, puts their
# classes into target/classes, makes the R classes and target/resources.ap_ with Debian's aapt, and the
# self-signed certificate of the backend stand-in (stubs/server) that the tests trust.
set -e
t=$(pwd)/target
mkdir -p "$t/classes" "$t/generated-sources/r"
res="" pkgs=""
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    if [ -d "$d/res" ]; then
        # Debian's aapt 1 rejects <id name=".."/>
        find "$d/res" -name 'values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $d/res"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
[ -f "$t/stub.jks" ] || keytool -genkeypair -keystore "$t/stub.jks" -storepass stubpass -alias stub \
    -keyalg RSA -dname CN=stub -validity 3650 -ext SAN=dns:app-server.example,dns:api-server.example,dns:openapi.naver.com
