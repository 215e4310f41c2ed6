#!/usr/bin/env bash
# Run by pom.xml at generate-sources, after maven-dependency-plugin has copied the AARs to
# target/aar/main (the app's) and target/aar/all (the app's and the tests'). It puts each AAR's
# classes on the class path, and runs Debian's aapt (packages aapt, android-framework-res) over the
# app's and the libraries' resources: R classes for the libraries, resources.ap_ and the config that
# Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
work=$target/aapt
generated=$target/generated-sources/aapt
rm -rf "$work" "$generated"
mkdir -p "$work/unpacked" "$work/assets" "$generated" "$target/classes" "$target/test-classes"

# unzip exits 11 when an exclusion matches nothing.
unzip_classes() {
    unzip -qq -o "$1" -d "$2" -x module-info.class 'META-INF/versions/*' META-INF/MANIFEST.MF 2>/dev/null || [ $? -eq 11 ]
}

resource_dirs=(-S "$PWD/src/main/res")
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    classes=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip_classes "$jar" "$classes"
    done
    # Only the app's libraries bring resources.
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither <id name="x"/> nor android:lStar (API 31; framework-res is API 29):
        # lStar becomes a local attr whose styleable field keeps the name ColorStateListItem_android_lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
        resource_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Manifest attributes newer than framework-res (API 29) are left out of the copy that aapt reads.
sed -E '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$work/AndroidManifest.xml" "${resource_dirs[@]}" -A "$work/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --min-sdk-version 29 --target-sdk-version 34 \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated" -F "$work/resources.ap_"
# The app keeps its own R.java (src/main/java), whose ids res/values/public.xml pins.
rm -f "$generated/ru/rentelor/buyerscards/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$work/AndroidManifest.xml
android_merged_assets=$work/assets
android_resource_apk=$work/resources.ap_
android_custom_package=ru.rentelor.buyerscards
EOF
