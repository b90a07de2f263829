#!/bin/bash
# Puts the classes of the AARs that Maven copied (target/aar, target/test-aar) on the class path
# and makes R and target/resources.ap_ with Debian's aapt against framework-res.apk.
set -e
T=target
res=()
pkgs=()
for kind in aar test-aar; do
  out=$T/classes
  [ $kind = test-aar ] && out=$T/test-classes
  mkdir -p $out
  for f in $T/$kind/*.aar; do
    d=$T/aar-x/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    [ $kind = aar ] || continue
    if [ -d "$d/res" ]; then
      # aapt v1 reads no <id name="x"/>
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
  done
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
