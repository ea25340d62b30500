#!/bin/bash
# android-res.sh BASEDIR TARGETDIR PACKAGE [SOURCES_OUT]
# Run by Maven (exec-maven-plugin) in generate-sources, after dependency:copy-dependencies has put
# every resolved .aar into TARGET/aar-files. Does, with plain tools only (unzip, aapt1, javac):
#  1. unpack each AAR; its classes.jar and libs/*.jar go into TARGET/classes (the compile and test
#     class path, since Maven itself puts no AAR on a class path)
#  2. copy src/main/java, less the files listed in SOURCES_OUT (those not in the build yet), into
#     TARGET/src-main, which is what the compilers read
#  3. write TARGET/app-res = src/main/res + values/public.xml derived from the hand-written R.java
#     (pins the app's resource ids to the values in R.java; a layout of R.java whose file is not
#     written yet is left out, as its screen is not in the build)
#  4. aapt1 package: app res + all AAR res (as overlays) -> TARGET/resources.ap_ and R.java for
#     every library package (--extra-packages, --non-constant-id); compile those R classes into
#     TARGET/classes; check that aapt gave the app's resources exactly the ids of R.java
set -euo pipefail
B=$1; T=$2; PKG=$3; LIST=${4:-$B/sources-out.txt}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PKGDIR=${PKG//.//}

# (also the app's own classes, so that dropping a file from the subset drops its classes)
rm -rf "$T/aar" "$T/app-res" "$T/src-main" "$T/r-gen" "$T/classes/$PKGDIR"
mkdir -p "$T/aar" "$T/classes" "$T/src-main" "$T/r-gen/java"

# 1. unpack AARs
resdirs=(); pkgs=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' >/dev/null 2>&1 || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs+=("$p")
  fi
done

# aapt2-only constructs and API > 29 resources in the AARs (see aar-res-fix.py)
python3 "$B/aar-res-fix.py" $(printf '%s\n' "${resdirs[@]}" | grep -v '^-S$')

# 2. sources: all of src/main/java less those listed (globs allowed, # comments) in $LIST
cp -r "$B/src/main/java/." "$T/src-main/"
if [ -f "$LIST" ]; then
  (cd "$T/src-main" && { grep -vE '^\s*(#|$)' "$LIST" || true; } | while read -r g; do rm -f $g; done)
fi

# 3. app resources + public.xml from R.java (types and entries keep the ids of R.java)
cp -r "$B/src/main/res" "$T/app-res"
mkdir -p "$T/app-res/values"
# R.java turns '.' in names into '_'; style names use '.' (Theme.Demo), other types keep '_'
awk -v res="$B/src/main/res" '/static final class/ { t=$5 }
     /public static int [A-Za-z0-9_]+ *= *[0-9]+/ { n=$4; v=$0; sub(/.*= */,"",v); sub(/;.*/,"",v);
        if (t == "style") gsub(/_/,".",n);
        if (t == "layout" && system("test -f \"" res "/layout/" n ".xml\"") != 0) next;
        printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v }' \
    "$B/src/main/java/$PKGDIR/R.java" > "$T/r-gen/public.lines"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  # the local stand-in for android:lStar (see aar-res-fix.py)
  echo '  <attr name="android_lStar" format="float"/>'
  cat "$T/r-gen/public.lines"
  # aapt1 only sees @+id/ ids after it has checked public.xml: declare every id of R.java as well
  sed -n 's/.*<public type="id" name="\([^"]*\)".*/  <item type="id" name="\1"\/>/p' "$T/r-gen/public.lines"
  echo '</resources>'; } > "$T/app-res/values/public.xml"

# 4. aapt1
t0=$SECONDS
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$T/app-res" "${resdirs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$T/r-gen/java" -F "$T/resources.ap_"

t1=$SECONDS
# the app's R.java is hand-written: check aapt agrees with it, then drop aapt's copy
gen="$T/r-gen/java/$PKGDIR/R.java"
bad=0
while read -r t n v; do
  [ "$t" = layout ] && [ ! -f "$B/src/main/res/layout/$n.xml" ] && continue
  g=$(awk -v t="$t" -v n="$n" '/class /{c=$5} c==t && $0 ~ ("int " n " *=") {s=$0; sub(/.*= */,"",s); sub(/;.*/,"",s); print s}' "$gen")
  if [ "$((g))" != "$v" ]; then echo "id mismatch: $t/$n R.java=$v aapt=$g"; bad=1; fi
done < <(awk '/static final class/{t=$5} /public static int [A-Za-z0-9_]+ *= *[0-9]+/{v=$0; sub(/.*= */,"",v); sub(/;.*/,"",v); print t, $4, v}' "$B/src/main/java/$PKGDIR/R.java")
[ $bad = 0 ] || { echo "aapt did not keep the ids of R.java"; exit 1; }
rm "$gen"
find "$T/r-gen/java" -name R.java > "$T/r-gen/files.txt"
javac -nowarn -encoding UTF-8 --release 8 -d "$T/classes" @"$T/r-gen/files.txt" 2>&1 | grep -v -- '^warning: \[options\]' || true
echo "android-res: ${#pkgs[@]} library packages, $(wc -l < "$T/r-gen/files.txt") R classes, resources $(du -h "$T/resources.ap_" | cut -f1); unpack+fix $((t0))s, aapt $((t1-t0))s, R check+javac $((SECONDS-t1))s"
