#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars, puts their classes where the compiler and
# Robolectric find them, and runs Debian's aapt to make R and the resource table.
# Args: target dir, framework-res.apk, class path of jarjar (moves the support library's names of
# caldroid and material-calendarview to androidx, as Jetifier would).
set -e
target="$1"; framework="$2"; jarjar="$3"
base=$(dirname "$0")
rm -rf "$target/aars/x"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aars/x"
rules="$target/aars/jetify.rules"
cat > "$rules" <<EOF
rule android.support.annotation.** androidx.annotation.@1
rule android.support.v4.app.** androidx.fragment.app.@1
rule android.support.v4.view.** androidx.viewpager.widget.@1
rule android.support.v4.util.** androidx.collection.@1
EOF
res=""; pkgs=""
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aars/x/$name"
  unzip -q -o "$aar" -d "$dir"
  jar="$dir/classes.jar"
  if unzip -p "$jar" | grep -aq 'android/support/'; then
    java -cp "$jarjar" org.pantsbuild.jarjar.Main process "$rules" "$jar" "$dir/jetified.jar"
    jar="$dir/jetified.jar"
  fi
  unzip -q -o "$jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows ids only in the <item type="id"> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  dir="$target/aars/x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
assets=""; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  $assets --extra-packages "$pkgs" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
