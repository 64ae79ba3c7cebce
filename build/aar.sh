#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars on the class paths, and links
# the app's resources with Debian's aapt: R for the app and each library, and target/resources.ap_
# for Robolectric. Called by pom.xml in generate-sources; $1 is the local Maven repository.
set -euo pipefail
export LC_ALL=C
repo=$1
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
all=$repo/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
rm -rf $t/aar-unpacked $t/resources.ap_
mkdir -p $t/aar-unpacked $t/classes $t/test-classes $t/generated-sources/r

res_args=() packages=()
for kind in main test; do
  [ -d $t/aars/$kind ] || continue
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  while IFS= read -r aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    [ -d "$dir" ] && continue   # test scope repeats the main AARs
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      python3 build/fix_res.py "$dir/res"
      res_args+=(-S "$dir/res")
    fi
    if [ $kind = main ] && [ -f "$dir/AndroidManifest.xml" ]; then
      packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done < <(find $t/aars/$kind -name '*.aar' | sort)
done

# framework-res.apk is API 29; the attributes and colours the libraries use from later APIs are
# declared with android-all's ids in a small package "android" that aapt takes as a second -I.
extra=$t/android-extra
if [ ! -f $extra/extra.apk ]; then
  mkdir -p $extra/res/values
  aapt dump resources $fw > $extra/dump.txt
  {
    echo '<resources>'
    for type in attr color; do
      sed -nE "s/.* android:\\^?$type(-private)?\\/([A-Za-z0-9_]+):.*/\\2/p" $extra/dump.txt | sort -u > $extra/have.txt
      javap -cp "$all" -constants "android.R\$$type" | sed -nE 's/.* int ([A-Za-z0-9_]+) = (-?[0-9]+);/\1 \2/p' | sort -u -k1,1 > $extra/all.txt
      join -v1 $extra/all.txt $extra/have.txt | while read -r n v; do
        if [ $type = attr ]; then printf '  <attr name="%s"/>\n' "$n"; else printf '  <color name="%s">#ff808080</color>\n' "$n"; fi
        printf '  <public type="%s" name="%s" id="0x%08x"/>\n' $type "$n" "$v"
      done
    done
    echo '</resources>'
  } > $extra/res/values/values.xml
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $extra/AndroidManifest.xml
  aapt package -f -x -M $extra/AndroidManifest.xml -S $extra/res -I $fw -F $extra/extra.apk
fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $fw -I $extra/extra.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 | grep -v 'entry count inconsistent' || true
[ -f $t/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }

mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lanmebex.nexususb.importer\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
