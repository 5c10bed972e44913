#!/usr/bin/env bash
# Maven generate-sources step (needs Debian packages aapt, android-framework-res, unzip). $1 = target dir.
set -euo pipefail
T=${1:-target}; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/public-res" "$T/generated-sources/aapt-r"
mkdir -p "$T/classes" "$T/public-res/values" "$T/generated-sources/aapt-r"
# 1. each AAR: classes.jar + libs/*.jar -> target/classes (javac, kotlinc, surefire see them); res -> target/aar/<name>
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"
  unzip -qqo "$f" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? -eq 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes"; done
done
# 2. aapt2-only syntax aapt 10 rejects: <id name=../>; format= on android: attrs in styleables;
#    android:lStar (API 31, not in the API-29 framework-res.apk); @id/x used before @+id/x.
find "$T"/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e '/<attr name="android:lStar"\s*\/>/d' {} +
find "$T"/aar/*/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
# 3. public.xml pins every `int NAME = NUMBER;` of the hand-written R.java files (not styleable); style
#    fields map back to dotted names; ids also go to ids.xml (aapt 10 checks <public> before layout @+id/).
grep -rhoE '<style name="[^"]+"' src/main/res "$T"/aar/*/res | cut -d'"' -f2 | sort -u > "$T/aar/styles.txt"
find src/main/java -name R.java -exec awk '
  function hex(s,  v, i) { for (i = 3; i <= length(s); i++) v = v * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1; return v }
  FILENAME == ARGV[1] { s = $0; gsub(/\./, "_", s); style[s] = $0; next }
  match($0, /class [a-z]+/) { t = substr($0, RSTART + 6, RLENGTH - 6) }
  t != "styleable" && match($0, /int [A-Za-z0-9_]+ *= *(0x[0-9a-f]+|[0-9]+);/) {
    split(substr($0, RSTART + 4, RLENGTH - 5), kv, / *= */); n = kv[1]; if (kv[2] ~ /^0x/) kv[2] = hex(kv[2])
    if (t == "style" && (n in style)) n = style[n]
    printf "%s <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, t, n, kv[2] }' "$T/aar/styles.txt" {} + | sort -u > "$T/aar/public.all"
# 3b. keep ids, and the other entries whose resource is defined somewhere (aapt stops on <public> of an undefined one)
for r in src/main/res "$T"/aar/*/res; do
  [ -d "$r" ] || continue
  find "$r" -mindepth 2 -type f ! -path '*/values*' | sed -E 's#.*/([a-z]+)(-[^/]*)?/([^/.]+)[^/]*$#\1 \3#'
  find "$r" -path '*/values*' -name '*.xml' -exec grep -hoE '<(string|color|dimen|style|attr|integer|bool|(string-|integer-)?array|plurals) name="[^"]+"|<item type="[a-z]+" name="[^"]+"' {} + |
    sed -E 's#<item type="([a-z]+)" name="([^"]+)"#\1 \2#; s#<([a-z-]+) name="([^"]+)"#\1 \2#; s#^(string-|integer-)array #array #'|| true
done | sort -u > "$T/aar/defined.txt"
awk 'FILENAME == ARGV[1] { d[$0]; next } { match($0, /name="[^"]+"/); n = substr($0, RSTART + 6, RLENGTH - 7) }
  $1 == "id" || ($1 " " n) in d' "$T/aar/defined.txt" "$T/aar/public.all" > "$T/aar/public.txt"
{ echo '<resources>'; cut -d' ' -f2- "$T/aar/public.txt"; echo '</resources>'; } > "$T/public-res/values/public.xml"
{ echo '<resources>'; sed -nE 's#^id .* name="([^"]+)".*#<item type="id" name="\1"/>#p' "$T/aar/public.txt"; echo '</resources>'; } \
  > "$T/public-res/values/ids.xml"
# 4. aapt: first -S wins (app, then non-androidx libs, then androidx). R.java only for library packages
#    (those with a non-empty R.txt): --custom-package + --extra-packages; the app's package gets none.
S=(-S src/main/res -S "$T/public-res"); P=()
for d in $(ls -d "$T"/aar/*/ | grep -v '/androidx\.') $(ls -d "$T"/aar/*/ | grep '/androidx\.'); do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FW" "${S[@]}" "${A[@]}" \
  -J "$T/generated-sources/aapt-r" --custom-package "${P[0]}" --extra-packages "$(IFS=:; echo "${P[*]:1}")" \
  -F "$T/resources.ap_"
