#!/usr/bin/env bash
# Unpacks the aars that maven-dependency-plugin copied to target/aar, puts their classes where javac
# and surefire see them (target/classes), and links the app's and the libraries' resources with
# Debian's aapt into R classes (target/generated-sources/r) and target/resources.ap_, which
# Robolectric reads. Also makes the stand-in server's certificate (see stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/lib $t/generated-sources/r
mkdir -p $t/lib $t/classes $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt rejects <id name="x"/> in values files.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The stand-in server's key (both host names in its SAN) and the trust store the tests' JVM uses.
if [ ! -f $t/stub-trust.p12 ]; then
  rm -f $t/stub-server.p12 $t/stub.crt
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=servidor-app.example \
    -ext SAN=dns:opendata-ajuntament.barcelona.cat,dns:servidor-app.example \
    -keystore $t/stub-server.p12 -storetype PKCS12 -storepass changeit -noprompt
  keytool -exportcert -alias stub -keystore $t/stub-server.p12 -storepass changeit -file $t/stub.crt
  keytool -importcert -alias stub -file $t/stub.crt -keystore $t/stub-trust.p12 -storetype PKCS12 \
    -storepass changeit -noprompt
fi
