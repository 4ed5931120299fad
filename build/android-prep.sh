#!/usr/bin/env bash
# Android build steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied the AARs to target/aar-files/{main,test}/<artifactId>.aar.
#  1. unpack each AAR to target/aar/{main,test}/<artifactId>/
#  2. extract every classes.jar (+ libs/*.jar) into target/classes (main) / target/test-classes (test)
#  3. aapt (v1, Debian): app res + all library res -> target/aapt/resources.ap_ (for Robolectric),
#     R.java for every library package -> target/generated-sources/aapt
set -euo pipefail
BASE="$1"; OUT="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.evnotra.app
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
for scope in main test; do
  classes="$OUT/classes"; [ $scope = test ] && classes="$OUT/test-classes"
  rm -rf "$OUT/aar/$scope"; mkdir -p "$OUT/aar/$scope" "$classes"
  for aar in "$OUT/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$OUT/aar/$scope/$(basename "$aar" .aar)"
    extract "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$classes"; done
  done
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

# aapt1 does not know AAPT2's <id name="x"/> shorthand in values: rewrite to <item type="id" name="x"/>
grep -rlE '<id name=' "$OUT"/aar/*/*/res/values*/ 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# android:lStar (API 31) is unknown to API 29's framework-res.apk: make it a local attr named
# android_lStar, so R.styleable.ColorStateListItem_android_lStar still exists for androidx.core.
grep -rl 'name="android:lStar"' "$OUT"/aar/*/*/res/values*/ 2>/dev/null | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'

GEN="$OUT/generated-sources/aapt"; WORK="$OUT/aapt"
rm -rf "$GEN" "$WORK"; mkdir -p "$GEN" "$WORK"
args=(-S "$BASE/src/main/res")
pkgs=()
for lib in "$OUT"/aar/main/* "$OUT"/aar/test/*; do
  [ -f "$lib/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" -F "$WORK/resources.ap_" --output-text-symbols "$WORK"
# The app's own R is committed (ids pinned by res/values/public.xml): keep aapt's copy out of the
# compiled sources, for comparison only.
mv "$GEN/${APP_PKG//.//}/R.java" "$WORK/app-R.java"
# Check: every id of the committed R.java that aapt compiled has the same value (res/values/public.xml pins them).
norm() { awk '/static final class/{t=$5} /public static int/{gsub(/[=;]/," "); print t"."$4"="$5}' "$1"; }
bad=$(awk -F= 'NR==FNR{id[$1]=$2; next} ($1 in id) && id[$1] != $2' <(norm "$WORK/app-R.java") <(norm "$BASE/src/main/java/${APP_PKG//.//}/R.java"))
[ -z "$bad" ] || { echo "R.java ids differ from the compiled resource table (fix res/values/public.xml):" >&2; echo "$bad" >&2; exit 1; }
echo "android-prep: $(( ${#args[@]} / 2 )) res dirs, ${#pkgs[@]} library packages -> $WORK/resources.ap_"
