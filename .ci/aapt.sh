#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR that it copied, put its classes in target/classes,
# and make R for this app and for the AARs with Debian's aapt (the resources go to target/r.apk).
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes
res="" pkgs=""
for f in dependency/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J gen -F r.apk
javac -nowarn -d classes $(find gen -name R.java)
