#!/bin/bash
# Android resources + AAR classes for the Maven build. Run by the antrun step in generate-sources,
# after it has copied every AAR (transitive and test scope) to target/aars/.
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=(-S src/main/res) pkgs=() assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p $T/classes $T/generated-sources/r
for aar in $T/aars/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  # AAR classes -> target/classes: seen by kotlinc/javac and on surefire's class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  # AARs with resources: compiled together with the app's, each gets its own R class
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 lacks aapt2's <id name="x"/> shorthand (lifecycle, savedstate)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/app.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name R.java)
