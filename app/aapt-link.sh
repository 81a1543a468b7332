#!/usr/bin/env bash
# Links the app's res/ together with the res/ of every unpacked AAR using Debian's aapt (v1, API 29),
# writes R.java for the app package and every AAR package (--extra-packages), the compiled resources
# package (resources.ap_, holding resources.arsc + binary AndroidManifest.xml) and R.txt.
# Usage: aapt-link.sh <unpacked-aar-dir> <out-dir>   (the app: src/main/{res,AndroidManifest.xml,assets} at the repo root)
set -euo pipefail
APP_DIR=$(cd "$(dirname "$0")/.." && pwd)
AAR_DIR=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

# Left-most -S wins: the app first, then libraries before the libraries they build on.
FIRST="material preference appcompat appcompat-resources"
LAST="core"
dirs=()
for a in $FIRST; do dirs+=("$AAR_DIR/$a"); done
for d in "$AAR_DIR"/*/; do
  a=$(basename "$d")
  case " $FIRST $LAST " in *" $a "*) continue;; esac
  dirs+=("$AAR_DIR/$a")
done
for a in $LAST; do dirs+=("$AAR_DIR/$a"); done

# AAR res/ is written for aapt2; aapt (v1) needs these rewrites, done on copies:
#  - <id name="x"/>                         -> <item type="id" name="x"/>
#  - <attr format="float" name="android:x"/> -> <attr name="android:x"/> (a framework attr cannot be redefined)
#  - res/*-v30 and higher folders are dropped (they name API 30+ framework resources)
#  - <dimen name="x">30%</dimen>              -> <item name="x" type="dimen" format="fraction">30%</item>
#  - layouts may use @id/x before the @+id/x that defines it: declare every id of the AAR's R.txt in values
rm -rf "$OUT/aar-res"
res_args=(-S "$APP_DIR/src/main/res")
pkgs=()
for d in "${dirs[@]}"; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  a=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    mkdir -p "$OUT/aar-res/$a"
    cp -r "$d/res" "$OUT/aar-res/$a/"
    # folders for API 30+ only (values-v31, ...) name framework resources that API 29 lacks
    find "$OUT/aar-res/$a/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
    find "$OUT/aar-res/$a/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    if [ -s "$d/R.txt" ]; then
      mkdir -p "$OUT/aar-res/$a/res/values"
      { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
        comm -23 <(awk '$1 == "int" && $2 == "id" { print $3 }' "$d/R.txt" | sort -u) \
                 <({ grep -rhoE '<item [^>]*type="id"[^>]*>' "$OUT/aar-res/$a/res"/values* || true; } \
                    | sed -E 's/.*name="([^"]*)".*/\1/' | sort -u) \
          | sed -E 's#.*#  <item type="id" name="&"/>#'
        echo '</resources>'; } > "$OUT/aar-res/$a/res/values/aapt-ids-from-r-txt.xml"
    fi
    res_args+=(-S "$OUT/aar-res/$a/res")
  fi
  # every AAR whose classes use R gets an R class of its own package
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

assets=()
[ -d "$APP_DIR/src/main/assets" ] && assets=(-A "$APP_DIR/src/main/assets")
rm -rf "$OUT/r-src"
mkdir -p "$OUT/r-src"
cmd=("$AAPT" package -f -m
  -M "$APP_DIR/src/main/AndroidManifest.xml"
  -I "$FRAMEWORK"
  "${res_args[@]}"
  "${assets[@]}"
  --auto-add-overlay
  --extra-packages "$extra"
  -J "$OUT/r-src"
  --output-text-symbols "$OUT"
  -F "$OUT/resources.ap_")
printf '%q ' "${cmd[@]}" > "$OUT/aapt-command.txt"
"${cmd[@]}" || { echo "aapt failed: $(cat "$OUT/aapt-command.txt")" >&2; exit 1; }
