#!/bin/bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources, from the project dir,
# after maven-dependency-plugin copied the AARs to target/aar/main and target/aar/test).
#   1. unpacks each AAR's classes.jar + libs/*.jar into target/classes (test-only AARs: target/test-classes)
#   2. copies each AAR's res/ and patches the copy for Debian's aapt1 (framework API 29)
#   3. pins the resource types the app leaves unpinned (target/android/type-ids/values/public.xml)
#   4. runs aapt: target/android/resources.ap_ + R.txt, library R classes in target/generated-sources/aapt
#   5. checks src/main/java/<package>/R.java against aapt's R.txt (a differing value fails the build)
#   6. writes Robolectric's com/android/tools/test_config.properties (target/android/test-config)
# Skips itself when the manifest, res/, assets/, R.java, the AARs and this script are unchanged.
# Needs: aapt, /usr/share/android-framework-res/framework-res.apk, perl; unzip if present, else jar.
set -euo pipefail

FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MAX_RES_VERSION=29                      # framework-res.apk of android-framework-res is API 29
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APP_ASSETS=src/main/assets
T=target
A=$T/android
GEN=$T/generated-sources/aapt
TEST_CONFIG_DIR=$A/test-config/com/android/tools

log() { echo "[android-resources] $*"; }
die() { echo "[android-resources] ERROR: $*" >&2; exit 1; }

command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  die "needs Debian's aapt and android-framework-res: apt-get update && apt-get install -y aapt android-framework-res unzip"
command -v perl >/dev/null || die "needs perl"
[ -f "$MANIFEST" ] || die "$MANIFEST not found (run from the project directory)"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
[ -n "$APP_PKG" ] || die "no package= in $MANIFEST"
APP_PKG_DIR=${APP_PKG//.//}
R_JAVA=src/main/java/$APP_PKG_DIR/R.java

# unpack ZIP DEST: unzip when present (faster), else the JDK's jar.
unpack() {
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    local abs; abs=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
    (cd "$2" && jar xf "$abs")
  fi
}

# ---- skip when nothing changed -----------------------------------------------------------------------
shopt -s nullglob
MAIN_AARS=($T/aar/main/*.aar)
TEST_ONLY_AARS=()
for f in $T/aar/test/*.aar; do [ -e "$T/aar/main/$(basename "$f")" ] || TEST_ONLY_AARS+=("$f"); done

stamp_now() {
  echo "basedir $PWD"
  md5sum "$0" "$MANIFEST"
  [ -f "$R_JAVA" ] && md5sum "$R_JAVA"
  for d in "$APP_RES" "$APP_ASSETS"; do [ -d "$d" ] && find "$d" -type f | LC_ALL=C sort | xargs -r -d '\n' md5sum; done
  md5sum "${MAIN_AARS[@]}" "${TEST_ONLY_AARS[@]}" </dev/null
}
STAMP=$A/stamp
if [ -f "$STAMP" ] && [ -f "$A/resources.ap_" ] && [ -f "$TEST_CONFIG_DIR/test_config.properties" ] &&
   [ -f "$T/classes/.android-aar-classes" ] && [ -d "$GEN" ] && [ "$(stamp_now)" = "$(cat "$STAMP")" ]; then
  log "up to date, skipped"
  exit 0
fi
[ ${#MAIN_AARS[@]} -gt 0 ] || die "no AARs in $T/aar/main (maven-dependency-plugin copy-dependencies runs first)"

rm -rf "$A" "$GEN"
mkdir -p "$A/aar" "$A/res" "$GEN" "$T/classes" "$T/test-classes"

# ---- 1. AAR classes; each AAR whole in target/android/aar/<name> (res/, R.txt, AndroidManifest.xml) ----
unpack_aar() {   # AAR CLASSES_DIR
  local aar=$1 classes=$2 name; name=$(basename "$1" .aar)
  local x=$A/aar/$name
  unpack "$aar" "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$jar" ]; then unpack "$jar" "$classes"; fi; done
}
for aar in "${MAIN_AARS[@]}"; do unpack_aar "$aar" "$T/classes"; done
for aar in "${TEST_ONLY_AARS[@]}"; do
  unpack_aar "$aar" "$T/test-classes"
  [ -n "$(ls -A "$A/aar/$(basename "$aar" .aar)/res" 2>/dev/null)" ] && log "WARNING: test-only $(basename "$aar") has res/, not linked"
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
touch "$T/classes/.android-aar-classes"
log "unpacked classes of ${#MAIN_AARS[@]} AARs (+${#TEST_ONLY_AARS[@]} test-only)"

# ---- 2. library res copies, patched for aapt1 ------------------------------------------------------------
LIB_RES=() EXTRA_PKGS=()
for aar in "${MAIN_AARS[@]}"; do
  name=$(basename "$aar" .aar); x=$A/aar/$name
  if [ -s "$x/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && EXTRA_PKGS+=("$pkg")
  fi
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] || continue
  mkdir -p "$A/res/$name"
  for d in "$x"/res/*/; do
    d=${d%/}; v=$(basename "$d" | grep -o -- '-v[0-9]*$' | tr -dc 0-9 || true)
    # configurations above API 29 are dropped by aapt (--max-res-version) anyway: not copied
    [ -n "$v" ] && [ "$v" -gt $MAX_RES_VERSION ] && continue
    cp -r "$d" "$A/res/$name/"
  done
  LIB_RES+=("$A/res/$name")
done

# framework attrs (to spot android:X attrs that API 29 lacks, e.g. android:lStar)
aapt dump resources "$FRAMEWORK" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' \
  | LC_ALL=C sort -u > "$A/framework-attrs.txt"

find "${LIB_RES[@]}" -name '*.xml' -type f | LC_ALL=C sort > "$A/lib-res-files.txt"
perl -e '
  use strict; use warnings;
  my ($fwfile, $listfile) = @ARGV;
  open my $fh, "<", $fwfile or die; my %fw = map { chomp; ($_ => 1) } <$fh>; close $fh;
  open $fh, "<", $listfile or die; my @files = map { chomp; $_ } <$fh>; close $fh;
  sub slurp { open my $f, "<", $_[0] or die "$_[0]: $!"; local $/; my $s = <$f>; close $f; $s }
  # material: one-line <macro name="m">value</macro> (aapt2 only), collected from every library
  my %macro;
  for my $f (grep { m{/values[^/]*/[^/]+$} } @files) {
    my $s = slurp($f);
    $macro{$1} = $2 while $s =~ m{<macro\s+name="([^"]+)"\s*>([^<]*)</macro>}g;
  }
  for (1..5) { for my $k (keys %macro) { $macro{$k} =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge } }
  my %n;
  for my $f (@files) {
    my $s = slurp($f); my $orig = $s;
    my $values = $f =~ m{/values[^/]*/[^/]+$};
    if ($values) {
      # <id name="x"/> -> <item type="id" name="x"/>
      $n{"id tags"} += $s =~ s{<id(\s+name="[^"]+"\s*)/>}{<item type="id"$1/>}g;
      $n{"id tags"} += $s =~ s{<id(\s+name="[^"]+"\s*)>(.*?)</id>}{<item type="id"$1>$2</item>}gs;
      # <attr format=".." name="android:x"/> -> no format on framework attrs
      $n{"android: attr formats"} += $s =~ s{<attr\b([^>]*?)\s+format="[^"]*"([^>]*?\bname="android:[^"]*")}{<attr$1$2}g;
      $n{"android: attr formats"} += $s =~ s{<attr\b([^>]*?\bname="android:[^"]*")\s+format="[^"]*"}{<attr$1}g;
      # <dimen name="x">30%</dimen> -> fraction
      $n{"percent dimens"} += $s =~ s{<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item type="dimen" name="$1" format="fraction">$2</item>}g;
      # <attr name="android:X"/> with X unknown to API 29 -> library attr android_X (keeps R.styleable.*_android_X)
      $s =~ s{<attr\s+name="android:([A-Za-z0-9_]+)"\s*/>}{
        if ($fw{$1}) { $& } else { $n{"android:$1 -> android_$1"}++; qq{<attr name="android_$1" format="float|integer|reference|dimension|color|boolean|string"/>} } }ge;
      $n{"macros dropped"} += $s =~ s{[ \t]*<macro\s+name="[^"]+"\s*>[^<]*</macro>[ \t]*\n?}{}g;
    } else {
      # forward references in layouts etc.: "@id/x" -> "@+id/x"
      $n{"\@id/ -> \@+id/"} += $s =~ s{"\@id/}{"\@+id/}g;
    }
    $n{"\@macro/ expanded"} += $s =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $macro{$1} ? $macro{$1} : die "$f: unknown \@macro/$1\n"}ge;
    if ($s ne $orig) { open my $o, ">", $f or die; print $o $s; close $o; }
  }
  print "[android-resources] aapt1 patches: ", join(", ", map { "$_: $n{$_}" } grep { $n{$_} } sort keys %n), "\n";
' "$A/framework-attrs.txt" "$A/lib-res-files.txt"

# ---- 3. pin the types the app does not pin ------------------------------------------------------------
# aapt1 gives an unpinned type the lowest free type id; anim at 0x01 aborts it ("First type is not attr!").
declare -A TYPE_ID=([anim]=02 [attr]=03 [animator]=04 [color]=05 [dimen]=06 [drawable]=07 [id]=08 [bool]=09
  [integer]=0a [layout]=0b [interpolator]=0c [menu]=0d [mipmap]=0e [plurals]=0f [raw]=10 [string]=11 [style]=12 [xml]=14)
declare -A APP_PINNED=() USED_ID=()
if [ -d "$APP_RES" ]; then
  while read -r type id; do APP_PINNED[$type]=1; USED_ID[$id]=1; done < <(
    find "$APP_RES" -path '*/values*/*.xml' -type f -exec cat {} + | perl -0777 -ne '
      while (/<public\b([^>]*)>/g) { my $a = $1; my ($t) = $a =~ /type="([^"]+)"/; my ($i) = $a =~ /id="0x7f([0-9a-fA-F]{2})/;
        print "$t ", lc($i), "\n" if $t && $i }' | sort -u)
fi
RES_DIRS=(); [ -d "$APP_RES" ] && RES_DIRS+=("$APP_RES"); RES_DIRS+=("${LIB_RES[@]}")
# "type name" of every resource defined in values or as a file (ids only from values: aapt1 pins no @+id)
find "${RES_DIRS[@]}" -mindepth 2 -maxdepth 2 -type f | perl -ne '
  chomp; my $f = $_; my ($dir, $file) = $f =~ m{/([^/]+)/([^/]+)$}; my $type = (split /-/, $dir)[0];
  if ($type ne "values") { (my $n = $file) =~ s/\..*//; print "$type $n\n"; next }
  open my $h, "<", $f or next; local $/; my $s = <$h>;
  print "item $1 $2\n" while $s =~ m{<item\b[^>]*\btype="([^"]+)"[^>]*\bname="([^"]+)"}g;
  print "item $2 $1\n" while $s =~ m{<item\b[^>]*\bname="([^"]+)"[^>]*\btype="([^"]+)"}g;
  print "$1 $2\n" while $s =~ m{<(bool|integer|plurals|color|dimen|string|style|drawable|fraction|array|string-array|integer-array)\s+name="([^"]+)"}g;
  print "attr $1\n" while $s =~ m{<attr\s+name="([^":]+)"}g;' |
  sed -e 's/^item //' -e 's/^\(string\|integer\)-array /array /' | LC_ALL=C sort -u > "$A/defined-resources.txt"
mkdir -p "$A/type-ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<!-- Generated by build-tools/android-resources.sh: one pinned entry per type the app does not pin. -->'
  echo '<resources>'
  next=0x13
  for type in $(cut -d' ' -f1 "$A/defined-resources.txt" | uniq); do
    [ -n "${APP_PINNED[$type]:-}" ] && continue
    id=${TYPE_ID[$type]:-}
    if [ -z "$id" ] || [ -n "${USED_ID[$id]:-}" ]; then
      while [ -n "${USED_ID[$(printf %02x $next)]:-}" ] || printf '%s\n' "${TYPE_ID[@]}" | grep -qx "$(printf %02x $next)"; do next=$((next + 1)); done
      id=$(printf %02x $next); next=$((next + 1))
      log "WARNING: type $type has no fixed id, pinned at 0x7f$id" >&2
    fi
    USED_ID[$id]=1
    name=$(awk -v t="$type" '$1 == t { print $2; exit }' "$A/defined-resources.txt")
    echo "    <public type=\"$type\" name=\"$name\" id=\"0x7f${id}0000\" />"
  done
  echo '</resources>'
} > "$A/type-ids/values/public.xml"
log "type pins: $(grep -o 'type="[a-z]*"[^/]*id="0x7f..' "$A/type-ids/values/public.xml" | sed 's/type="\([a-z]*\)".*0x7f/\1 /' | tr '\n' ' ')"

# ---- 4. aapt -----------------------------------------------------------------------------------------
S_ARGS=(); [ -d "$APP_RES" ] && S_ARGS+=(-S "$APP_RES")   # first -S wins: the app's res
S_ARGS+=(-S "$A/type-ids"); for r in "${LIB_RES[@]}"; do S_ARGS+=(-S "$r"); done
ASSET_ARGS=(); [ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
PKG_ARGS=(); [ ${#EXTRA_PKGS[@]} -gt 0 ] && PKG_ARGS=(--extra-packages "$(printf '%s\n' "${EXTRA_PKGS[@]}" | sort -u | paste -sd:)")
if ! aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors --max-res-version $MAX_RES_VERSION \
      -M "$MANIFEST" -I "$FRAMEWORK" "${S_ARGS[@]}" "${ASSET_ARGS[@]}" "${PKG_ARGS[@]}" \
      -J "$GEN" --output-text-symbols "$A" -F "$A/resources.ap_" > "$A/aapt.log" 2>&1; then
  grep -v -i 'warning' "$A/aapt.log" | tail -n 40 >&2
  die "aapt failed (full output: $A/aapt.log)"
fi
log "aapt: $(grep -c '^int' "$A/R.txt") symbols, ${#EXTRA_PKGS[@]} library R classes, $(grep -ci warning "$A/aapt.log" || true) warnings in $A/aapt.log"
# the app's own R.java is src/main/java/.../R.java: aapt's copy leaves the source root
mv "$GEN/$APP_PKG_DIR/R.java" "$A/R.java.aapt"
rmdir -p "$GEN/$APP_PKG_DIR" 2>/dev/null || true

# ---- 5. R.java against R.txt ----------------------------------------------------------------------------
if [ -f "$R_JAVA" ]; then
  perl -e '
    use strict; use warnings; $| = 1;
    my ($rjava, $rtxt) = @ARGV;
    sub num { my $v = shift; $v =~ /^0x/i ? hex($v) : $v + 0 }
    sub hexs { join ",", map { sprintf "0x%08x", $_ } split /,/, shift }
    sub norm { my $v = shift; $v =~ s/\s+//g; $v =~ s/[{}]//g; join ",", map { num($_) } grep { length } split /,/, $v }
    my %txt;
    open my $t, "<", $rtxt or die; while (<$t>) { $txt{"$2.$3"} = norm($4) if /^int(\[\])? (\S+) (\S+) (.*)$/ } close $t;
    open my $j, "<", $rjava or die; local $/; my $s = <$j>; close $j;
    $s =~ s{/\*.*?\*/}{}gs; $s =~ s{//[^\n]*}{}g;
    my ($class, $n, @bad, @missing) = ("", 0);
    while ($s =~ m{\bclass\s+(\w+)|\bint\s*(\[\])?\s+(\w+)\s*=\s*([^;]+);}g) {
      if (defined $1) { $class = $1; next }
      next if $class eq "R";
      my $key = "$class.$3"; $n++;
      if (!exists $txt{$key}) { push @missing, $key; next }
      my $v = norm($4);
      push @bad, sprintf("R.%s: R.java %s, aapt %s", $key, hexs($v), hexs($txt{$key}))
        if $v ne $txt{$key};
    }
    print "[android-resources] WARNING: R.java names ", scalar(@missing), " resource(s) that the res does not define: @missing\n" if @missing;
    if (@bad) { print STDERR "[android-resources] ERROR: R.java differs from aapt ($rtxt) - pin these ids in res/values/public.xml:\n  ", join("\n  ", @bad), "\n"; exit 1 }
    print "[android-resources] R.java: ", $n - @missing, " of $n fields checked against R.txt, all equal\n";
  ' "$R_JAVA" "$A/R.txt"
else
  log "WARNING: no $R_JAVA to check"
fi

# library symbols that aapt dropped (e.g. Material's v31-only dynamic colours): fine unless bytecode names them
cat "$A"/aar/*/R.txt | awk '$1 == "int" && $2 != "styleable" { print $2, $3 }' | LC_ALL=C sort -u > "$A/lib-symbols.txt"
awk '$1 == "int" && $2 != "styleable" { print $2, $3 }' "$A/R.txt" | LC_ALL=C sort -u | LC_ALL=C comm -23 "$A/lib-symbols.txt" - > "$A/dropped-symbols.txt"
if [ -s "$A/dropped-symbols.txt" ]; then
  used=$(cut -d' ' -f2 "$A/dropped-symbols.txt" | LC_ALL=C grep -rhoaFw -f - "$T/classes" 2>/dev/null | sort -u | head -n 20 || true)
  log "$(wc -l < "$A/dropped-symbols.txt") library R.txt symbols not linked (list: $A/dropped-symbols.txt)"
  [ -z "$used" ] || log "WARNING: library classes may name dropped symbols: $(echo $used)"
fi

# ---- 6. Robolectric's config ----------------------------------------------------------------------------
mkdir -p "$TEST_CONFIG_DIR"
cat > "$TEST_CONFIG_DIR/test_config.properties" <<EOF
android_resource_apk=$PWD/$A/resources.ap_
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=$APP_PKG
EOF
stamp_now > "$STAMP"
log "done"
