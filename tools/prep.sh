#!/usr/bin/env bash
# Android build step for Maven: unpacks the AndroidX AARs onto the class paths and makes R with Debian's aapt.
set -eu
t=target; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aars" "$t/gen"

unpack() { # aar, dir of classes
  local aar=$1 out=$2 name d
  name=$(basename "$aar" .aar); d="$t/aars/$name"
  [ -d "$d" ] && return 0
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$d/jar" && rm -f "$d/jar/META-INF/MANIFEST.MF"
    for m in "$d"/jar/META-INF/*.kotlin_module; do [ -f "$m" ] && mv "$m" "${m%.kotlin_module}-$name.kotlin_module"; done
    cp -r "$d/jar/." "$out/" && rm -rf "$d/jar"
  done
  if [ -d "$d/res" ]; then # aapt 1 reads neither <id name> nor attributes newer than API 29
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    grep -rhoE 'android:[A-Za-z]+' "$d/res" | sort -u | while read -r a; do
      grep -qx "${a#android:}" "$t/fw-attrs.txt" || grep -rlF "\"$a\"" "$d/res" | xargs -r sed -i "/\"$a\"/d"
    done
  fi
}

[ -f "$t/fw-attrs.txt" ] || aapt dump resources "$fw" | sed -nE 's/.*android:attr\/([A-Za-z]+):.*/\1/p' | sort -u > "$t/fw-attrs.txt"
tr ':' '\n' < "$t/aar-runtime.txt" | grep . | while read -r a; do unpack "$a" "$t/classes"; done
tr ':' '\n' < "$t/aar-test.txt" | grep . | grep -vxFf <(tr ':' '\n' < "$t/aar-runtime.txt") | while read -r a; do unpack "$a" "$t/test-classes"; done

res=(); pkgs=()
for d in "$t"/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf "$t/gen" && mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay --custom-package app.perplexity.computer.demo \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=app.perplexity.computer.demo
PROPS
