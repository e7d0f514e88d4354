#!/usr/bin/env bash
# Turns the AARs that Maven copied to target/aars into (1) classes in target/classes,
# (2) one resource apk linked by aapt v1, (3) compiled R classes for every AAR package.
# Usage (from the module dir): bash tools/android-res.sh   [run by maven-antrun-plugin]
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/r-src"; mkdir -p "$T/aar" "$T/r-src" "$T/classes"
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
res=(); pkgs=()
for f in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar); x "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$T/classes"; done
  if [ -d "$d/res" ]; then  # aapt2-only syntax that aapt v1 rejects:
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g;
      s#<attr format="[^"]*" (name="android:)#<attr \1#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Pin the ids of the hand-written R classes (they stay the single source of truth for ids): every id,
# and each other entry that src/main/res defines
mkdir -p "$T/pins/values"
perl -e 'for (glob "src/main/res/values*/*.xml") { open F, $_; while (<F>) {
      $real{$1 =~ tr/./_/r} = $1 while /name="(\w+\.[\w.]+)"/g;
      while (/<(string-array|integer-array|array|string|color|dimen|style|bool|integer|item)\s+(?:type="(\w+)"\s+)?name="([\w.]+)"/g) {
        my ($k, $ty, $nm) = ($1, $2, $3); $k = $ty if $k eq "item"; $k =~ s/^(string|integer)-array$/array/;
        $def{"$k/" . ($nm =~ tr/./_/r)} = 1 } } }
  for (glob "src/main/res/*/*") { m#res/(\w+)(?:-[\w-]+)?/(\w+)(\.|$)# and $def{"$1/$2"} = 1 }
  print "<resources>\n";
  while (<>) { while (/class (\w+)|static int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/g) {
    my ($c, $n, $v) = ($1, $2, $3); if (defined $c) { $t = $c; next } next if $t eq "styleable";
    next unless $t eq "id" || $def{"$t/$n"};
    $n = $real{$n} // $n; $v = hex $v if $v =~ /^0x/;
    next if defined $id{"$t/$n"} && ($id{"$t/$n"} == $v || die "R conflict: $t/$n\n"); $id{"$t/$n"} = $v;
    print qq(<item type="id" name="$n"/>) if $t eq "id";
    printf qq(<public type="%s" name="%s" id="0x%08x"/>\n), $t, $n, $v } }
  print "</resources>\n"' $(find src/main/java -name R.java) > "$T/pins/values/public.xml"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml -S "$T/pins" -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r-src" -F "$T/resources.ap_"
rm -rf "$T/r-src/${app//.//}"   # the app keeps its hand-written R (and Manifest) classes
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-src" -name '*.java')
