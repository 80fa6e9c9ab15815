#!/bin/bash
# Run by Maven (generate-sources): puts the classes of the AARs that Maven copied to target/aar into
# target/classes, makes R for the app and every library package with Debian's aapt, and packs the
# resource apk that Robolectric reads. The libraries' resources are rewritten for aapt v1 first.
set -e
T=target
rm -rf $T/res $T/r $T/lib
mkdir -p $T/res $T/r $T/classes $T/lib
S=() PKGS=()
for f in $T/aar/*.aar; do
  n=$(basename "$f" .aar)
  a=$T/lib/$n
  unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d $T/classes
  PKGS+=("$(grep -o 'package="[^"]*"' "$a/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$a/res" ] || continue
  cp -r "$a/res" "$T/res/$n"
  S+=(-S "$T/res/$n")
done
find $T/res -maxdepth 2 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
find $T/res -name '*.xml' -exec perl -0777 -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' {} + > $T/macros
find $T/res -name '*.xml' -exec perl -0777 -pi -e '
  BEGIN { open M, "<", "'$T/macros'"; %m = split /[\t\n]/, join "", <M>; }
  s/\@macro\/([\w.]+)/$m{$1}/g;
  s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
  s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
  s/(<attr)\s+format="[^"]*"(\s+name="android:)/$1$2/g;
  s/<dimen name="m3_fab_corner_size">30%<\/dimen>/<item name="m3_fab_corner_size" type="dimen" format="fraction">30%<\/item>/;
  s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r -F $T/app.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
