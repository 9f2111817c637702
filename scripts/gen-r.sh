#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aars on the class path (their classes.jar into target/classes)
# and links the app's resources with theirs through Debian's aapt into one R per package.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r"
packages=com.privito.icryptokit
resdirs=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads only the older form of id declarations
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # nor a forward reference to an id that a later view declares
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    resdirs+=(-S "$dir/res")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I "$framework" -J "$out/generated-sources/r" -F "$out/classes/resources.ap_" \
  --extra-packages "$packages"
