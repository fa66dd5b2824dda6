#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/aars,
# putting each one's classes.jar on the class path (test-only AARs into target/test-classes), and compiles the
# app's resources with those of the AARs through Debian's aapt into target/resources.ap_, which Robolectric
# loads (src/test/resources/com/android/tools/test_config.properties). The libraries' R classes come out in
# target/generated-sources/r; the app's own R.java is the committed one.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=()
packages=()
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  if [[ -f "$t/aars/main/$name.aar" ]]; then dest="$t/classes"; else dest="$t/test-classes"; fi
  [[ -f "$dir/classes.jar" ]] && unzip -qo "$dir/classes.jar" -d "$dest"
  if [[ -d "$dir/res" ]] && [[ -n "$(ls -A "$dir/res")" ]]; then
    # Android 10's aapt reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar=#lStar=#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R.java stands for the app package.
rm -f "$t/generated-sources/r/com/renvanex/checkpoint/driver/R.java"
