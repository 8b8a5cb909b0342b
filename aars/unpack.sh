#!/bin/bash
# Unpacks each copied AAR into <target>/<artifactId>-<version>/ and merges their classes into one jar.
set -e
target=$1
cd "$target"
rm -rf classes-merged && mkdir classes-merged
for aar in aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$name" && mkdir "$name"
  unzip -q -o "$aar" -d "$name" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  # aapt v1 rejects <id name="x"/> in values; it takes <item type="id" name="x"/>
  [ -f "$name/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$name/res/values/values.xml"
  for jar in "$name"/classes.jar "$name"/libs/*.jar; do
    [ -f "$jar" ] && (cd classes-merged && unzip -q -o "../$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA')
  done
done
rm -f aars-classes.jar
(cd classes-merged && jar cf ../aars-classes.jar .)
