#!/usr/bin/env bash
# generate-sources step; args: java.home [framework-res.apk]; run in the project dir after
# dependency:copy has put the AARs in target/aar-files (test-only ones in target/aar-files/test).
# Each AAR is unzipped to target/aar/; its classes.jar is extracted into target/classes (test ones:
# target/test-classes) so kotlinc, javac and surefire see the classes as already compiled; its res/
# is patched for Debian's aapt (v1). Then aapt makes R + target/resources.ap_, and the script
# writes Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target; JDK=$1; FW=${2:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/r"; mkdir -p "$T/aar" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
S=(); PKGS=(com.mellalix.payment.kit)  # the payment kit's fragment (first commit) reads R from app res
for f in "$T"/aar-files/*.aar "$T"/aar-files/test/*.aar; do
  d=$T/aar/$(basename "$f" .aar); out=$T/classes
  [[ $f == */test/* ]] && out=$T/test-classes
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d "$out"
  [[ $out == "$T/classes" && -n "$(ls -A "$d/res" 2>/dev/null)" ]] || continue
  # aapt2-only syntax that aapt1 rejects: <id name=x/> in values; format= on android: attrs in
  # declare-styleable ("already defined"); forward references "@id/x" in layouts etc.
  find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  find "$d/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
  S+=(-S "$d/res"); PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A stubs/assets \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -I "$FW" -J "$T/r" -F "$T/resources.ap_"
# R.java has only int constants: compile it here, so kotlinc and javac find R like the AAR classes
"$JDK/bin/javac" -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$T/resources.ap_" android_custom_package=com.ixdedex.schimag.schimag \
  "android_merged_assets=$PWD/stubs/assets" \
  > "$T/test-classes/com/android/tools/test_config.properties"
echo "android.sh: $(ls "$T/aar" | wc -l) AARs, $(find "$T/r" -name R.java | wc -l) R classes, resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"
