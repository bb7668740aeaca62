#!/usr/bin/env bash
# Android resources without AGP (Debian aapt, API-29 framework-res). For each AAR listed in target/aars.txt:
# unzip it to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes, so javac, kotlinc
# and surefire see the classes; then compile app + AAR res into R.java (app package + --extra-packages)
# and a resource apk, and write Robolectric's test_config.properties.
# Usage: aapt-res.sh BASEDIR BUILDDIR APP_PACKAGE EXTRA_APP_PACKAGES(a:b) SKIP_R_PACKAGES(a:b)
set -euo pipefail
base=$1 out=$2 pkg=$3 pkgs=$4 skip=$5 lstar=
res=(-S "$base/src/main/res")
rm -rf "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/assets"   # no stale AAR classes/R
mkdir -p "$out/assets" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
IFS=: read -ra aars < "$out/aars.txt" || true   # (file has no final newline)
for aar in "${aars[@]}"; do
  d="$out/aar/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/classes"; done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$out/assets/"   # e.g. time4j's tz data, read at run time
  if [ -d "$d/res" ]; then
    # aapt2-only syntax -> aapt1, lossless: <id name=x/>, format= on android: attrs, forward @id/ refs
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    # androidx.core >= 1.7 declares android:lStar (API 31), unknown to API-29 aapt: drop it (lossy), alias below
    if grep -rq '<attr name="android:lStar"/>' "$d/res"; then sed -i '/<attr name="android:lStar"\/>/d' "$d"/res/values*/*.xml; lstar=1; fi
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then     # the library's code uses its own R class: generate it
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case ":$skip:" in *":$p:"*) ;; *) pkgs+=":$p" ;; esac
  fi
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$pkgs" -F "$out/app-resources.apk"
if [ -n "$lstar" ]; then         # R.styleable.ColorStateListItem_android_lStar -> index of app:lStar
  find "$out/generated-sources/r" -name R.java -exec sed -i \
    's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
fi
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$out/app-resources.apk" "$pkg" \
  > "$out/test-classes/com/android/tools/test_config.properties"
