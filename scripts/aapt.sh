#!/bin/bash
# Maven's generate-sources step: unpacks the AARs that target/aapt/aars.txt lists (classes into
# target/classes, resources into target/aapt/aars), makes their resources readable by Debian's
# AAPT1, then compiles them with src/main/res into R.java (target/aapt/gen) and the resource table
# that Robolectric loads (target/aapt/resources.ap_).
set -e
cd "$(dirname "$0")/.."
OUT=target/aapt
rm -rf "$OUT/aars" "$OUT/gen"
mkdir -p "$OUT/aars" "$OUT/gen" target/classes target/test-classes/com/android/tools
RES_ARGS=()
PACKAGES=com.miratra.core
for aar in $(tr ':' ' ' < "$OUT/aars.txt"); do
    name=$(basename "$aar" .aar)
    dir="$OUT/aars/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ "$pkg" != androidx.drawerlayout ] && PACKAGES="$PACKAGES:$pkg"
    if [ -d "$dir/res" ]; then
        # AAPT1 reads neither <id name=".."/>, nor a format on a re-declared android: attr, nor a
        # forward @id reference in a layout.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
        RES_ARGS+=(-S "$dir/res")
    fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay --no-version-vectors --no-crunch \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$OUT/gen" --extra-packages "$PACKAGES" -F "$OUT/resources.ap_"
ABS=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_resource_apk=$ABS/$OUT/resources.ap_
android_custom_package=com.elsatra.app
PROPS
